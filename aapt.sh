#!/usr/bin/env bash
# Runs in target/ at generate-sources (pom.xml): unpacks the AARs that Maven copied, puts their jars'
# classes on the class paths, and has aapt make R for the app and for each AAR's package.
set -e
basedir=$1
framework_res=$2
rm -rf aar generated-sources/r
mkdir -p generated-sources/r classes test-classes
for kind in main test; do
  if [ $kind = main ]; then dest=classes; else dest=test-classes; fi
  for f in aars/$kind/*.aar; do
    d=aar/$kind/$(basename "$f" .aar)
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      # Exit 11: a jar with nothing but META-INF (support-v4's own is empty).
      if [ -f "$j" ]; then unzip -qo "$j" -d $dest -x 'META-INF/*' || [ $? = 11 ]; fi
    done
  done
done
res=()
pkgs=()
for d in aar/main/*; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J generated-sources/r \
  -M "$basedir/src/main/AndroidManifest.xml" -S "$basedir/src/main/res" "${res[@]}" \
  -A "$basedir/src/main/assets" -I "$framework_res" -F harvestexcellence.ap_
