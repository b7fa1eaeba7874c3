/*
 * Shows a single-choice list built from a comma-separated "values" intent extra and returns the
 * tapped entry to the caller. The current choice lives in the value field: onCreate seeds it from
 * the "value" extra, the adapter compares each row against it, and the click listener replaces it,
 * returns it with RESULT_OK and closes the screen. The header's cancel button closes with
 * RESULT_CANCELED instead.
 */
package com.jalvaro.harvestexcellence.ui.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvaro.harvestexcellence.HarvestActivity;
import com.jalvaro.harvestexcellence.R;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SettingTableComboActivity extends HarvestActivity {

	private List<String> values;
	private String value = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_combo);
		// StringUtils.split treats adjacent commas as one separator, so "a,,b" yields [a, b] with
		// no empty entries.
		values = Arrays.asList(StringUtils.split(
				getIntent().getStringExtra("values"), ","));
		value = getIntent().getStringExtra("value");
		// An incoming value not among the options falls back to the first option; with no options,
		// value is kept as given.
		if (values.size() > 0 && !values.contains(value))
			value = values.get(0);
		setHarvestHeaderIconAndTitle(0, getIntent().getStringExtra("label"));
		setHarvestHeaderBack(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				onBackPressed();
			}
		});
		final ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this,
				R.layout.item_generic, values) {
			@Override
			public View getView(int position, View v, ViewGroup parent) {
				// Recycled rows are reused, so every branch below resets the check and color.
				if (v == null) {
					v = getLayoutInflater().inflate(R.layout.item_generic,
							parent, false);
				}
				((TextView) v.findViewById(R.id.text)).setText(getItem(position));
				v.findViewById(R.id.icon).setVisibility(View.GONE);
				if (value.equals(getItem(position))) {
					v.findViewById(R.id.check).setVisibility(View.VISIBLE);
					((TextView) v.findViewById(R.id.text))
							.setTextColor(getResources().getColor(
									R.color.text_list_selected));
				} else {
					v.findViewById(R.id.check).setVisibility(View.GONE);
					((TextView) v.findViewById(R.id.text))
					.setTextColor(getResources().getColor(
							R.color.text_list));
				}
				return v;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				value = values.get(position);
				((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
				setResult(RESULT_OK, new Intent().putExtra("value", value));
				onBackPressed();
			}
		});
	}

}
