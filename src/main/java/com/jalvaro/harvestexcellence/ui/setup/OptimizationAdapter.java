/*
 * Lists the optimization entries of fragment.tableOptimization, showing each entry's
 * question_text; tapping an entry opens OptimizationAnswersActivity with the entry's JSON. In
 * editable mode, adapter position 0 is an add row that starts OptimizationProblemGroupsActivity
 * for the fragment's model and current parameter values, so entry i sits at position i + 1. A long
 * press on an editable entry toggles its delete button. Deleting replaces
 * fragment.tableOptimization with a copy that lacks the entry and shifts the per-position button
 * flags to match. getCount, getItem and getItemViewType all apply the same one-row offset.
 */
package com.jalvaro.harvestexcellence.ui.setup;

import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvaro.harvestexcellence.Harvest;
import com.jalvaro.harvestexcellence.HarvestActivity;
import com.jalvaro.harvestexcellence.R;
import com.jalvaro.harvestexcellence.data.model.ParameterValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptimizationAdapter extends BaseAdapter {

    private SetupFragment fragment;
    private boolean editable;
    /**
     * Delete button state keyed by adapter position; it is created, and read, only in editable
     * mode.
     */
    private SparseBooleanArray deleteButtonVisible;

    public OptimizationAdapter(SetupFragment fragment, boolean editable) {
        this.fragment = fragment;
        this.editable = editable;

        if (editable) deleteButtonVisible = new SparseBooleanArray();
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        // Type 0 is the add row, which exists only when editable.
        if (getItemViewType(position) == 0) {
            // The add row's listener does not depend on position, so it is set up once per
            // inflated view.
            if (v == null) {
                v = fragment.getActivity().getLayoutInflater().inflate(R.layout.item_optimization_add, parent, false);
                TextView text = (TextView) v.findViewById(R.id.text);
                // Upper-cases the layout's label with the device locale.
                text.setText(text.getText().toString().toUpperCase(Locale.getDefault()));
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Ids are collected at click time, so the current parameter choices go
                        // with the request.
                        ArrayList<Integer> parameterValueIds = new ArrayList<Integer>();
                        for (ParameterValue p: fragment.getParametersValues()) {
                            parameterValueIds.add(p.getId());
                        }
                        Intent intent = new Intent(fragment.getActivity(), OptimizationProblemGroupsActivity.class);
                        intent.putExtra("productLine_id", fragment.getModel().getProductLineId());
                        intent.putExtra("parameterValues_ids", parameterValueIds);
                        intent.putExtra("model_name", fragment.getModel().getName());
                        fragment.startActivityForResult(intent, SetupFragment.REQUEST_NEW_OPTIMIZATION);
                    }
                });
            }
        } else {
            if (v == null) {
                v = fragment.getActivity().getLayoutInflater().inflate(R.layout.item_optimization, parent, false);
                // The animation hook is attached only when a view is first inflated; recycled
                // views already have it.
                if (editable) {
                    ((HarvestActivity) fragment.getActivity()).addListItemAuxAnimation(v);
                }
            }
            TextView text = (TextView) v.findViewById(R.id.text);

            // May be null when the entry is missing or not an object; getString then hits the null
            // and the text falls back to N/A.
            final JSONObject optimizationLine = getItem(position);

            try {
                text.setText(optimizationLine.getString("question_text"));
            } catch (NullPointerException x) {
                Harvest.logError(x);
                text.setText("N/A");
            } catch (JSONException x) {
                Harvest.logError(x);
                text.setText("N/A");
            }

            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A line shown as "N/A" has no entry to open.
                    if (optimizationLine == null) return;
                    Intent intent = new Intent(fragment.getActivity(), OptimizationAnswersActivity.class);
                    intent.putExtra("optimization", optimizationLine.toString());
                    fragment.startActivity(intent);
                }
            });

            if (editable) {
                final View delete = v.findViewById(R.id.delete);
                // A recycled view is reset from the flag for this position, which defaults to
                // hidden.
                delete.setVisibility(deleteButtonVisible.get(position, false) ? View.VISIBLE : View.GONE);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position - 1 turns the adapter position into the array index, skipping
                        // the add row.
                        fragment.tableOptimization = jsonArrayRemove(position - 1, fragment.tableOptimization);
                        // From the deleted position on, each flag takes the value of the one after
                        // it, up to the new last position, which equals the new array length.
                        for (int i = position; i < fragment.tableOptimization.length() + 1; i++) {
                            deleteButtonVisible.put(i, deleteButtonVisible.get(i + 1, false));
                        }
                        // Example: with three entries at positions 1 to 3, deleting position 2
                        // leaves two entries. Flag 2 takes flag 3, then positions 3 up to the
                        // highest stored key are cleared.
                        for (int i = fragment.tableOptimization.length() + 1; i <= deleteButtonVisible.keyAt(deleteButtonVisible.size() - 1); i++) {
                            deleteButtonVisible.put(i, false);
                        }
                        // Rebinds the rows, which re-read the shifted flags.
                        notifyDataSetChanged();
                    }
                });
                text.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        boolean visible = true;
                        // Flips the flag for this position and applies it at once.
                        if (deleteButtonVisible.get(position, false)) visible = false;
                        deleteButtonVisible.put(position, visible);
                        delete.setVisibility(visible ? View.VISIBLE : View.GONE);
                        return true;
                    }
                });
            } else {
                v.findViewById(R.id.delete).setVisibility(View.GONE);
            }
        }

        // The divider is hidden under the last row only.
        v.findViewById(R.id.divider).setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);

        return v;
    }

    @Override
    public JSONObject getItem(int position) {
        JSONObject r = null;
        // The add row has no entry and yields null.
        if (position != 0 || !editable) {
            try {
                // A null table, or an index that is out of range or holds a non-object, is logged
                // and yields null.
                r = fragment.tableOptimization.getJSONObject(position - (editable ? 1 : 0));
            } catch (NullPointerException x) {
                Harvest.logError(x);
            } catch (JSONException x) {
                Harvest.logError(x);
            }
        }
        return r;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getCount() {
        // Adds one row for the add row when editable; a null table counts as empty.
        return (editable ? 1 : 0) + (fragment.tableOptimization != null ? fragment.tableOptimization.length() : 0);
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep recycled add rows and entry rows apart.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0 && editable) ? 0 : 1;
    }

    private static JSONArray jsonArrayRemove(int idx, JSONArray from) {
        final List<JSONObject> objs = jsonArrayAsList(from);
        // Removes by index among the object entries only, since the list skips non-object
        // elements; a new array is built and the source array is left as it was.
        objs.remove(idx);

        final JSONArray ja = new JSONArray();
        for (JSONObject obj : objs) {
            ja.put(obj);
        }

        return ja;
    }

    private static List<JSONObject> jsonArrayAsList(JSONArray ja) {
        final int len = ja.length();
        final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
        for (int i = 0; i < len; i++) {
            // optJSONObject returns null for non-object elements, which are dropped.
            final JSONObject obj = ja.optJSONObject(i);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }
}
