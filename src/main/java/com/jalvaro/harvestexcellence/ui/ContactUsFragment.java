package com.jalvaro.harvestexcellence.ui;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvaro.harvestexcellence.HarvestFragment;
import com.jalvaro.harvestexcellence.R;
import com.jalvaro.harvestexcellence.data.DatabaseOpenHelper;
import com.jalvaro.harvestexcellence.data.DatabaseQuery;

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

        SQLiteDatabase db = new DatabaseOpenHelper(getActivity()).getReadableDatabase();
        String url = new DatabaseQuery(db).getGenericString(getHarvestSelectedLanguage(db).getId(), "contactUsUrl");
        db.close();

        DealerLocatorActivity.loadWebPage(view, url);
    }
}
