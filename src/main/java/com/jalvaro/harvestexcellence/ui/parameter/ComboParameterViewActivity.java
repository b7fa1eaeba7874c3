/*
 * Lists a parameter's values for picking one, with the selection marked by a check icon and a
 * different text color. Its input comes in the intent extras "parameter", "parameter_values" and
 * "selected_id". A tap returns the chosen value as "parameter_value" with RESULT_OK and leaves the
 * screen; the header's cancel button returns RESULT_CANCELED.
 */
package com.jalvaro.harvestexcellence.ui.parameter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvaro.harvestexcellence.HarvestActivity;
import com.jalvaro.harvestexcellence.R;
import com.jalvaro.harvestexcellence.data.model.Parameter;
import com.jalvaro.harvestexcellence.data.model.ParameterValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ComboParameterViewActivity extends HarvestActivity {

	private int selectedId = 0;
	private Parameter parameter;
	private List<ParameterValue> parameterValues;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.parameter_combo_activity);

		// If the caller sends no "selected_id", the value is 0.
		selectedId = getIntent().getIntExtra("selected_id", 0);
		parameter = (Parameter) getIntent().getSerializableExtra("parameter");
		parameterValues = (ArrayList<ParameterValue>) getIntent().getSerializableExtra("parameter_values");

		setHarvestHeaderIconAndTitle(parameter.getImageResource(this, true), StringUtils.defaultString(parameter.getName()));
		// The back-labelled cancel sets RESULT_CANCELED before leaving, so the caller keeps its
		// earlier value.
		setHarvestHeaderBack(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				onBackPressed();
			}
		});

		final ListView list = (ListView) findViewById(R.id.list);
		// Views are recycled, so the check and the text color are set in both branches on every
		// bind.
		list.setAdapter(new ArrayAdapter<ParameterValue>(this, R.layout.item_generic, parameterValues) {
			@Override
			public View getView(int position, View v, ViewGroup parent) {
				if (v == null) {
					v = getLayoutInflater().inflate(R.layout.item_generic, parent, false);
				}
				((TextView) v.findViewById(R.id.text)).setText(getItem(position).getValue());
				((ImageView) v.findViewById(R.id.icon)).setImageResource(getItem(position).getImageResource(ComboParameterViewActivity.this));
				if (selectedId == getItem(position).getId()) {
					v.findViewById(R.id.check).setVisibility(View.VISIBLE);
					((TextView) v.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.text_list_selected));
				} else {
					v.findViewById(R.id.check).setVisibility(View.GONE);
					((TextView) v.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.text_list));
				}
				return v;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// selectedId is updated and the list refreshed, so the new check is drawn as the
				// screen closes.
				selectedId = parameterValues.get(position).getId();
				((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
				// The whole ParameterValue is returned, not just its id, so the caller can use it
				// without a lookup.
				setResult(RESULT_OK, new Intent().putExtra("parameter_value", parameterValues.get(position)));
				onBackPressed();
			}
		});
	}
}
