/*
 * Inflates fragment_privacy and sets the legal notices header once the view exists. It then reads
 * the selected language's "privacyText" string from the host HarvestActivity and puts it into the
 * layout's text view.
 */
package com.jalvaro.harvestexcellence.ui;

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
 * Shows the selected language's legal notices.
 */
public class PrivacyFragment extends HarvestFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_privacy, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHarvestHeaderIconAndTitle(R.drawable.imglegalnotices, R.string.legal_notices);

        // The cast requires a HarvestActivity host; the text is set as a plain string.
        String privacyText = ((HarvestActivity) getActivity()).getSelectedLanguageGenericString("privacyText");

        ((TextView) view.findViewById(R.id.text)).setText(privacyText);
    }
}
