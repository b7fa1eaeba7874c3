/*
 * Builds one editable row per JSON line of a settings table; each line carries a label, value,
 * note, type and range. A value is colored as changed whenever it differs from the value at the
 * same index of the reference array. Combo rows open SettingTableComboActivity and take the choice
 * back through onActivityResult. Other rows edit inline, and losing focus stores the trimmed text
 * into the table line through endEdit. Range rows are checked with checkRange; a failing value
 * raises a toast but stays stored. The edits and noteViews arrays, filled as getView builds rows,
 * let the index-based entry points reach a row's views.
 */
package com.jalvaro.harvestexcellence.ui.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlavia.utils.LocalizeUtils;
import com.jalvaro.harvestexcellence.Harvest;
import com.jalvaro.harvestexcellence.R;

import info.done.utils.TypefacesBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditableSettingTableAdapter extends SettingTableAdapter {

    /**
     * Original values, matched to table rows by index; getView and endEdit read the same position,
     * so this array must be at least as long as table.
     */
    protected final JSONArray reference;
    /**
     * Row value views by position, each null until getView has built that row.
     */
    protected TextView[] edits;
    protected TextView[] noteViews;
    protected int colorUnchanged, colorChanged;

    public EditableSettingTableAdapter(SetupFragment fragment, LinearLayout listView, JSONArray table, JSONArray reference) {
        super(fragment, listView);

        // Set before addAllViews so getView can read the lines.
        this.table = table;
        this.reference = reference;

        colorUnchanged = fragment.getResources().getColor(R.color.text_list);
        colorChanged = fragment.getResources().getColor(R.color.text_edited);

        edits = new TextView[table.length()];
        noteViews = new TextView[table.length()];

        addAllViews();
    }

    @Override
    protected View getView(final int position) {
        try {
            final JSONObject line = table.getJSONObject(position);
            final String label = line.getString("label").trim();
            String value = line.getString("value").trim();
            final String referenceValue = reference.getJSONObject(position).getString("value").trim();
            String note = line.getString("note").trim();
            final boolean isCombo = line.getString("type").equalsIgnoreCase("Combo");

            View v = fragment.getActivity().getLayoutInflater().inflate(R.layout.item_setup_editable, listView, false);
            TextView labelView = (TextView) v.findViewById(R.id.text);
            // Combo rows use the value_combo view and other rows the value field; the unused one
            // is hidden below.
            final TextView edit = (TextView) v.findViewById(isCombo ? R.id.value_combo : R.id.value);
            final TextView noteView = (TextView) v.findViewById(R.id.note);
            final View editIcon = v.findViewById(R.id.edit_icon);

            edits[position] = edit;
            noteViews[position] = noteView;

            v.findViewById(isCombo ? R.id.value : R.id.value_combo).setVisibility(View.GONE);

            labelView.setText(label);
            edit.setText(value);
            edit.setTypeface(TypefacesBuffer.get(fragment.getActivity(), "DINPro-Medium.ttf"));

            View.OnClickListener startEdit = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startEdit(position, edit, noteView);
                }
            };

            // A note that is blank after trimming hides the note view; otherwise the untrimmed
            // note is shown after a leading space.
            if (note.isEmpty()) {
                noteView.setVisibility(View.GONE);
            } else {
                noteView.setText(" " + line.getString("note"));
                noteView.setOnClickListener(startEdit);
            }

            editIcon.setOnClickListener(startEdit);
            labelView.setOnClickListener(startEdit);

            // Both values are trimmed before comparing, so surrounding spaces alone do not mark a
            // value as changed.
            int color = value.equals(referenceValue) ? colorUnchanged : colorChanged;
            edit.setTextColor(color);
            noteView.setTextColor(color);

            if (isCombo) {
                edit.setOnClickListener(startEdit);
            } else {
                // Range rows get a decimal number keyboard with a Done key.
                if (line.getString("type").equalsIgnoreCase("Range")) {
                    ((EditText) edit).setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                    ((EditText) edit).setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
                edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            String newValue = edit.getText().toString().trim();
                            try {
                                // The stored line is the same object as line, so checkRange below
                                // sees the value just put.
                                table.getJSONObject(position).put("value", newValue);
                            } catch (JSONException x) {
                                Harvest.logError(x);
                            }
                            // On a failing range the Done action is consumed, so the default
                            // handling is skipped and focus is not cleared here. On success,
                            // clearing focus leads to endEdit through the focus listener.
                            if (!checkRange(line)) {
                                showRangeAlert(position);
                                return true;
                            } else {
                                fragment.clearFocus();
                            }
                        }
                        // Other actions fall through to the default handling.
                        return false;
                    }
                });
                edit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // A typed line break ends editing: the newline is removed and focus is
                        // cleared. The setText re-enters this watcher, which then finds no
                        // newline.
                        if (edit.hasFocus() && edit.getText().toString().contains("\n")) {
                            edit.setText(edit.getText().toString().replaceAll("\n", ""));
                            fragment.clearFocus();
                        }
                    }
                });
                edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        Log.i("HARVEST", "Table line #" + position + ": " + (b ? "HAS focus" : "LOST focus"));
                        // Gaining focus marks the row as changed up front; losing it stores the
                        // value and restores the proper color.
                        if (b) {
                            edit.setTextColor(colorChanged);
                            noteView.setTextColor(colorChanged);
                        } else {
                            endEdit(position, edit, noteView);
                        }
                    }
                });
            }

            return v;
        } catch (JSONException x) {
            // A line missing label, value, note or type, or a missing reference line, yields no
            // view.
            return null;
        }
    }

    public void startEdit(int position) {
        // Works only for rows already built by getView.
        startEdit(position, edits[position], noteViews[position]);
    }

    protected void startEdit(int position, TextView edit, TextView note) {
        // Inline fields take focus, show the keyboard and put the cursor at the end of the text.
        if (edit instanceof EditText) {
            edit.requestFocus();
            InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
            int currentTextLength = ((EditText) edit).getText().toString().length();
            ((EditText) edit).setSelection(currentTextLength, currentTextLength);
        } else {
            try {
                JSONObject line = table.getJSONObject(position);
                // Combo rows pass the current value and the range string, under the key values, as
                // the choices.
                Intent intent = new Intent(fragment.getActivity(), SettingTableComboActivity.class);
                intent.putExtra("label", line.getString("label"));
                intent.putExtra("value", line.getString("value"));
                intent.putExtra("values", line.getString("range"));
                // The request code carries the row as REQUEST_MY_SETUP_COMBO_START + position.
                // onActivityResult expects the plain row index.
                fragment.startActivityForResult(intent, SetupFragment.REQUEST_MY_SETUP_COMBO_START + position);
            } catch (JSONException x) {
                Harvest.logError(x);
            }
        }
    }

    protected void endEdit(int position, TextView edit, TextView note) {
        // Stores the trimmed text, recolors it against the reference and warns on a failing Range
        // value. For inline fields it also drops focus and hides the keyboard.
        String newValue = edit.getText().toString().trim();
        try {
            table.getJSONObject(position).put("value", newValue);
        } catch (JSONException x) {
            Harvest.logError(x);
        }
        try {
            String referenceValue = reference.getJSONObject(position).getString("value").trim();
            int color = newValue.equals(referenceValue) ? colorUnchanged : colorChanged;
            edit.setTextColor(color);
            note.setTextColor(color);
            JSONObject line = table.getJSONObject(position);
            if (line.getString("type").equalsIgnoreCase("Range")) {
                // The value stays stored even when out of range; only the toast reports it.
                if (!checkRange(line)) showRangeAlert(position);
            }
            if (edit instanceof EditText) {
                fragment.clearFocus();
                InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            }
        } catch (JSONException x) {
            Harvest.logError(x);
        }
    }

    /**
     * Clears focus and hides the keyboard without storing the text.
     */
    protected void releaseFocus(TextView edit) {
        fragment.clearFocus();
        InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    /**
     * The range is "low-high" with comma or dot decimals: "10,5-20" gives 10.5 to 20, "-10-20"
     * gives -10 to 20, both bounds inclusive, and reversed bounds are swapped. An empty range, one
     * without two readable bounds, a non-Range type or a JSON error passes; an unparsable value
     * fails.
     */
    public static boolean checkRange(JSONObject line) {
        try {
            if (line.getString("type").equalsIgnoreCase("Range")) {
                // Only a '-' after a digit separates the bounds; any other is a minus sign.
                String[] rangeString = line.getString("range").replace(',', '.').trim().split("(?<=\\d)\\s*-");
                // Example: range "abc" has no separator, so it splits into one piece and passes.
                if (rangeString.length < 2) return true;
                // Only the first two pieces are used.
                float[] range = new float[]{Float.valueOf(rangeString[0]), Float.valueOf(rangeString[1])};
                if (range[0] > range[1]) {
                    // swap reversed
                    float swap = range[0];
                    range[0] = range[1];
                    range[1] = swap;
                }
                String valueText = line.getString("value");
                float newValueFloat;
                try {
                    // Comma decimals in the value are accepted too: "15,5" reads as 15.5.
                    newValueFloat = Float.valueOf(valueText.replace(',', '.'));
                } catch (NumberFormatException x) {
                    Harvest.logError(x);
                    return false;
                }
                // Bounds are inclusive: range 10.5 to 20 accepts "20" and rejects "20.1".
                return !(newValueFloat < range[0] || range[1] < newValueFloat);
            }
        } catch (JSONException | NumberFormatException x) {
            Harvest.logError(x);
        }
        return true;
    }

    private void showRangeAlert(int position) {
        try {
            JSONObject line = table.getJSONObject(position);
            String label = line.getString("label");
            String range = line.getString("range");
            // Fills the {name} and {range} placeholders of the localized message with the line's
            // label and raw range text.
            String msg = LocalizeUtils.format(fragment.getContext(), R.string.value_range_error, "{name}", label, "{range}", range);
            Toast.makeText(fragment.getActivity(), msg, Toast.LENGTH_LONG).show();
        } catch (JSONException x) {
            Harvest.logError(x);
        }
    }

    public void onActivityResult(int position, int resultCode, Intent data) {
        // A cancelled pick leaves the row unchanged. A chosen value is shown first, then stored
        // and validated through endEdit.
        if (resultCode == Activity.RESULT_OK) {
            edits[position].setText(data.getStringExtra("value"));
            endEdit(position, edits[position], noteViews[position]);
        }
    }

}
