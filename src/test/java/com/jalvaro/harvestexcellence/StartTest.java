/*
 * Launches the app through its package's launcher intent against the Host test server and follows
 * the first-run path. The splash screen must ask for region selection with first_configuration
 * set. The region list that follows must show the two synced regions, Europe then North America.
 */
package com.jalvaro.harvestexcellence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;


import com.jalvaro.harvestexcellence.ui.RegionSelectionActivity;
import com.jalvaro.harvestexcellence.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashSyncsAndOpensRegionSelectionOnFirstRun() throws Exception {
        Host.server();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SplashActivity splash = Host.start(launch);

        // The splash only requests the next screen; the test reads that request and starts it
        // itself, so the region activity runs on the intent the splash built.
        Intent next = Host.nextStarted(splash);
        assertEquals(RegionSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("first_configuration", false));

        RegionSelectionActivity regions = Host.start(next);
        ListView list = regions.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Europe", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text)).getText().toString());
        assertEquals("North America", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text)).getText().toString());
    }
}
