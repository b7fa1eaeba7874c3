/*
 * Runs DatabaseSync against the Host test server and checks its status codes, the hero image
 * broadcast, the stored last-update time and the row count of every table. sync calls
 * doInBackground directly on the test thread, and rows opens its own connection, so each check
 * sees what the sync left in the database.
 */
package com.jalvaro.harvestexcellence.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvaro.harvestexcellence.Harvest;
import com.jalvaro.harvestexcellence.HarvestActivity;
import com.jalvaro.harvestexcellence.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseSyncTest {

    /**
     * Parallel to SAMPLE_ROWS: SAMPLE_ROWS[i] is the row count of TABLES[i] after the sample tree
     * is imported, such as 9 parameterValue rows.
     */
    private static final String[] TABLES = {"region", "language", "productLine", "model", "settings", "parameter",
            "parameterValue", "problemGroup", "question", "answer", "generic"};
    private static final long[] SAMPLE_ROWS = {2, 3, 1, 2, 2, 4, 9, 3, 2, 3, 3};

    private Context context;
    private SharedPreferences settings;

    @Before
    public void setUp() throws Exception {
        Host.server();
        context = RuntimeEnvironment.getApplication();
        settings = HarvestActivity.getHarvestSettingsFromContext(context);
    }

    private int sync() {
        return new DatabaseSync(context, settings).doInBackground();
    }

    private long[] rows() {
        SQLiteDatabase db = new DatabaseOpenHelper(context).getReadableDatabase();
        long[] rows = new long[TABLES.length];
        for (int i = 0; i < TABLES.length; i++) {
            rows[i] = DatabaseUtils.queryNumEntries(db, TABLES[i]);
        }
        db.close();
        return rows;
    }

    @Test
    public void newerTreeIsImportedWholeThenUnchangedOneIsNot() throws Exception {
        final boolean[] heroImageFound = {false};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heroImageFound[0] = true;
            }
        }, new IntentFilter(HarvestActivity.HERO_IMAGE_FOUND));

        assertEquals(0, sync());
        // LocalBroadcastManager delivers through a handler on the main looper, so the receiver
        // only runs once that looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heroImageFound[0]);
        // The hero image URL is the sync URL with its tree path replaced by the image path.
        assertEquals(Harvest.WS_URL.replace("/api/combineapp/tree", "/images/hero.png"), HarvestActivity.getHeroImageUrl(context));
        assertEquals(1765000000, DatabaseSync.getLastUpdate(settings));
        assertArrayEquals(SAMPLE_ROWS, rows());

        SQLiteDatabase db = new DatabaseOpenHelper(context).getWritableDatabase();
        db.execSQL("DELETE FROM model");
        db.close();
        // With all models deleted, a second sync of the same tree returns 1 and the model table
        // stays empty, so an unchanged tree is not imported again.
        assertEquals(1, sync());
        assertEquals(0, rows()[3]);
    }

    @Test
    public void failuresLeaveTheDataAndLastUpdateAsTheyWere() throws Exception {
        assertEquals(0, sync());

        // Each served variation fails with its own code: 2 after Host.serve(null), and 3 both for
        // a body that is not JSON and for a last-update value that is not a number.
        Host.serve(null);
        assertEquals(2, sync());
        Host.serve(tree -> "<html>not json</html>");
        assertEquals(3, sync());
        Host.serve(tree -> tree.replace("\"1765000000\"", "\"soon\""));
        assertEquals(3, sync());
        // A newer tree whose second model repeats the first one's id fails on insert and is rolled
        // back whole.
        Host.serve(tree -> tree.replace("\"1765000000\"", "\"1765000100\"").replace("\"id\": 22", "\"id\": 21"));
        assertEquals(4, sync());

        // After four failed syncs, the last update and every table still hold what the first sync
        // stored.
        assertEquals(1765000000, DatabaseSync.getLastUpdate(settings));
        assertArrayEquals(SAMPLE_ROWS, rows());
    }
}
