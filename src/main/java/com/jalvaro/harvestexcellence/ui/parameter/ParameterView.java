/*
 * Is the abstract base for the parameter input views: a vertical layout that loads the parameter's
 * values from the database when it is built. It refuses to exist with no values, so subclasses may
 * assume at least one. Subclasses supply getting, setting and validating the current value, and
 * notify onValueChangeListener when it changes.
 */
package com.jalvaro.harvestexcellence.ui.parameter;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvaro.harvestexcellence.R;
import com.jalvaro.harvestexcellence.data.DatabaseQuery;
import com.jalvaro.harvestexcellence.data.model.Model;
import com.jalvaro.harvestexcellence.data.model.Parameter;
import com.jalvaro.harvestexcellence.data.model.ParameterValue;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public abstract class ParameterView extends LinearLayout {

	protected Parameter parameter;
	protected final Model model;
	protected List<ParameterValue> parameterValues;
	/**
	 * Is null until setOnValueChangeListener is called, so subclasses check it before calling it.
	 */
	protected OnValueChangeListener onValueChangeListener = null;

	/**
	 * A ParameterViewNoValuesException is thrown when the database has no values for this
	 * parameter, so callers must catch it to skip that parameter.
	 */
	protected ParameterView(Fragment fragment, Parameter parameter, Model model, SQLiteDatabase db) throws ParameterViewNoValuesException {
		super(fragment.getActivity());

		this.parameter = parameter;
		this.model = model;
		// fetchParameterValues is run from this constructor, before any subclass field is set, so
		// an override must not depend on subclass fields.
		parameterValues = fetchParameterValues(db);
		if (parameterValues.isEmpty()) {
			throw new ParameterViewNoValuesException(parameter);
		}

		setOrientation(VERTICAL);

		// The title is added here before any subclass adds its own content, so it sits at the top
		// of the vertical layout.
		if (parameter.isHighlightTitle()) {
			drawHighlightTitle();
		}
	}

	/**
	 * Queries the values by parameter id; subclasses may override this to supply a different list.
	 */
	protected List<ParameterValue> fetchParameterValues(SQLiteDatabase db) {
		return new DatabaseQuery(db).getParameterValues(parameter.getId());
	}

	public Parameter getParameter() {
		return parameter;
	}

	public abstract ParameterValue getParameterValue();
	public abstract boolean isParameterValueOk();
	public abstract void setParameterValue(ParameterValue value);

	public void setOnValueChangeListener(OnValueChangeListener listener) {
		this.onValueChangeListener = listener;
	}

	/**
	 * Is called with the view whose value changed, so one listener can serve several views.
	 */
	public static interface OnValueChangeListener {
		void onValueChange(ParameterView parameterView);
	}

	public void drawHighlightTitle() {
		View v = LayoutInflater.from(getContext()).inflate(R.layout.parameter_highlight_title, this, false);
		((TextView) v.findViewById(R.id.title)).setText(StringUtils.upperCase(parameter.getName(), Locale.getDefault()));
		((ImageView) v.findViewById(R.id.icon)).setImageResource(parameter.getImageResource(getContext()));
		addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
}
