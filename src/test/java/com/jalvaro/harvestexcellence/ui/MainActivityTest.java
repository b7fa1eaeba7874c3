/*
 * Drives MainActivity under Robolectric through its navigation drawer, Back handling, start and
 * stop sync, hero image refresh, settings links and web pages. Every test starts from the state
 * setUp builds: a sync that must return 0, region Europe with language en-GB, and an activity
 * already taken through setup. The helpers current and drawerItem read and change the fragment in
 * the content container. Several tests poll with Host.loop until a condition holds or a try count
 * runs out, so a slow step fails at the next assertion instead of hanging.
 */
package com.jalvaro.harvestexcellence.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvaro.harvestexcellence.Harvest;
import com.jalvaro.harvestexcellence.HarvestActivity;
import com.jalvaro.harvestexcellence.Host;
import com.jalvaro.harvestexcellence.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Preference key the sync test watches: its presence marks a sync that completed, and its
     * absence after stop marks one that was cancelled.
     */
    private static final String LAST_SYNC = "combineapp-database-last-sync";

    private Context context;
    private SharedPreferences settings;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * The sync result and the region choice are stored before the activity is built, so
     * MainActivity is created on settings that already hold a region and language.
     */
    @Before
    public void setUp() throws Exception {
        Host.server();
        context = RuntimeEnvironment.getApplication();
        settings = HarvestActivity.getHarvestSettingsFromContext(context);
        assertEquals(0, Host.sync(context));
        Host.select(context, "Europe", "en-GB");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Host.loop(400);
    }

    /**
     * Returns the fragment now in the content_fragment container, or null if none was added; tests
     * compare its class to learn which screen is showing.
     */
    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    /**
     * Fires the list's item click for the row at position through the Robolectric shadow, as a tap
     * would, then loops before current() is read.
     */
    private void drawerItem(int position) throws Exception {
        shadowOf((ListView) main.findViewById(R.id.drawer_list)).performItemClick(position);
        Host.loop(400);
    }

    @Test
    public void drawerOpensEachScreenAndShowsTheVersion() throws Exception {
        ListView drawer = main.findViewById(R.id.drawer_list);
        String[] titles = {"Home", "Settings", "Saved configurations", "Contact us", "Legal notices"};
        Class<?>[] screens = {HomeFragment.class, SettingsFragment.class, SavedConfigurationsFragment.class,
                ContactUsFragment.class, PrivacyFragment.class};
        assertEquals(titles.length, drawer.getAdapter().getCount());
        // Walks the rows from last to first, so Home at position 0 is clicked last, after another
        // screen has replaced it; each row's title and icon are checked before it is clicked.
        for (int i = titles.length - 1; i >= 0; i--) {
            // getView with a null convertView inflates a fresh row, so the check does not depend
            // on rows the list has already laid out.
            View row = drawer.getAdapter().getView(i, null, drawer);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.text)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
            drawerItem(i);
            assertEquals(screens[i], current().getClass());
        }
        assertEquals("v 1.0 (1)", ((TextView) main.findViewById(R.id.drawer_version)).getText().toString());
    }

    @Test
    public void backClosesTheDrawerThenGoesHomeThenLeaves() throws Exception {
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        View drawer = main.findViewById(R.id.drawer);
        // The toggle opens the drawer with a slide, so settle runs frames until isDrawerOpen
        // reports the end state.
        main.findViewById(R.id.toggle_drawer).performClick();
        settle(drawerLayout);
        assertTrue(drawerLayout.isDrawerOpen(drawer));
        main.onBackPressed();
        settle(drawerLayout);
        assertFalse(drawerLayout.isDrawerOpen(drawer));
        assertFalse(main.isFinishing());

        // Position 3 opens Contact us, a screen other than Home, so the next Back has somewhere to
        // return from.
        drawerItem(3);
        main.onBackPressed();
        Host.loop(400);
        assertEquals(HomeFragment.class, current().getClass());
        assertFalse(main.isFinishing());
        // On Home, Back must finish the activity at once, since isFinishing is read with no loop
        // in between.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Moves the drawer's slide on, as frames would. */
    private static void settle(DrawerLayout drawerLayout) throws Exception {
        // 40 rounds of computeScroll with a 16 ms loop each, about 640 ms at one frame per 16 ms,
        // let the drawer's slide run to its end.
        for (int i = 0; i < 40; i++) {
            drawerLayout.computeScroll();
            Host.loop(16);
        }
    }

    @Test
    public void startSyncsSilentlyAndStopCancelsTheSync() throws Exception {
        // Waits up to 100 rounds of 100 ms for the sync started with the activity to store
        // LAST_SYNC, stopping early once the key appears.
        for (int i = 0; i < 100 && !settings.contains(LAST_SYNC); i++) {
            Host.loop(100);
        }
        assertTrue(settings.contains(LAST_SYNC));

        // Held back, the next sync is still under way when the screen stops.
        settings.edit().remove(LAST_SYNC).commit();
        // Routes AsyncTask work into this list instead of running it, so the second activity's
        // sync cannot finish before it stops.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // The second activity is set up, paused and stopped while its one queued task, the sync,
        // has not run yet.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        assertEquals(1, background.size());
        // Running the queued task after stop and looping must leave LAST_SYNC absent; size is read
        // on each pass, so a task added while running would run too.
        for (int i = 0; i < background.size(); i++) {
            background.get(i).run();
            Host.loop(500);
        }
        assertFalse(settings.contains(LAST_SYNC));
    }

    @Test
    public void homeShowsTheHeroImageAgainWhenANewOneIsFound() throws Exception {
        ImageView hero = current().getView().findViewById(R.id.hero_image);
        // The first hero image is expected to be 64 pixels wide; heroWidth polls until it has
        // loaded.
        assertEquals(64, heroWidth(hero, 64));

        // The new hero URL is built by swapping the service path for an images path on the same
        // host, and the local HERO_IMAGE_FOUND broadcast is expected to make the home screen load
        // it.
        HarvestActivity.saveHeroImageUrl(context, Harvest.WS_URL.replace("/api/combineapp/tree", "/images/answer1.png"));
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(HarvestActivity.HERO_IMAGE_FOUND));
        // A width of 32 tells the new image apart from the first one at 64.
        assertEquals(32, heroWidth(hero, 32));
    }

    /**
     * Polls up to 100 times, 100 ms apart, until the bitmap width equals expected, and returns the
     * last width read; 0 stands for no drawable or one that is not a BitmapDrawable, so a mismatch
     * shows the width actually seen.
     */
    private static int heroWidth(ImageView hero, int expected) throws Exception {
        int width = 0;
        for (int i = 0; i < 100 && width != expected; i++) {
            Host.loop(100);
            Drawable drawable = hero.getDrawable();
            width = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
        }
        return width;
    }

    @Test
    public void settingsOpenRegionAndDealerNumberOutsideOnboarding() throws Exception {
        // Position 1 opens Settings.
        drawerItem(1);
        TextView region = current().getView().findViewById(R.id.settings_region);
        TextView dealer = current().getView().findViewById(R.id.settings_dealer_number);
        assertEquals("Region: Europe", region.getText().toString());

        region.performClick();
        // getNextStartedActivity removes the intent it returns, so each click is checked against
        // its own launch; neither launch carries first_configuration.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RegionSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("first_configuration"));
        dealer.performClick();
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(DealerNumberActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("first_configuration"));

        // The dealer number is written straight to preferences, then the activity is cycled
        // through stop and restart, so the Settings text must refresh on return; the same dealer
        // view reference is read again after the cycle.
        settings.edit().putString(HarvestActivity.SETTINGS_KEY_DEALER_NUMBER, "555 123").commit();
        controller.pause().stop().restart().start().resume();
        assertEquals("Dealer number: 555 123", dealer.getText().toString());
    }

    @Test
    public void contactUsAndLegalNoticesShowTheLanguagesPages() throws Exception {
        // The contact page URL is the service URL with its path replaced by a page named for the
        // language set in setUp, en-GB; position 4 then opens Legal notices.
        drawerItem(3);
        WebView webView = current().getView().findViewById(R.id.web_view);
        assertEquals(Harvest.WS_URL.replace("/api/combineapp/tree", "/contact-en-GB.html"), shadowOf(webView).getLastLoadedUrl());
        drawerItem(4);
        assertEquals("Your data stays on this device.", ((TextView) current().getView().findViewById(R.id.text)).getText().toString());
    }
}
