/*
 * Lists the models for the language id passed in the intent and returns the one the user taps. The
 * models are read once in onCreate, and the database is closed right away. selectedId, taken from
 * the intent and 0 when absent, marks the current model with a check and a colour. A tap updates
 * it, redraws the list and finishes with RESULT_OK, sending back both the id and the Model object;
 * Cancel finishes with RESULT_CANCELED.
 */
package com.jalvaro.harvestexcellence.ui;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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
import com.jalvaro.harvestexcellence.data.DatabaseOpenHelper;
import com.jalvaro.harvestexcellence.data.DatabaseQuery;
import com.jalvaro.harvestexcellence.data.model.Model;

import java.util.List;

public class NewConfigurationModelsActivity extends HarvestActivity {

    private List<Model> models;
    /**
     * Holds the id of the model to mark; 0 when none was passed.
     */
    private int selectedId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Infla il layout
        setContentView(R.layout.activity_new_configuration_models);

        // Setup del titolo
        setHarvestHeaderIconAndTitle(R.drawable.imgmodel_header, R.string.model);

        // Setup del bottone di annulla
        setHarvestHeaderBack(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notifica l'annullamento e chiude l'activity
                setResult(RESULT_CANCELED);
                // The result is set before onBackPressed finishes the activity, which is when it
                // reaches the caller.
                onBackPressed();
            }
        });

        // Configura il database
        SQLiteDatabase db = new DatabaseOpenHelper(this).getReadableDatabase();

        // Recupera la lista dei modelli
        models = new DatabaseQuery(db).getModels(getIntent().getIntExtra("language_id", 0));

        // Chiude il database
        db.close();

        // Legge il modello selezionato
        selectedId = getIntent().getIntExtra("selected_id", 0);

        // Crea l'adapter della lista
        final ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<Model>(this, R.layout.item_generic, models) {
            @Override
            public View getView(int position, View v, ViewGroup parent) {
                // Rows are recycled, so both branches below set the check and the text colour;
                // otherwise a reused row would keep the previous item's mark.
                if (v == null) {
                    // Crea la vista dell'item
                    v = getLayoutInflater().inflate(R.layout.item_generic, parent, false);
                }

                // Rendering dell'item
                ((TextView) v.findViewById(R.id.text)).setText(getItem(position).getName());
                ((ImageView) v.findViewById(R.id.icon)).setImageResource(getItem(position).getImageResource(NewConfigurationModelsActivity.this));
                if (selectedId == getItem(position).getId()) {
                    v.findViewById(R.id.check).setVisibility(View.VISIBLE);
                    ((TextView) v.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.text_list_selected));
                } else {
                    v.findViewById(R.id.check).setVisibility(View.GONE);
                    ((TextView) v.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.text_list));
                }

                // Effettua il return
                return v;
            }
        });

        // Gestisce l'evento di click
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Salva il modello selezionato
                selectedId = models.get(position).getId();
                // Notifica il cambiamento
                ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
                // Notifica il risultato del selezione chiudendo l'activity
                Intent data = new Intent();
                data.putExtra("selected_id", selectedId);
                // The fragment reads this back with getSerializableExtra("model"), so Model has to
                // be serializable.
                data.putExtra("model", models.get(position));
                // The result is set before onBackPressed so the caller receives it when the
                // activity finishes.
                setResult(RESULT_OK, data);
                onBackPressed();
            }
        });
    }

}
