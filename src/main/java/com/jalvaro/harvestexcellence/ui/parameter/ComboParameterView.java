/*
 * Presents a parameter as a label that opens a list screen for picking one of its values. The pick
 * comes back through the host fragment's onActivityResult, which must be forwarded here with the
 * requestCode this view was built with. Until a value is picked or set, getParameterValue returns
 * null and the label reads "select".
 */
package com.jalvaro.harvestexcellence.ui.parameter;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalvaro.harvestexcellence.R;
import com.jalvaro.harvestexcellence.data.model.Model;
import com.jalvaro.harvestexcellence.data.model.Parameter;
import com.jalvaro.harvestexcellence.data.model.ParameterValue;

import java.util.ArrayList;

public class ComboParameterView extends ParameterView {

	private TextView valueLabel;
	private ParameterValue selectedValue = null;
	/**
	 * Lets the host tell apart the results of several combo views that share one fragment.
	 */
	private int requestCode = 0;
	private View divider = null;

	public ComboParameterView(final Fragment fragment, Parameter parameter, Model model, SQLiteDatabase db, int requestCode, boolean showDivider) throws ParameterViewNoValuesException {
		super(fragment, parameter, model, db);
		this.requestCode = requestCode;

		View v = LayoutInflater.from(getContext()).inflate(R.layout.parameter_combo, this, false);
		valueLabel = ((TextView) v.findViewById(R.id.value_label));
		addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		divider = v.findViewById(R.id.divider);
		if (divider != null) {
			divider.setVisibility(showDivider ? VISIBLE : GONE);
		}

		// Sends the parameter, a copy of the value list, and the current selection's id when there
		// is one, then starts the picker through the fragment so that the result returns to it.
		findViewById(R.id.control).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), ComboParameterViewActivity.class);
				intent.putExtra("parameter", getParameter());
				intent.putExtra("parameter_values", new ArrayList<>(parameterValues));
				if (isParameterValueOk()) {
					intent.putExtra("selected_id", selectedValue.getId());
				}
				fragment.startActivityForResult(intent, ComboParameterView.this.requestCode);
			}
		});

		updateValueLabel();
	}
	
	/**
	 * Shows the divider even if it was hidden at construction; a layout without a divider is
	 * ignored.
	 */
	public void showDivider() {
		if (divider != null) {
			divider.setVisibility(VISIBLE);
		}
	}

	/**
	 * The result is ignored unless both the request code matches and the user picked a value; a
	 * cancel keeps the earlier selection.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
			// The returned value is a deserialized copy from the intent, not the same object as in
			// parameterValues.
			selectedValue = (ParameterValue) data.getSerializableExtra("parameter_value");
			updateValueLabel();
			if (onValueChangeListener != null) {
				onValueChangeListener.onValueChange(this);
			}
		}
	}

	private void updateValueLabel() {
		// update value label
		if (!isParameterValueOk()) {
			valueLabel.setText(R.string.select);
		} else {
			valueLabel.setText(getParameterValue().getValue());
		}
	}

	@Override
	public ParameterValue getParameterValue() {
		return selectedValue;
	}

	/**
	 * Selects the loaded value whose id matches; with no match the old selection stays. Unlike a
	 * pick from the screen, this does not call the value listener.
	 */
	@Override
	public void setParameterValue(ParameterValue value) {
		for(ParameterValue v : parameterValues) {
			if (v.getId() == value.getId()) {
				selectedValue = v;
				updateValueLabel();
			}
		}
	}

	@Override
	public boolean isParameterValueOk() {
		// True only after a value has been picked or set.
		return selectedValue != null;
	}
}
