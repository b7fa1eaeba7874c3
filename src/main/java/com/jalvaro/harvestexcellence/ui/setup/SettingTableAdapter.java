package com.jalvaro.harvestexcellence.ui.setup;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvaro.harvestexcellence.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills listView with one read-only row (label, value, note) per entry of the JSON table.
 */
public class SettingTableAdapter {

    protected final SetupFragment fragment;
    protected final LinearLayout listView;
    protected JSONArray table;

    protected SettingTableAdapter(SetupFragment fragment, LinearLayout listView) {
        this.fragment = fragment;
        this.listView = listView;
    }

    public SettingTableAdapter(SetupFragment fragment, LinearLayout listView, JSONArray table) {
        this(fragment, listView);
        this.table = table;
        addAllViews();
    }

    /**
     * Replaces the rows shown with one per table entry; an entry with no view is left out.
     */
    protected void addAllViews() {
        listView.removeAllViews();
        for (int i = 0; i < table.length(); i++) {
            View v = getView(i);
            if (v != null) {
                listView.addView(v);
            }
        }
    }

    protected View getView(int position) {
        try {
            JSONObject line = table.getJSONObject(position);
            View v = fragment.getActivity().getLayoutInflater().inflate(R.layout.item_setup, listView, false);
            ((TextView) v.findViewById(R.id.text)).setText(line.getString("label").trim());
            ((TextView) v.findViewById(R.id.value)).setText(line.getString("value").trim());
            ((TextView) v.findViewById(R.id.note)).setText(line.getString("note").trim());
            return v;
        } catch (JSONException x) {
            // A row missing label, value or note yields no view.
            return null;
        }
    }
}
