/*
 * Builds a combo parameter view whose options are the parameter values stored for the current
 * model's product line. Construction is passed straight to ComboParameterView, and its
 * ParameterViewNoValuesException is declared again here.
 */
package com.jalvaro.harvestexcellence.ui;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;

import com.jalvaro.harvestexcellence.data.DatabaseQuery;
import com.jalvaro.harvestexcellence.data.model.Model;
import com.jalvaro.harvestexcellence.data.model.Parameter;
import com.jalvaro.harvestexcellence.data.model.ParameterValue;
import com.jalvaro.harvestexcellence.ui.parameter.ComboParameterView;
import com.jalvaro.harvestexcellence.ui.parameter.ParameterViewNoValuesException;

import java.util.List;

public class CropsComboParameterView extends ComboParameterView
{

    /**
     * Looks up values by the product line id of the inherited model field, using the database
     * handle it is given, and returns the list exactly as DatabaseQuery builds it.
     */
    protected List<ParameterValue> fetchParameterValues(SQLiteDatabase db)
    {
        DatabaseQuery dbQuery = new DatabaseQuery(db);
        return dbQuery.getProductLineSettingsParameterValues(model.getProductLineId());
    }

    public CropsComboParameterView(
            Fragment fragment, Parameter parameter,  Model model,
            SQLiteDatabase db, int index, boolean dividerVisible) throws ParameterViewNoValuesException {
        super(fragment, parameter, model,  db, index, dividerVisible);
    }
}
