/*
 * Presents a two-valued parameter as a toggle. Checked maps to the first loaded value and
 * unchecked to the second. Each change of state, whether from the toggle itself or from the helper
 * view that toggles it, relabels the view and notifies the value listener.
 */
package com.jalvaro.harvestexcellence.ui.parameter;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalvaro.harvestexcellence.R;
import com.jalvaro.harvestexcellence.data.model.Model;
import com.jalvaro.harvestexcellence.data.model.Parameter;
import com.jalvaro.harvestexcellence.data.model.ParameterValue;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class CheckboxParameterView extends ParameterView {

	private TextView valueLabel;
	private ToggleButton checkbox;

	public CheckboxParameterView(Fragment fragment, Parameter parameter, Model model, SQLiteDatabase db) throws ParameterViewNoValuesException {
		super(fragment, parameter, model, db);

		View v = LayoutInflater.from(getContext()).inflate(R.layout.parameter_checkbox, this, false);
		valueLabel = ((TextView) v.findViewById(R.id.value_label));
		checkbox = ((ToggleButton) v.findViewById(R.id.control));
		addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// setChecked and toggle both reach this listener whenever the state changes, so the label
		// and the listener follow changes made in code too.
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateValueLabel();
				if (onValueChangeListener != null) {
					onValueChangeListener.onValueChange(CheckboxParameterView.this);
				}
			}
		});
		// Sets the label once for the toggle's starting state, since the listener fires only on
		// later changes.
		updateValueLabel();

		// Tapping the helper area toggles the button, which goes through the same listener as a
		// direct tap.
		findViewById(R.id.control_aux).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkbox.toggle();
			}
		});
	}

	/**
	 * Shows the current value's text in upper case for the default locale.
	 */
	private void updateValueLabel() {
		valueLabel.setText(StringUtils.upperCase(getParameterValue().getValue(), Locale.getDefault()));
	}

	@Override
	public ParameterValue getParameterValue() {
		// Index 0 is returned when checked and index 1 when unchecked.
		return parameterValues.get(checkbox.isChecked() ? 0 : 1);
	}

	@Override
	public void setParameterValue(ParameterValue value) {
		// The loop tracks the index of each value: a match at index 0 checks the toggle, a match
		// at any other index unchecks it, and no match leaves it as it was.
		int i = 0;
		for(ParameterValue v : parameterValues) {
			if (v.getId() == value.getId()) {
				checkbox.setChecked(i == 0);
			}
			i++;
		}		
	}

	@Override
	public boolean isParameterValueOk() {
		// A toggle is always on one of its two values, so it always reports a usable value.
		return true;
	}
}
