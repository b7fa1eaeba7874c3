/*
 * Reads the JSON passed in the "optimization" extra, shows its question_text, then loads that
 * question's answers from the local database. Each answer gets one item_setup_answer row in the
 * answers container, in list order. ImageCache supplies each answer's bitmap, and the image view
 * is hidden when it returns null. A JSONException stops the filling at the failing step and is
 * only logged.
 */
package com.jalvaro.harvestexcellence.ui.setup;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvaro.harvestexcellence.Harvest;
import com.jalvaro.harvestexcellence.HarvestActivity;
import com.jalvaro.harvestexcellence.R;
import com.jalvaro.harvestexcellence.data.DatabaseOpenHelper;
import com.jalvaro.harvestexcellence.data.DatabaseQuery;
import com.jalvaro.harvestexcellence.data.model.Answer;
import com.jalvaro.harvestexcellence.image.ImageCache;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the question of an "optimization" line and its answers in order, each with its cached
 * image when it has been downloaded.
 */
public class OptimizationAnswersActivity extends HarvestActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_answers);

        setHarvestHeaderIconAndTitle(0, R.string.optimization);
        setHarvestHeaderBack(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        try {
            // The extra is the string that OptimizationProblemGroupsActivity builds from
            // question_id and question_text.
            JSONObject optimization = new JSONObject(getIntent().getStringExtra("optimization"));
            ((TextView) findViewById(R.id.text)).setText(optimization.getString("question_text"));

            // The database is opened for this one query and closed before any row is built, so the
            // rows work only from the returned list.
            SQLiteDatabase db = new DatabaseOpenHelper(this).getReadableDatabase();
            List<Answer> answers = new DatabaseQuery(db).getAnswers(optimization.getInt("question_id"));
            db.close();

            LinearLayout answersView = (LinearLayout) findViewById(R.id.answers);
            for (Answer answer : answers) {
                // Inflating against the parent with attachToRoot false gives the row the
                // container's layout params, and the explicit addView keeps the rows in answer
                // order.
                View v = getLayoutInflater().inflate(R.layout.item_setup_answer, answersView, false);
                ((TextView) v.findViewById(R.id.text)).setText(answer.getText());
                Bitmap image = ImageCache.getImg(this, answer);
                ((ImageView) v.findViewById(R.id.image)).setImageBitmap(image);
                // With no image, the view is GONE rather than INVISIBLE, so the row takes no space
                // for it.
                v.findViewById(R.id.image).setVisibility(image != null ? View.VISIBLE : View.GONE);
                answersView.addView(v);
            }
        } catch (JSONException x) {
            Harvest.logError(x);
        }
    }
}
