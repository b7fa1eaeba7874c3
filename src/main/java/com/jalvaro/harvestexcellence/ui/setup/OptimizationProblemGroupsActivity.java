/*
 * A two-step picker in one ListView. onCreate fills the list with problem groups for the product
 * line and parameter values passed in the intent. A tap on a group calls showQuestions, which
 * swaps the adapter and click listener on the same list to that group's questions. A tap on a
 * question sets the result and closes the screen. The product line and parameter ids are kept in
 * fields because both queries need them, and getRow draws the rows for both steps.
 */
package com.jalvaro.harvestexcellence.ui.setup;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvaro.harvestexcellence.Harvest;
import com.jalvaro.harvestexcellence.HarvestActivity;
import com.jalvaro.harvestexcellence.R;
import com.jalvaro.harvestexcellence.data.DatabaseOpenHelper;
import com.jalvaro.harvestexcellence.data.DatabaseQuery;
import com.jalvaro.harvestexcellence.data.model.ProblemGroup;
import com.jalvaro.harvestexcellence.data.model.Question;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the problem groups that have questions for the product line and parameter values, then
 * the chosen group's questions. The chosen question is returned with RESULT_OK as the
 * "optimization" JSON line; Cancel returns RESULT_CANCELED.
 */
public class OptimizationProblemGroupsActivity extends HarvestActivity {

    /**
     * 0 when the intent carries no "productLine_id".
     */
    private int productLineId;
    /**
     * Null when the intent has no "parameterValues_ids" extra; it is passed unchanged to both
     * queries.
     */
    private ArrayList<Integer> parameterValueIds;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_combo);

        productLineId = getIntent().getIntExtra("productLine_id", 0);
        parameterValueIds = (ArrayList<Integer>) getIntent().getSerializableExtra("parameterValues_ids");

        // The title is the model name from the intent, with no icon until a group is chosen.
        setHarvestHeaderIconAndTitle(0, getIntent().getStringExtra("model_name"));
        setHarvestHeaderBack(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before onBackPressed finishes the activity, so the caller
                // receives RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                onBackPressed();
            }
        });

        SQLiteDatabase db = new DatabaseOpenHelper(this).getReadableDatabase();
        // Declared final so the click listener can read it; the adapter wraps this same list, so a
        // clicked position is the same index here.
        final List<ProblemGroup> problemGroups = new DatabaseQuery(db).getProblemGroups(productLineId, parameterValueIds);
        db.close();

        list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<ProblemGroup>(this, R.layout.item_generic, problemGroups) {
            @Override
            public View getView(int position, View v, ViewGroup parent) {
                // v is a recycled row or null, and getRow inflates a new row only when it is null.
                return getRow(v, parent, getItem(position).getName(), getItem(position).getImageResource(getContext()));
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's content changes in place, but the header's Cancel listener stays the
                // same, so Cancel still ends the whole picker from the question step.
                showQuestions(problemGroups.get(position));
            }
        });
    }

    private void showQuestions(ProblemGroup problemGroup) {
        setHarvestHeaderIconAndTitle(problemGroup.getImageResource(this), problemGroup.getName());

        SQLiteDatabase db = new DatabaseOpenHelper(this).getReadableDatabase();
        // Questions are filtered by the chosen group and by the same product line and parameter
        // values that were used for the groups.
        final List<Question> questions = new DatabaseQuery(db).getQuestions(problemGroup.getId(), productLineId, parameterValueIds);
        db.close();

        list.setAdapter(new ArrayAdapter<Question>(this, R.layout.item_generic, questions) {
            @Override
            public View getView(int position, View v, ViewGroup parent) {
                // Question rows pass icon 0, which getRow hides.
                return getRow(v, parent, getItem(position).getText(), 0);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Question question = questions.get(position);
                try {
                    JSONObject optimization = new JSONObject();
                    optimization.put("question_id", question.getId());
                    optimization.put("question_text", question.getText());
                    // If building the JSON throws, the error is only logged, no result is set
                    // here, and the screen still closes below.
                    setResult(RESULT_OK, new Intent().putExtra("optimization", optimization.toString()));
                } catch (JSONException x) {
                    Harvest.logError(x);
                }
                // onBackPressed finishes the activity, which delivers whatever result was set
                // above.
                onBackPressed();
            }
        });
    }

    private View getRow(View v, ViewGroup parent, String text, int icon) {
        if (v == null) {
            v = getLayoutInflater().inflate(R.layout.item_generic, parent, false);
        }
        ((TextView) v.findViewById(R.id.text)).setText(text);
        ((ImageView) v.findViewById(R.id.icon)).setImageResource(icon);
        // Visibility is set on every call because rows are recycled. A question row with icon 0
        // collapses the icon, while a group row with a drawable id shows it.
        v.findViewById(R.id.icon).setVisibility(icon > 0 ? View.VISIBLE : View.GONE);
        return v;
    }
}
