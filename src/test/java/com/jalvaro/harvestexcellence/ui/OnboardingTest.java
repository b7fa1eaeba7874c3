/*
 * Exercises the onboarding screens for region selection, dealer number entry and the dealer
 * locator under Robolectric, checking what each stores in the shared settings and which activity
 * it opens next. setUp syncs before every test and expects a 0 result, and tearDown puts back the
 * JVM default locale, which one test changes. Each screen is tried in two modes: an intent
 * carrying first_configuration set to true, built by onboarding, and a plain intent, which these
 * tests treat as the path from Settings with a Back control in the header.
 */
package com.jalvaro.harvestexcellence.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvaro.harvestexcellence.Harvest;
import com.jalvaro.harvestexcellence.HarvestActivity;
import com.jalvaro.harvestexcellence.Host;
import com.jalvaro.harvestexcellence.R;
import com.jalvaro.harvestexcellence.image.ImageCache;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private Context context;
    private SharedPreferences settings;
    /**
     * Captured when the test instance is created, before any test changes the default, so tearDown
     * can restore it.
     */
    private final Locale deviceLocale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        Host.server();
        context = RuntimeEnvironment.getApplication();
        settings = HarvestActivity.getHarvestSettingsFromContext(context);
        assertEquals(0, Host.sync(context));
    }

    @After
    public void tearDown() {
        Locale.setDefault(deviceLocale);
    }

    /**
     * The true first_configuration extra is what separates the onboarding launch from the Settings
     * launch in these tests.
     */
    private Intent onboarding(Class<?> activity) {
        return new Intent(context, activity).putExtra("first_configuration", true);
    }

    /** Chooses a region as the user does, and returns the screen the choice opens. */
    private Intent chooseRegion(Intent intent, int position) throws Exception {
        RegionSelectionActivity activity = Host.start(intent);
        ListView list = activity.findViewById(R.id.list);
        shadowOf(list).performItemClick(position);
        return Host.nextStarted(activity);
    }

    /**
     * Returns null when the key was never written, which the skip test's assertNull relies on.
     */
    private String selected(String key) {
        return settings.getString(key, null);
    }

    @Test
    public void choosingARegionStoresItDownloadsItsImagesAndGoesOnToTheDealerNumber() throws Exception {
        // Position 0 is expected to be Europe, stored with language en-GB.
        Intent next = chooseRegion(onboarding(RegionSelectionActivity.class), 0);

        assertEquals("Europe", selected(HarvestActivity.SETTINGS_KEY_SELECTED_REGION_NAME));
        assertEquals("en-GB", selected(HarvestActivity.SETTINGS_KEY_SELECTED_LANGUAGE_CODE));
        // Image 81 must already be a file in the image cache once chooseRegion has returned.
        assertTrue(new File(ImageCache.getCacheFolderPath(context, false), ImageCache.getImgFilename(81)).isFile());
        assertEquals(DealerNumberActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("first_configuration", false));

        // Opened again from Settings, the stored region is checked, and a choice goes back.
        RegionSelectionActivity activity = Host.start(new Intent(context, RegionSelectionActivity.class));
        ListView list = activity.findViewById(R.id.list);
        // Without first_configuration, the stored region's row, Europe at 0, shows its check mark,
        // the next row hides it, and the header shows Back.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.check).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.check).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_back).getVisibility());
        shadowOf(list).performItemClick(1);
        // Finishing is awaited by polling up to 100 times, 100 ms apart, and the choice at
        // position 1 must have replaced Europe with North America.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Host.loop(100);
        }
        assertTrue(activity.isFinishing());
        assertEquals("North America", selected(HarvestActivity.SETTINGS_KEY_SELECTED_REGION_NAME));
    }

    @Test
    public void languageIsTheDevicesThenTheRegionsDefaultThenItsFirst() throws Exception {
        // Under the order the test name states, Europe yields de-DE when the default locale is
        // Germany and en-GB when it is Italy, so Europe must offer de-DE but not it-IT; North
        // America at position 1 yields en-US.
        Locale.setDefault(Locale.GERMANY);
        chooseRegion(onboarding(RegionSelectionActivity.class), 0);
        assertEquals("de-DE", selected(HarvestActivity.SETTINGS_KEY_SELECTED_LANGUAGE_CODE));

        Locale.setDefault(Locale.ITALY);
        chooseRegion(onboarding(RegionSelectionActivity.class), 0);
        assertEquals("en-GB", selected(HarvestActivity.SETTINGS_KEY_SELECTED_LANGUAGE_CODE));
        chooseRegion(onboarding(RegionSelectionActivity.class), 1);
        assertEquals("en-US", selected(HarvestActivity.SETTINGS_KEY_SELECTED_LANGUAGE_CODE));
    }

    @Test
    public void dealerNumberIsAskedForThenStoredTrimmed() throws Exception {
        // Three spaces count as empty: Done shows the enter_dealer_number_alert message and the
        // screen stays open.
        DealerNumberActivity activity = Host.start(onboarding(DealerNumberActivity.class));
        EditText number = activity.findViewById(R.id.dealer_number);
        number.setText("   ");
        activity.findViewById(R.id.done).performClick();
        assertEquals(context.getString(R.string.enter_dealer_number_alert),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());

        // " 0123 456 " is stored as "0123 456": outer spaces are dropped, the inner one is kept,
        // and onboarding then opens MainActivity.
        number.setText(" 0123 456 ");
        activity.findViewById(R.id.done).performClick();
        assertEquals("0123 456", selected(HarvestActivity.SETTINGS_KEY_DEALER_NUMBER));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skipStoresNothingAndBackStoresTheField() throws Exception {
        DealerNumberActivity activity = Host.start(onboarding(DealerNumberActivity.class));
        ((EditText) activity.findViewById(R.id.dealer_number)).setText("555");
        // Skip discards the typed 555, leaving the key unset, yet MainActivity still opens next.
        activity.findViewById(R.id.skip).performClick();
        assertNull(selected(HarvestActivity.SETTINGS_KEY_DEALER_NUMBER));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Outside onboarding: Back in the header, no toolbar, and leaving stores the field.
        activity = Host.start(new Intent(context, DealerNumberActivity.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_back).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        ((EditText) activity.findViewById(R.id.dealer_number)).setText("777");
        // The header Back stores the field's 777 as the dealer number without Done being pressed.
        activity.findViewById(R.id.header_back).performClick();
        assertEquals("777", selected(HarvestActivity.SETTINGS_KEY_DEALER_NUMBER));
    }

    @Test
    public void locateShowsTheLanguagesDealerLocator() throws Exception {
        // Selecting Europe and en-GB fixes the language the locator page is named after.
        Host.select(context, "Europe", "en-GB");
        DealerNumberActivity activity = Host.start(onboarding(DealerNumberActivity.class));
        activity.findViewById(R.id.dealer_locate).performClick();
        // The intent DealerNumberActivity launched is started, so the locator's WebView load can
        // be read; the expected URL swaps the service path for dealers-en-GB.html on the same
        // host.
        DealerLocatorActivity locator = Host.start(shadowOf(activity).getNextStartedActivity());
        assertEquals(Harvest.WS_URL.replace("/api/combineapp/tree", "/dealers-en-GB.html"),
                shadowOf((WebView) locator.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
