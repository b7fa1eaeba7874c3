/*
 * Base fragment that gives fragments the same header helpers as HarvestActivity, applied to the
 * header inside the fragment's own view. It forwards settings and selected-language lookups to the
 * hosting activity, which must be a HarvestActivity or the casts fail. It also finds the crop name
 * in a parameter list and the value list that lines up with it.
 */
package com.jalvaro.harvestexcellence;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvaro.harvestexcellence.data.model.Language;
import com.jalvaro.harvestexcellence.data.model.Parameter;
import com.jalvaro.harvestexcellence.data.model.ParameterValue;

import java.util.List;
import java.util.Locale;

public abstract class HarvestFragment extends Fragment {

    /**
     * Set in onViewCreated; null when the fragment's view has no R.id.header, which makes the
     * setters do nothing.
     */
    private ViewGroup header = null;

    public SharedPreferences getHarvestSettings() {
        return ((HarvestActivity) getActivity()).getHarvestSettings();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        header = (ViewGroup) getView().findViewById(R.id.header);
        if (header != null) {
            // Both header buttons start hidden; fragments have no back helper, and only
            // setHarvestHeaderSave can show the save button again.
            header.findViewById(R.id.header_back).setVisibility(View.GONE);
            header.findViewById(R.id.header_save).setVisibility(View.GONE);
        }
    }

    public Language getHarvestSelectedLanguage(SQLiteDatabase db) {
        return ((HarvestActivity) getActivity()).getHarvestSelectedLanguage(db);
    }

    public ViewGroup getHarvestHeader() {
        return header;
    }

    public void setHarvestHeaderIconAndTitle(int icon, int title) {
        setHarvestHeaderIconAndTitle(icon, getString(title));
    }

    public void setHarvestHeaderIconAndTitle(int icon, String title) {
        if (header != null) {
            ((TextView) getHarvestHeader().findViewById(R.id.header_title)).setText(title.toUpperCase(Locale.getDefault()));
            if (icon > 0) {
                ((ImageView) getHarvestHeader().findViewById(R.id.header_icon)).setImageResource(icon);
                getHarvestHeader().findViewById(R.id.header_icon).setVisibility(View.VISIBLE);
            } else {
                getHarvestHeader().findViewById(R.id.header_icon).setVisibility(View.GONE);
            }
        }
    }

    public void setHarvestHeaderSave(int label, View.OnClickListener onClickListener) {
        setHarvestHeaderSave(getString(label), onClickListener);
    }

    /**
     * A null label hides the save button and blanks its text; any other label is shown
     * upper-cased.
     */
    public void setHarvestHeaderSave(String label, View.OnClickListener onClickListener) {
        if (header != null) {
            ((TextView) header.findViewById(R.id.header_save_label)).setText(label == null ? "" : label.toUpperCase(Locale.getDefault()));
            header.findViewById(R.id.header_save).setOnClickListener(onClickListener);
            header.findViewById(R.id.header_save).setVisibility(label == null ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The two lists run in parallel: the value for a parameter sits at that parameter's index. For
     * example, types [Model, Crops, Size] give index 1, so the name is
     * valuesList.get(1).getValue(). Without a match the loop ends on the last index, and the type
     * check below rejects it.
     */
    protected String getCropName(List<Parameter> paremeterList, List<ParameterValue> valuesList) {
        int cropsIndex = -1;
        for (Parameter p : paremeterList) {
            cropsIndex++;
            if ("Crops".equals(p.getType())) {
                break;
            }
        }
        String cropName;
        // A list without a "Crops" parameter, an empty one too, yields an empty name.
        if (cropsIndex < 0 || !"Crops".equals(paremeterList.get(cropsIndex).getType())) {
            cropName = "";
        } else {
            ParameterValue crop = valuesList.get(cropsIndex);
            cropName = crop.getValue();
        }
        return cropName;
    }
}
