/*
 * Lists the regions stored in the local database and applies the one the user taps, then downloads
 * images before leaving. The first_configuration extra changes several things: it adds a fade-in,
 * removes the header back button, adds a fade-out on back, and makes completion open
 * DealerNumberActivity instead of just returning. The marked row is the region whose name equals
 * the stored SETTINGS_KEY_SELECTED_REGION_NAME.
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
import android.widget.ListView;
import android.widget.TextView;

import com.jalvaro.harvestexcellence.HarvestActivity;
import com.jalvaro.harvestexcellence.R;
import com.jalvaro.harvestexcellence.data.DatabaseOpenHelper;
import com.jalvaro.harvestexcellence.data.DatabaseQuery;
import com.jalvaro.harvestexcellence.data.model.Region;
import com.jalvaro.harvestexcellence.image.ImageDownloader;

import java.util.List;

public class RegionSelectionActivity extends HarvestActivity {

    /**
     * Read once from the intent in onCreate. It controls the animations, the header button and
     * where done() goes.
     */
    private boolean firstConfiguration = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Infla il layout
        setContentView(R.layout.activity_market_selection);

        // Imposta se è la prima configurazione
        firstConfiguration = getIntent().getBooleanExtra("first_configuration", false);

        if (firstConfiguration) {
            // Replaces the default opening animation with a fade-in, since this screen opens on
            // first setup.
            overridePendingTransition(R.anim.fade_in, R.anim.null_translate);
            setHarvestHeaderBack(null, null);
        }

        // Setup del titolo
        setHarvestHeaderIconAndTitle(R.drawable.imgmarket_head, R.string.select_region);

        // A back button is offered only outside first setup, where the earlier header call removed
        // it.
        if (!firstConfiguration) {
            // Setup del bottone di indietro
            setHarvestHeaderBack(R.string.back, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Configura il database
        SQLiteDatabase db = new DatabaseOpenHelper(this).getReadableDatabase();

        // Recupera la lista delle regioni
        final List<Region> regions = new DatabaseQuery(db).getRegions();

        // Chiude il database
        db.close();

        // Crea l'adapter della lista
        final ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<Region>(this, R.layout.item_generic, regions) {
            @Override
            public View getView(int position, View v, ViewGroup parent) {
                // The icon is hidden only at inflation. Recycled rows come from this same adapter,
                // so their icon is already hidden.
                if (v == null) {
                    // Crea la vista dell'item
                    v = getLayoutInflater().inflate(R.layout.item_generic, parent, false);
                    // Nasconde l'icona
                    v.findViewById(R.id.icon).setVisibility(View.GONE);
                }

                // Rendering dell'item
                ((TextView) v.findViewById(R.id.text)).setText(getItem(position).getName());
                // The stored name is read again for every row, so after a tap the redraw marks the
                // newly applied region.
                if (getHarvestSettings().getString(SETTINGS_KEY_SELECTED_REGION_NAME, "").equals(getItem(position).getName())) {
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
                // Imposta la regione scelta
                Region chosenRegion = regions.get(position);

                // Runs before the list refresh below, so the redraw reads the settings as they
                // stand after it.
                applyCurrentDeviceLanguage(chosenRegion);

                // Notifica il cambiamento
                ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();

                // Eseguiamo il download delle immagini
                new ImageDownloader(RegionSelectionActivity.this, true, Mode.VERBOSE) {
                    @Override
                    protected void onPostExecute(Integer result) {
                        super.onPostExecute(result);
                        done();
                    }
                }.execute();
            }
        });
    }

    /**
     * During first setup, this activity is closed and DealerNumberActivity is started with the
     * same flag. Otherwise it goes back through onBackPressed.
     */
    private void done() {
        if (firstConfiguration) {
            // Chiude l'activity e inizia con quella corretta
            finish();
            // finish() runs first, so the next screen replaces this one instead of stacking on top
            // of it.
            Intent intent = new Intent(this, DealerNumberActivity.class);
            intent.putExtra("first_configuration", true);
            startActivity(intent);
        } else {
            // Chiude l'activity
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Inserisce l'animazione di chiusura
        if (firstConfiguration) {
            // The fade-out is applied after the activity finishes. During first setup it covers
            // only the system back press, since done() calls finish() directly there.
            overridePendingTransition(R.anim.null_translate, R.anim.fade_out);
        }
    }

}
