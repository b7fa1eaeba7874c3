/*
 * Inflates the shared web_page layout, sets the contact header once the view exists, then reads
 * the localized URL from the host activity and hands the page to
 * DealerLocatorActivity.loadWebPage. That helper shows the web view's progress indicator until the
 * first page has finished loading.
 */
package com.jalvaro.harvestexcellence.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvaro.harvestexcellence.HarvestActivity;
import com.jalvaro.harvestexcellence.HarvestFragment;
import com.jalvaro.harvestexcellence.R;

/**
 * Shows the selected language's contact page.
 */
public class ContactUsFragment extends HarvestFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_page, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHarvestHeaderIconAndTitle(R.drawable.imgcontactus, R.string.contactus);

        // The cast requires the fragment to be attached to a HarvestActivity; the URL is the
        // selected language's generic string under "contactUsUrl".
        String url = ((HarvestActivity) getActivity()).getSelectedLanguageGenericString("contactUsUrl");

        DealerLocatorActivity.loadWebPage(view, url);
    }
}
