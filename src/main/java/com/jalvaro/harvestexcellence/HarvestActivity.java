/*
 * Base activity for the app's screens: it keeps the shared preferences, the per-screen header bar,
 * transition animations and the database sync flow. onStart registers a hero-image receiver that
 * onStop removes, and it compares the stored language with the device language, saving the new one
 * and relaunching the app when they differ. sync() either skips a recent sync, reports having no
 * connection through syncKo, or runs a DatabaseSync task followed by an ImageDownloader. It ends
 * in syncOk, which stamps the sync time and calls the onSyncOk hook. Subclasses override
 * loadHeroImage, getProgressMode and onSyncOk, and must call setContentView(int) for the header
 * helpers to work.
 */
package com.jalvaro.harvestexcellence;

import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlavia.utils.analytics.AnalyticsSettings;
import com.torlavia.utils.analytics.GAAnalytics;
import com.jalvaro.harvestexcellence.data.DatabaseOpenHelper;
import com.jalvaro.harvestexcellence.data.DatabaseQuery;
import com.jalvaro.harvestexcellence.data.DatabaseSync;
import com.jalvaro.harvestexcellence.data.model.Language;
import com.jalvaro.harvestexcellence.data.model.Region;
import com.jalvaro.harvestexcellence.image.ImageDownloader;
import com.jalvaro.harvestexcellence.ui.MainActivity;
import com.jalvaro.harvestexcellence.ui.SplashActivity;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public abstract class HarvestActivity extends FragmentActivity {

    /**
     * Preference key holding the time of the last successful sync, as epoch milliseconds;
     * isSyncStale reads it and syncOk writes it.
     */
    private static final String LAST_SYNC_KEY = "combineapp-database-last-sync";

    /**
     * Local broadcast action; each started activity reloads its hero image when this action is
     * sent.
     */
    public static final String HERO_IMAGE_FOUND = "hero-image-found";

    protected static final int SPLASH_DELAY = 1000;

    public static final String SETTINGS = "Harvest";

    public static final String SETTINGS_KEY_SELECTED_REGION_NAME = "selected-region_name";
    public static final String SETTINGS_KEY_SELECTED_LANGUAGE_CODE = "selected-language_code";
    private static final String SETTINGS_KEY_SELECTED_HERO_IMAGE_URL = "hero-image";
    public static final String SETTINGS_KEY_DEALER_NUMBER = "dealer-number";

    /**
     * Created in onStart and removed in onStop, so only started activities listen for hero-image
     * broadcasts.
     */
    private BroadcastReceiver onHeroImageFound;

    /**
     * Cached on first use by getHarvestSettings.
     */
    private SharedPreferences settings = null;
    /**
     * Set by setContentView; stays null when the layout has no R.id.header, which makes every
     * header setter do nothing.
     */
    private ViewGroup header = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MainActivity fades in; every other screen except the splash slides in from the right.
        if (this instanceof MainActivity) {
            overridePendingTransition(R.anim.fade_in, R.anim.null_translate);
        } else {
            if (! (this instanceof SplashActivity)) {
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left_partial);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver may be called off the UI thread, so loadHeroImage is posted to the UI
        // thread.
        onHeroImageFound = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadHeroImage();
                    }
                });
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(onHeroImageFound, new IntentFilter(HERO_IMAGE_FOUND));

        /*
         * Determine if the language had been changed since last time we ran, the only way we have to handle
         * this is to restart the app.
         */
        Region currentRegion = getCurrentRegion();
        // With no saved region, or a saved name that matches no region in the database, the
        // language check and the analytics setup are skipped.
        if (currentRegion != null) {
            // The "NONE" default never equals a real code, so a missing saved code counts as a
            // language change.
            String savedLanguageCode = getHarvestSettings().getString(SETTINGS_KEY_SELECTED_LANGUAGE_CODE, "NONE");
            Language currentLanguage = getCurrentLanguage(currentRegion);
            setupAnalyticsCustomDimension(currentRegion, currentLanguage);

            // Comparison ignores case, so "it-IT" and "IT-it" count as the same language.
            if (!savedLanguageCode.equalsIgnoreCase(currentLanguage.getCode())) {
                onDeviceLanguageChange(currentRegion, currentLanguage);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (onHeroImageFound != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(onHeroImageFound);
            onHeroImageFound = null;
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Looked up once here; the header setters below read this cached view.
        header = (ViewGroup) findViewById(R.id.header);
        if (header != null) {
            // The save button starts hidden; setHarvestHeaderSave shows it when it is given a
            // non-null label.
            header.findViewById(R.id.header_save).setVisibility(View.GONE);
        }
    }

    /**
     * Lazily opens the private "Harvest" preferences once per activity instance.
     */
    public SharedPreferences getHarvestSettings() {
        if (settings == null) {
            settings = getHarvestSettingsFromContext(this);
        }
        return settings;
    }

    /**
     * Static variant for callers that have only a Context, such as the hero-image URL helpers.
     */
    public static SharedPreferences getHarvestSettingsFromContext(Context context) {
        return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * Returns null unless both the region name and the language code are stored and non-blank; the
     * caller owns db and must keep it open during the call.
     */
    public Language getHarvestSelectedLanguage(SQLiteDatabase db) {
        String regionName = getHarvestSettings().getString(SETTINGS_KEY_SELECTED_REGION_NAME, null);
        String languageCode = getHarvestSettings().getString(SETTINGS_KEY_SELECTED_LANGUAGE_CODE, null);
        if (!StringUtils.isBlank(regionName) && !StringUtils.isBlank(languageCode)) {
            DatabaseQuery query = new DatabaseQuery(db);
            return query.getLanguage(regionName, languageCode);
        }
        return null;
    }

    /**
     * Scans every region for an exact name match; null when nothing is saved or no row matches,
     * and the database is closed on both paths.
     */
    private Region getCurrentRegion() {
        Region region = null;
        String currentRegionName = getHarvestSettings().getString(SETTINGS_KEY_SELECTED_REGION_NAME, null);
        if (currentRegionName != null) {
            DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            DatabaseQuery query = new DatabaseQuery(db);
            List<Region> regions = query.getRegions();
            for (Region r : regions) {
                if (currentRegionName.equals(r.getName())) {
                    region = r;
                    break;
                }
            }

            db.close();
        }
        return region;
    }

    /**
     * Choice order: the language whose code matches the device code, ignoring case; else a
     * language flagged as default, and the loop does not stop, so the last flagged one wins; else
     * the first language of the region.
     */
    private Language getCurrentLanguage(Region currentRegion) {
        Language currentLanguage = null;
        DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        DatabaseQuery query = new DatabaseQuery(db);
        List<Language> languages = query.getLanguages(currentRegion.getId());

        // Search for the user's language
        String userLanguage = getDeviceLanguageCode();
        for (Language l : languages) {
            if (l.getCode().equalsIgnoreCase(userLanguage)) {
                currentLanguage = l;
                break;
            }
        }

        if (currentLanguage == null) {
            // Search for the default language
            for (Language l : languages) {
                if (l.isDefaultLanguage()) {
                    currentLanguage = l;
                }
            }

            // If no default language, pick the first
            if (currentLanguage == null) {
                currentLanguage = languages.get(0);
            }
        }
        db.close();
        return currentLanguage;
    }

    @NonNull
    private String getDeviceLanguageCode() {
        // Builds "language-country" from the default locale; for example Italian in Italy gives
        // "it-IT", which is the form the language codes are matched against.
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }

    protected void applyCurrentDeviceLanguage(Region currentRegion, Language currentLanguage) {
        SharedPreferences.Editor settingsEditor = getHarvestSettings().edit();
        settingsEditor.putString(SETTINGS_KEY_SELECTED_REGION_NAME, currentRegion.getName());
        settingsEditor.putString(SETTINGS_KEY_SELECTED_LANGUAGE_CODE, currentLanguage.getCode());
        // commit writes synchronously, so the new region and language are stored before
        // onDeviceLanguageChange relaunches the app.
        settingsEditor.commit();
        Log.i("HARVEST", String.format("Regione/Lingua scelta: %s/%s (%s)", currentRegion.getName(), currentLanguage.getCode(), currentLanguage));

        setupAnalyticsCustomDimension(currentRegion, currentLanguage);
    }

    private void setupAnalyticsCustomDimension(Region currentRegion, Language currentLanguage) {
        // The label joins region name and language code, for example region "North" with "en-GB"
        // gives "North / en-GB".
        String regionTrackLabel = currentRegion.getName() + " / " + currentLanguage.getCode();
        GAAnalytics.sharedInstance().setCustomVariableAtIndex(AnalyticsSettings.analytics_CustomDimension_Region, regionTrackLabel);
    }

    /**
     * Picks the language for the device locale as getCurrentLanguage does; a null region does
     * nothing.
     */
    protected void applyCurrentDeviceLanguage(Region currentRegion) {
        if (currentRegion != null) {
            Language currentLanguage = getCurrentLanguage(currentRegion);
            applyCurrentDeviceLanguage(currentRegion, currentLanguage);
        }
    }

    /**
     * Method called when the user device language changed since last time the app has been accessed
     */
    protected void onDeviceLanguageChange(Region currentRegion, Language newLanguage) {
        applyCurrentDeviceLanguage(currentRegion, newLanguage);
        restartApp();
    }

    private void restartApp() {
        // Relaunches the package's launch activity with flags that clear the existing activity
        // stack, which makes every screen reload in the new language.
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    public static String getHeroImageUrl(Context ctx) {
        return getHarvestSettingsFromContext(ctx).getString(SETTINGS_KEY_SELECTED_HERO_IMAGE_URL, null);
    }

    /**
     * apply writes in the background; getHeroImageUrl reads back the in-memory value immediately.
     */
    public static void saveHeroImageUrl(Context ctx, String heroImageUrl) {
        SharedPreferences prefs = getHarvestSettingsFromContext(ctx);
        prefs.edit().putString(SETTINGS_KEY_SELECTED_HERO_IMAGE_URL, heroImageUrl).apply();
    }

    public ViewGroup getHarvestHeader() {
        return header;
    }

    public void setHarvestHeaderIconAndTitle(int icon, int title) {
        setHarvestHeaderIconAndTitle(icon, getString(title));
    }

    /**
     * Titles are upper-cased with the default locale; an icon id of zero or less hides the icon
     * instead of setting it.
     */
    public void setHarvestHeaderIconAndTitle(int icon, String title) {
        if (header != null) {
            ((TextView) getHarvestHeader().findViewById(R.id.header_title)).setText(title.toUpperCase(Locale.getDefault()));
            if (icon > 0) {
                ((ImageView) getHarvestHeader().findViewById(R.id.header_icon)).setImageResource(icon);
                getHarvestHeader().findViewById(R.id.header_icon).setVisibility(View.VISIBLE);
            } else {
                getHarvestHeader().findViewById(R.id.header_icon).setVisibility(View.GONE);
            }
        }
    }

    public void setHarvestHeaderBack(int label, View.OnClickListener onClickListener) {
        setHarvestHeaderBack(getString(label), onClickListener);
    }

    /**
     * A null label hides the back button and blanks its text; the listener is attached either way.
     */
    public void setHarvestHeaderBack(String label, View.OnClickListener onClickListener) {
        if (header != null) {
            ((TextView) header.findViewById(R.id.header_back_label)).setText(label == null ? "" : label.toUpperCase(Locale.getDefault()));
            header.findViewById(R.id.header_back).setOnClickListener(onClickListener);
            header.findViewById(R.id.header_back).setVisibility(label == null ? View.GONE : View.VISIBLE);
        }
    }

    public void setHarvestHeaderSave(int label, View.OnClickListener onClickListener) {
        setHarvestHeaderSave(getString(label), onClickListener);
    }

    /**
     * Same rule as the back button: a null label hides the save button, any other label shows it
     * upper-cased.
     */
    public void setHarvestHeaderSave(String label, View.OnClickListener onClickListener) {
        if (header != null) {
            ((TextView) header.findViewById(R.id.header_save_label)).setText(label == null ? "" : label.toUpperCase(Locale.getDefault()));
            header.findViewById(R.id.header_save).setOnClickListener(onClickListener);
            header.findViewById(R.id.header_save).setVisibility(label == null ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * v must be a ViewGroup. On Honeycomb and later, children added to it fade in while sliding
     * from xOffset to their place, and removed children fade out while sliding back to xOffset.
     */
    @SuppressLint("NewApi")
    public void addListItemAuxAnimation(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            LayoutTransition lt = new LayoutTransition();
            lt.setStartDelay(LayoutTransition.APPEARING, 0);
            // Runs 1.5 times faster than the standard animation duration; for example 300 ms gives
            // 200 ms.
            lt.setDuration((long) (getResources().getInteger(R.integer.animation_duration)/1.5f));
            float xOffset = getResources().getDimension(R.dimen.saved_config_item_delete_button_x_translation);
            AnimatorSet appear = new AnimatorSet();
            AnimatorSet disappear = new AnimatorSet();
            // The animators have no target; LayoutTransition applies them to each child as it
            // appears or disappears.
            appear.playTogether(
                    ObjectAnimator.ofFloat(null, "alpha", 0, 1),
                    ObjectAnimator.ofFloat(null, "translationX", xOffset, 0)
            );
            disappear.playTogether(
                    ObjectAnimator.ofFloat(null, "alpha", 1, 0),
                    ObjectAnimator.ofFloat(null, "translationX", 0, xOffset)
            );
            lt.setAnimator(LayoutTransition.APPEARING, appear);
            lt.setAnimator(LayoutTransition.DISAPPEARING, disappear);

            ((ViewGroup) v).setLayoutTransition(lt);
        }
    }

    @Override
    public void onBackPressed() {
        // Non-main screens slide out to the right on back, the reverse of their entry animation.
        if (! (this instanceof MainActivity)) {
            overridePendingTransition(R.anim.slide_in_left_partial, R.anim.slide_out_right);
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so the override applies to the transition that finish
        // starts.
        if (! (this instanceof MainActivity)) {
            overridePendingTransition(R.anim.slide_in_left_partial, R.anim.slide_out_right);
        }
    }

    /**
     * VERBOSE shows a dialog with a loading message; SILENT shows only a cancelable spinner on a
     * transparent background.
     */
    public enum Mode {VERBOSE, SILENT}

    /**
     * Empty hook; subclasses redraw their hero image here after a broadcast or a completed
     * database sync.
     */
    protected void loadHeroImage() {

    }

    protected Mode getProgressMode() {
        return Mode.VERBOSE;
    }

    /**
     * Returns null for a null mode, which dismissProgress tolerates.
     */
    private ProgressDialog showProgress(Mode progressMode) {
        ProgressDialog progress = null;
        if (Mode.VERBOSE == progressMode) {
            progress = ProgressDialog.show(this, null, getString(R.string.loading_data), true);
        } else if (Mode.SILENT == progressMode) {
            progress = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
            progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progress.setIndeterminate(true);
            progress.setCancelable(true);
            progress.show();
            // The dialog content is replaced with a bare ProgressBar after show, leaving only the
            // spinner visible.
            progress.setContentView(new ProgressBar(this));
        }
        return progress;
    }

    /**
     * Kept so cancelPendingSync can cancel a running sync; cleared when the task ends or is
     * cancelled.
     */
    private AsyncTask<Void, Void, Integer> databaseSyncTask;

    /**
     * This has to be called from the main UI thread
     */
    protected void sync() {
        // Does nothing once the activity is finishing, so no dialogs are shown on a closing
        // screen.
        if (!isFinishing()) {
            // The database is opened and closed once before the connectivity check.
            DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            db.close();

            boolean hasConnection = Utils.hasConnection(this);
            if (!hasConnection) {
                // With no connection, no alert is shown when offline data exists; syncKo then goes
                // straight to syncOk.
                syncKo(false);
            } else {
                final SharedPreferences harvestSettings = getHarvestSettings();
                if (!isSyncStale(harvestSettings)) {
                    // database data is too fresh to sync, let's check next time maybe
                    Log.d("SYNC", "Database sync is fresh enough, we'll check next time maybe");
                    // A recent sync skips straight to onSyncOk without touching the stored sync
                    // time.
                    onSyncOk();
                } else {
                    databaseSyncTask = new DatabaseSync(this, harvestSettings) {

                        private ProgressDialog progress = null;

                        private boolean ended = false;

                        @Override
                        protected void onPreExecute() {
                            progress = showProgress(getProgressMode());
                        }

                        @Override
                        protected void onCancelled(Integer integer) {
                            dismissProgress();
                            databaseSyncTask = null;
                        }

                        @Override
                        protected void onPostExecute(final Integer result) {
                            Log.i("HARVEST", "DatabaseSync ended with result " + result);
                            loadHeroImage();
                            ended = true;
                            dismissProgress();

                            // Results 0 and 1 both go on to download images, and the downloader's
                            // flag is true only for 0; any other result is a failure.
                            if (result == 0 || result == 1) {

                                new ImageDownloader(HarvestActivity.this, result == 0, getProgressMode()) {
                                    @Override
                                    protected void onPostExecute(Integer integer) {
                                        super.onPostExecute(integer);
                                        // syncOk runs only after the image download finishes, so
                                        // onSyncOk sees both data and images.
                                        syncOk();
                                    }
                                }.execute();
                            } else {
                                // The failure alert with offline data is shown only in VERBOSE
                                // mode; silent syncs continue offline without asking.
                                syncKo(getProgressMode() == Mode.VERBOSE);
                            }

                            databaseSyncTask = null;
                        }

                        private void dismissProgress() {
                            if (progress != null) {
                                progress.dismiss();
                                progress = null;
                            }
                        }
                    }.execute();
                }
            }
        }
    }

    /**
     * cancel(true) may interrupt the task's worker; onCancelled then dismisses the progress
     * dialog.
     */
    protected void cancelPendingSync() {
        if (databaseSyncTask != null) {
            databaseSyncTask.cancel(true);
        }
        databaseSyncTask = null;
    }

    /**
     * Stale when the last sync is more than five minutes old; for example 180000 ms is not stale
     * and 300001 ms is. A missing timestamp reads as 0, so an app that has never synced is always
     * stale.
     */
    protected boolean isSyncStale(SharedPreferences harvestSettings) {
        long lastSyncTimestamp = harvestSettings.getLong(LAST_SYNC_KEY, 0);
        long age = new Date().getTime() - lastSyncTimestamp;
        return age > TimeUnit.MINUTES.toMillis(5);
    }

    /**
     * Also reached from syncKo when the user continues offline, so that also postpones the next
     * sync by five minutes.
     */
    private void syncOk() {
        SharedPreferences harvestSettings = getHarvestSettings();
        harvestSettings.edit().putLong(LAST_SYNC_KEY, new Date().getTime()).apply();

        onSyncOk();
    }

    /**
     * Opens its own database connection and closes it after the lookup; returns null when no
     * selection is stored.
     */
    protected Language getSelectedLanguage() {
        DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Language selectedLanguage = getHarvestSelectedLanguage(db);
        db.close();
        return selectedLanguage;
    }

    /**
     * A column of the generic table (contactUsUrl, dealerLocatorUrl, privacyText) for the selected
     * language.
     */
    public String getSelectedLanguageGenericString(String columnName) {
        DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Needs a stored region and language, since the selected language's id selects the row.
        String value = new DatabaseQuery(db).getGenericString(getHarvestSelectedLanguage(db).getId(), columnName);
        db.close();
        return value;
    }

    protected void onSyncOk() {
        Log.d("SYNC", "HarvestActivity.onSyncOk()");
    }

    protected void syncKo(boolean alertUser) {
        // Offline data exists when DatabaseSync has recorded an update time greater than zero.
        boolean hasOfflineData = DatabaseSync.getLastUpdate(getHarvestSettings()) > 0;
        if (hasOfflineData) {
            if (alertUser) {
                AlertDialog.Builder alert = new AlertDialog.Builder(HarvestActivity.this);
                alert.setMessage(R.string.sync_error_can_work_offline);
                alert.setCancelable(false);
                alert.setPositiveButton(R.string.sync_error_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        syncOk();
                    }
                });
                alert.setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry starts the full sync flow again, including the connection and
                        // freshness checks.
                        sync();
                    }
                });
                alert.show();
            } else {
                syncOk();
            }

        } else {
            // Without offline data the user can only retry or exit; the dialog cannot be
            // dismissed.
            AlertDialog.Builder alert = new AlertDialog.Builder(HarvestActivity.this);
            alert.setMessage(R.string.sync_error_cannot_work_offline);
            alert.setCancelable(false);
            alert.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sync();
                }
            });
            alert.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The activity finishes half a second after the Exit button is pressed rather
                    // than at once.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 500);
                }
            });
            alert.show();
        }
    }
}
