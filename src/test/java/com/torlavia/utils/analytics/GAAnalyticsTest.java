/*
 * Checks the hits GAAnalytics sends, read back through Host.hits as text with parameters such as
 * t, cd, ea, el, exd, exf, uid and numbered cd dimensions. setUp makes the GAv4 log tag loggable
 * at VERBOSE and signs in user with an empty excluded list before each test. The shared instance
 * is used, so its sign-in state carries across tests unless setUp resets it.
 */
package com.torlavia.utils.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.jalvaro.harvestexcellence.Host;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GAAnalyticsTest {

    private final GAAnalytics analytics = GAAnalytics.sharedInstance();

    @Before
    public void setUp() {
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        analytics.signInWithUser("user", Collections.<String>emptyList());
    }

    /**
     * Asks Host.hits for count hits, asserts exactly that many came back and returns the last;
     * within a test the count grows by one for each call expected to send.
     */
    private String lastHit(int count) throws InterruptedException {
        List<String> hits = Host.hits(count);
        assertEquals(count, hits.size());
        return hits.get(count - 1);
    }

    @Test
    public void eachCallReachesTheTracker() throws Exception {
        analytics.trackPageView("Home");
        assertTrue(lastHit(1).contains("cd=Home"));
        assertTrue(lastHit(1).contains("t=screenview"));

        Map<Integer, String> dimensions = new HashMap<>();
        dimensions.put(3, "three");
        analytics.trackEvent("OPT", "Opt-question", "Grain", dimensions);
        String hit = lastHit(2);
        assertTrue(hit, hit.contains("ea=Opt-question") && hit.contains("el=Grain") && hit.contains("cd3=three") && hit.contains("uid=user"));

        // The empty description must still send a hit, since Went wrong is expected as the third;
        // exf=0 marks it as not fatal.
        analytics.trackExceptionWithDescription("");
        analytics.trackExceptionWithDescription("Went wrong");
        hit = lastHit(3);
        assertTrue(hit, hit.contains("exd=Went wrong") && hit.contains("exf=0"));
    }

    @Test
    public void errorsAndExceptionsCarryTheirTypeInDimensionOne() throws Exception {
        // With null dimensions, trackError still sends cd1=error, and exf=1 matches the true
        // argument.
        analytics.trackError("Bad data", true, null);
        String hit = lastHit(1);
        assertTrue(hit, hit.contains("t=exception") && hit.contains("exd=Bad data") && hit.contains("exf=1") && hit.contains("cd1=error"));

        Map<Integer, String> dimensions = new HashMap<>();
        dimensions.put(1, "Europe / en-GB");
        // The description is the exception's simple class name, and entry 1 of the caller's map is
        // overwritten with exception, as the last assertion shows.
        analytics.trackException(new IllegalStateException("broken"), false, dimensions);
        hit = lastHit(2);
        assertTrue(hit, hit.contains("exd=IllegalStateException") && hit.contains("cd1=exception"));
        assertEquals("exception", dimensions.get(1));
    }

    @Test
    public void anExcludedUserSendsNothing() throws Exception {
        // While tester is signed in and listed as excluded, the event and the error must send
        // nothing, so after signing in as user the screen view is the only hit.
        analytics.signInWithUser("tester", Arrays.asList("tester"));
        analytics.trackEvent("CONFIG", "Config-done", "CX / Wheat", 0L);
        analytics.trackError("Bad data", false, null);
        analytics.signInWithUser("user", Arrays.asList("tester"));
        analytics.trackPageView("Home");
        String hit = lastHit(1);
        assertTrue(hit, hit.contains("t=screenview"));
    }
}
