/*
 * Shows a parameter's list of values as a slider that moves freely over 0 to SMOOTH_MAX and snaps
 * to the nearest value when released. Progress becomes a value index by rounding in
 * getNonSmoothProgress, and an index becomes progress again by scaling in getSmoothProgress. On
 * release a CountDownTimer animates the thumb to the snapped spot; sliderAnimationLock guards it
 * so that a new touch can cancel it. The value listener fires once when a drag ends and on every
 * programmatic progress change, which covers animation ticks and setParameterValue. The track
 * background is painted per view with a stepped color gradient whose step count follows the number
 * of values.
 */
package com.jalvaro.harvestexcellence.ui.parameter;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvaro.harvestexcellence.R;
import com.jalvaro.harvestexcellence.data.model.Model;
import com.jalvaro.harvestexcellence.data.model.Parameter;
import com.jalvaro.harvestexcellence.data.model.ParameterValue;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class SliderParameterView extends ParameterView {

    /**
     * Progress resolution of the seek bar; value indexes are spread evenly across 0 to this
     * maximum.
     */
    private static final int SMOOTH_MAX = 4000;
    /**
     * The snap animation ticks every 20 ms for 100 ms before onFinish places the thumb exactly.
     */
    private static final long SMOOTH_ANIMATION_DURATION_MS = 100, SMOOTH_ANIMATION_PERIOD_MS = 20;
    /**
     * RGB components of the two gradient ends, shared by every instance and read from resources on
     * the first render only.
     */
    private static int[] sliderBarColorInitial = null, sliderBarColorFinal = null;

    private SeekBar slider;
    private TextView valueLabel;
    /**
     * Number of selectable values; the last index, sliderMax - 1, maps to progress SMOOTH_MAX.
     */
    private int sliderMax = 0;
    private CountDownTimer sliderAnimation = null;
    /**
     * Guards sliderAnimation, which both touch callbacks cancel and replace.
     */
    private Object sliderAnimationLock = new Object();

    public SliderParameterView(Fragment fragment, Parameter parameter, Model model, SQLiteDatabase db) throws ParameterViewNoValuesException {
        super(fragment, parameter, model, db);

        View v = LayoutInflater.from(getContext()).inflate(R.layout.parameter_slider, this, false);
        valueLabel = (TextView) v.findViewById(R.id.value_label);
        slider = (SeekBar) v.findViewById(R.id.control);
        addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Passes the number of gaps between values as the step count: five values give a track
        // with four color bands.
        renderSliderBackground(parameterValues.size() - 1);

        ((TextView) v.findViewById(R.id.title)).setText(getParameter().isHighlightTitle() ? "" : getParameter().getName());
        // Without a highlighted title, the title text is shown and the top padding is set to zero.
        if (!getParameter().isHighlightTitle()) v.setPadding(v.getPaddingLeft(), 0, v.getPaddingRight(), v.getPaddingBottom());

        sliderMax = parameterValues.size();
        // The bar runs on the fine SMOOTH_MAX scale rather than on value indexes so the thumb
        // glides; progress 0 selects the first value.
        slider.setMax(SMOOTH_MAX);
        slider.setProgress(0);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops any snap animation still running so it does not pull the thumb away from
                // the user's finger.
                synchronized (sliderAnimationLock) {
                    if (sliderAnimation != null) {
                        sliderAnimation.cancel();
                        sliderAnimation = null;
                    }
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateValueLabel();
                // Drag movements only refresh the label. Programmatic changes (animation ticks,
                // setParameterValue) also notify the listener, so a drag is reported once, on
                // release.
                if (!fromUser) {
                    if (onValueChangeListener != null)
                        onValueChangeListener.onValueChange(SliderParameterView.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateValueLabel();
                if (onValueChangeListener != null)
                    onValueChangeListener.onValueChange(SliderParameterView.this);

                synchronized (sliderAnimationLock) {
                    final int animateFrom = slider.getProgress();
                    // Example with five values: a release at 2500 gives 2500/4000*4 = 2.5, which
                    // rounds to index 3; that index sits at 3000, so the thumb animates from 2500
                    // to 3000.
                    final int animateTo = getSmoothProgress(getNonSmoothProgress(animateFrom));
                    // A previous animation is cancelled before the new one is stored, so only one
                    // timer drives the slider.
                    if (sliderAnimation != null) {
                        sliderAnimation.cancel();
                        sliderAnimation = null;
                    }
                    sliderAnimation = new CountDownTimer(SMOOTH_ANIMATION_DURATION_MS, SMOOTH_ANIMATION_PERIOD_MS) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Fraction of the duration elapsed: with 60 ms left the factor is 0.4,
                            // and the example above shows 2700.
                            final float factor = (float) (SMOOTH_ANIMATION_DURATION_MS - millisUntilFinished) / (float) SMOOTH_ANIMATION_DURATION_MS;
                            final int animateAt = animateFrom + (int) ((float) (animateTo - animateFrom) * factor);
                            slider.setProgress(animateAt);
                        }

                        @Override
                        public void onFinish() {
                            // Ticks need not land on the full duration, so the end sets the exact
                            // snapped progress.
                            slider.setProgress(animateTo);
                        }
                    }.start();
                }
            }
        });

        // Shows the first value's label, matching progress 0.
        updateValueLabel();
    }

    private void updateValueLabel() {
        valueLabel.setText(StringUtils.upperCase(getParameterValue().getValue(), Locale.getDefault()));
    }

    private int getNonSmoothProgress(int smoothProgress) {
        // Maps progress 0..SMOOTH_MAX to the nearest index 0..sliderMax-1 by rounding.
        return Math.round(((float) smoothProgress / (float) SMOOTH_MAX) * (float) (sliderMax - 1));
    }

    private int getSmoothProgress(int index) {
        // Inverse scale, truncated to int: with four values, index 1 gives 1 * 4000/3 = 1333.
        return (int) ((float) index * (((float) SMOOTH_MAX) / (float) (sliderMax - 1)));
    }

    @Override
    public ParameterValue getParameterValue() {
        // The value is derived from the current progress on each call, so it follows the thumb
        // even mid-animation.
        return parameterValues.get(getNonSmoothProgress(slider.getProgress()));
    }

    @Override
    public void setParameterValue(ParameterValue value) {
        // Matches by id. If no value matches, the slider stays put; with duplicate ids the last
        // match wins. Setting progress here notifies the listener through onProgressChanged.
        int i = 0;
        for (ParameterValue v : parameterValues) {
            if (v.getId() == value.getId()) slider.setProgress(getSmoothProgress(i));
            i++;
        }
    }

    @Override
    public boolean isParameterValueOk() {
        // Always valid, since any progress maps to one of the values.
        return true;
    }

    /**
     * Renders the slider background from the slider track nine-patch image, recoloring
     * its pure-green pixels with a stepped gradient from the initial to the final bar color.
     *
     * @param count number of gradient steps (at least 2)
     */
    private void renderSliderBackground(int count) {
        Bitmap original = BitmapFactory.decodeResource(getResources(), R.drawable.slider_track);
        // Works on a mutable copy because a decoded resource bitmap cannot be changed pixel by
        // pixel; the original is kept for its nine-patch chunk.
        Bitmap bitmap = original.copy(original.getConfig(), true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Resolves the end colors only once across all instances.
        if (sliderBarColorInitial == null) {
            int initialColor = getResources().getColor(R.color.slider_bar_color_initial);
            int finalColor = getResources().getColor(R.color.slider_bar_color_final);
            sliderBarColorInitial = new int[]{Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor)};
            sliderBarColorFinal = new int[]{Color.red(finalColor), Color.green(finalColor), Color.blue(finalColor)};
        }
        // With one or two values the count would be 0 or 1; it is raised to 2 so that both end
        // colors exist.
        count = Math.max(2, count);
        int[] grays = new int[count];
        grays[0] = Color.rgb(sliderBarColorInitial[0], sliderBarColorInitial[1], sliderBarColorInitial[2]);
        grays[count - 1] = Color.rgb(sliderBarColorFinal[0], sliderBarColorFinal[1], sliderBarColorFinal[2]);
        for (int i = 1; i < count - 1; i++) {
            // Linear interpolation: initial red 0, final red 200 and count 5 give reds 50, 100 and
            // 150 for the middle steps.
            float fraction = (float) i / (float) (count - 1);
            int r = sliderBarColorInitial[0] + (int) ((sliderBarColorFinal[0] - sliderBarColorInitial[0]) * fraction);
            int g = sliderBarColorInitial[1] + (int) ((sliderBarColorFinal[1] - sliderBarColorInitial[1]) * fraction);
            int b = sliderBarColorInitial[2] + (int) ((sliderBarColorFinal[2] - sliderBarColorInitial[2]) * fraction);
            grays[i] = Color.rgb(r, g, b);
        }
        for (int x = 0; x < w; x++) {
            // x/w*count stays below count since x < w: a 300-pixel track with four steps uses step
            // 0 for x 0-74, step 1 for 75-149, and so on.
            int currentGray = grays[(int) ((float) x / (float) w * (float) count)];
            for (int y = 0; y < h; y++) {
                int pixelColor = bitmap.getPixel(x, y);
                // Only pixels with a full green channel are recolored, and they keep their alpha.
                if (Color.green(pixelColor) == 255) {
                    bitmap.setPixel(x, y, Color.argb(Color.alpha(pixelColor), Color.red(currentGray), Color.green(currentGray), Color.blue(currentGray)));
                }
            }
        }
        // Captures the old background padding and the view padding first, because replacing the
        // background resets the view padding to the new drawable's padding.
        Rect backgroundPadding = new Rect();
        slider.getBackground().getPadding(backgroundPadding);
        int viewPadding[] = new int[]{
                slider.getPaddingLeft(),
                slider.getPaddingTop(),
                slider.getPaddingRight(),
                slider.getPaddingBottom()
        };
        NinePatchDrawable background = new NinePatchDrawable(getResources(), bitmap, original.getNinePatchChunk(), backgroundPadding, null);
        slider.setBackgroundDrawable(background);
        slider.setPadding(viewPadding[0], viewPadding[1], viewPadding[2], viewPadding[3]);
        // The copy holds the pixels, so the decoded original is freed once its chunk is in the new
        // drawable.
        original.recycle();
    }

}
