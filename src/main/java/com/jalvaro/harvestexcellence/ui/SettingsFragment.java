/*
 * Shows two stored settings, and tapping either row opens the activity that edits it. Click
 * listeners are attached once in onCreateView. The row texts are rebuilt in onStart from the
 * shared harvest settings, so coming back from RegionSelectionActivity or DealerNumberActivity
 * shows the new value without rebuilding the view.
 */
package com.jalvaro.harvestexcellence.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvaro.harvestexcellence.HarvestActivity;
import com.jalvaro.harvestexcellence.HarvestFragment;
import com.jalvaro.harvestexcellence.R;

/**
 * Shows the stored region and dealer number; each opens its screen outside onboarding, which
 * returns here with Back.
 */
public class SettingsFragment extends HarvestFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        v.findViewById(R.id.settings_region).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started as a plain activity, not for a result, so a change reaches this screen
                // only through the settings that onStart reads.
                startActivity(new Intent(getActivity(), RegionSelectionActivity.class));
            }
        });
        v.findViewById(R.id.settings_dealer_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the region row: any new value is picked up in onStart.
                startActivity(new Intent(getActivity(), DealerNumberActivity.class));
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHarvestHeaderIconAndTitle(R.drawable.imgsettings, R.string.settings);
    }

    @Override
    public void onStart() {
        // getView is not null here because onStart runs after onCreateView has returned the view.
        // A key that was never stored shows as the label and colon with nothing after them.
        super.onStart();
        // Read again on every start, so a value changed on the other screen shows on return.
        ((TextView) getView().findViewById(R.id.settings_region)).setText(getString(R.string.region) + ": "
                + getHarvestSettings().getString(HarvestActivity.SETTINGS_KEY_SELECTED_REGION_NAME, ""));
        ((TextView) getView().findViewById(R.id.settings_dealer_number)).setText(getString(R.string.dealer_number) + ": "
                + getHarvestSettings().getString(HarvestActivity.SETTINGS_KEY_DEALER_NUMBER, ""));
    }
}
