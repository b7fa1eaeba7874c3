/*
 * Tests how SplashActivity starts up under Robolectric, using the local content server that setUp
 * prepares, and checks which screen launch leads to and which dialog or toast appears. Each test
 * prepares stored settings, an earlier sync, connectivity or served content through Host, then
 * launches the package's launcher intent. It then runs the main looper through Host until an
 * activity is started or a dialog shows. Assertions compare against string resources rather than
 * literal text.
 */
package com.jalvaro.harvestexcellence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.jalvaro.harvestexcellence.ui.MainActivity;
import com.jalvaro.harvestexcellence.ui.RegionSelectionActivity;
import com.jalvaro.harvestexcellence.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HarvestActivityTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Puts the full sample content back on the server, because some tests replace it through
        // Host.serve.
        Host.server();
        context = RuntimeEnvironment.getApplication();
    }

    private SplashActivity launch() throws Exception {
        // The launch intent names the manifest's launcher activity, and the cast assumes that
        // activity is SplashActivity.
        return Host.start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    private void offline() {
        // A null active network is how the shadowed ConnectivityManager reports that there is no
        // connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until a dialog other than the progress shows. */
    private AlertDialog dialog() throws Exception {
        // At most 300 rounds of Host.loop(100), about 30 seconds of looper time, before failing.
        for (int i = 0; i < 300; i++) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is an AlertDialog subclass, so the sync progress is skipped
            // explicitly, and only a dialog that is currently showing counts.
            if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return dialog;
            }
            Host.loop(100);
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void storedLanguageOpensMainAndASyncWithinFiveMinutesIsSkipped() throws Exception {
        // With a region and language stored, the splash goes straight to MainActivity instead of
        // region selection.
        Host.select(context, "Europe", "en-GB");
        Intent next = Host.nextStarted(launch());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The server is gone, but the last sync is fresh: no request, no dialog.
        Host.serve(null);
        // Clearing the latest dialog makes the null check below cover only the second launch.
        ShadowAlertDialog.reset();
        next = Host.nextStarted(launch());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void offlineWithStoredDataGoesOnWithoutDialog() throws Exception {
        // The sync must return 0, which these tests treat as success, so local data exists before
        // connectivity is removed.
        assertEquals(0, Host.sync(context));
        offline();
        Intent next = Host.nextStarted(launch());
        // No region has been stored, so the app goes on to region selection.
        assertEquals(RegionSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void offlineWithoutDataCannotWorkAndExits() throws Exception {
        offline();
        SplashActivity splash = launch();
        AlertDialog dialog = dialog();
        // With no stored data, Retry is the positive button and the negative button exits the app.
        assertEquals(context.getString(R.string.sync_error_cannot_work_offline), shadowOf(dialog).getMessage().toString());
        assertEquals(context.getString(R.string.retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Gives the looper time to dismiss the dialog and finish the splash.
        Host.loop(600);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void failedSyncWithStoredDataOffersToContinueOffline() throws Exception {
        assertEquals(0, Host.sync(context));
        Host.serve(null);
        SplashActivity splash = launch();
        AlertDialog dialog = dialog();
        assertEquals(context.getString(R.string.sync_error_can_work_offline), shadowOf(dialog).getMessage().toString());
        // Here the buttons are the other way round: Retry is negative, and positive continues
        // offline with the stored data.
        assertEquals(context.getString(R.string.retry), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = Host.nextStarted(splash);
        assertEquals(RegionSelectionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void failedImageDownloadShowsItsToastAfterTheSync() throws Exception {
        // The identity edit keeps tree.json but copies no images, so the sync succeeds while the
        // image downloads fail.
        Host.serve(tree -> tree);
        Host.select(context, "Europe", "en-GB");
        // Waiting for the next activity lets the sync finish and post its toast first.
        Host.nextStarted(launch());
        assertEquals(context.getString(R.string.downloading_images_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changedDeviceLanguageIsStoredAndRelaunchesTheApp() throws Exception {
        assertEquals(0, Host.sync(context));
        // The device is en-US; Europe has no en-US, so its default en-GB is the language now.
        Host.select(context, "Europe", "de-DE");
        // The language change is detected while the activity is being set up, so the relaunch
        // intent is already recorded when setup returns.
        RegionSelectionActivity activity = Host.start(new Intent(context, RegionSelectionActivity.class));
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK makes the relaunched splash replace the whole existing task.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("en-GB", HarvestActivity.getHarvestSettingsFromContext(context)
                .getString(HarvestActivity.SETTINGS_KEY_SELECTED_LANGUAGE_CODE, null));
    }
}
