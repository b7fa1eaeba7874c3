package com.jalvaro.harvestexcellence;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (mvn -B -q -Pstart test): with the content service stand-in on 127.0.0.1, launches the
 * app's launcher activity as the launcher does, runs the main looper until the next screen is up,
 * and prints that screen and what its list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.server();
        Context context = RuntimeEnvironment.getApplication();
        Activity splash = Host.start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        Intent next = Host.nextStarted(splash);
        Activity screen = Host.start(next);

        System.out.println("Screen: " + screen.getClass().getSimpleName() + " " + next.getExtras());
        ListView list = screen.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  - " + ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText());
        }
    }
}
