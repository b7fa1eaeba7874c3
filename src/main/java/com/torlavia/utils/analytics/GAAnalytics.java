/*
 * Wraps a Google Analytics tracker in a lazily created singleton that sends screen views, events
 * and exception hits. Callers get the instance from sharedInstance() and must call init() before
 * any tracking call, since analytics and tracker stay null until then. signInWithUser stamps later
 * hits with a user id and sets an exclusion flag, and while that flag is set every tracking method
 * returns without sending. Event and exception methods ask for immediate dispatch after sending.
 * Error and exception tracking also add an error-type dimension, and they drop the hit when the
 * weakly held application context is gone.
 */
package com.torlavia.utils.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GAAnalytics {

    /**
     * Created on the first sharedInstance() call and kept for the life of the process.
     */
    private static GAAnalytics sharedInstance = null;

    private GoogleAnalytics analytics = null;
    private Tracker tracker = null;
    /**
     * Holds the application context weakly; it is used as a liveness check and to build the
     * StandardExceptionParser.
     */
    WeakReference<Context> appContextRef;

    private boolean analyticsUserExcluded;

    private GAAnalytics() {
    }

    public void init(Context c) {
        analytics = GoogleAnalytics.getInstance(c);
        appContextRef = new WeakReference<>(c.getApplicationContext());

        // Tests the FLAG_DEBUGGABLE bit of the manifest flags.
        boolean isDebug = (0 != (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        // Enable verbose Google Analytics debug mode in debug builds
        if (isDebug) {
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        }

        // The release key and release period are used whether or not isDebug is set; only the log
        // level depends on it.
        tracker = analytics.newTracker(AnalyticsSettings.release_key);
        analytics.setLocalDispatchPeriod(AnalyticsSettings.release_dispatch_period);

        // Calling init again after signInWithUser clears the exclusion, so tracking resumes.
        analyticsUserExcluded = false;

    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized GAAnalytics sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new GAAnalytics();
        }

        return sharedInstance;
    }

      public void trackPageView(String page) {
        if (isAnalyticsUserExcluded()) {
          return;
        }

        tracker.setScreenName(page);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
      }

    /**
     * Builds the custom dimension parameter, e.g. index 1 gives "&cd1". It is set on the tracker,
     * so it applies to every later hit, and it is not skipped for excluded users.
     */
    public void setCustomVariableAtIndex(int index, String value) {
        tracker.set("&cd" + index, value);
    }

    public void trackEvent(String category, String action, String label, long value) {
      if (isAnalyticsUserExcluded()) {
        return;
      }

      HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
      event.setCategory(category);
      event.setAction(action);
      event.setLabel(label);
      event.setValue(value);

      tracker.send(event.build());  // Build and send an Event.

        // Sends queued hits now rather than waiting for the dispatch period.
        analytics.dispatchLocalHits();  // flush queued hits immediately

    }

    /**
     * Unlike trackError, a null dimensions map throws NullPointerException on keySet(). No event
     * value is set here.
     */
    public void trackEvent(String category, String action, String label, Map<Integer, String> dimensions) {
      if (isAnalyticsUserExcluded()) {
        return;
      }

      HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
      event.setCategory(category);
      event.setAction(action);
      event.setLabel(label);
      for (Integer index : dimensions.keySet()) {
        event.setCustomDimension(index, dimensions.get(index));
      }

      tracker.send(event.build());  // Build and send an Event.

        analytics.dispatchLocalHits();  // flush queued hits immediately

    }

    public void trackError(String errorMsg, boolean fatal, Map<Integer, String> dimensions) {
        if (isAnalyticsUserExcluded()) {
            return;
        }
        // When a map is given, the caller's map is modified by the put below.
        if (dimensions == null) {
            dimensions = new HashMap<>();
        }
        // Overwrites any entry the caller placed at index 1.
        dimensions.put(AnalyticsSettings.analyticsDimension_errorType, AnalyticsSettings.analyticsDimension_errorType_ERROR);

        // Once the context has been collected, the error is only logged and no hit is sent.
        if (appContextRef.get() == null) {
            Log.d(getClass().getSimpleName(), "GA lost app context, can not track Error: " + errorMsg);
        } else {
            HitBuilders.ExceptionBuilder eventBuilder = new HitBuilders.ExceptionBuilder().setDescription(errorMsg).setFatal(fatal);

            for (Integer index : dimensions.keySet()) {
                eventBuilder.setCustomDimension(index, dimensions.get(index));
            }

            tracker.send(eventBuilder.build());

            analytics.dispatchLocalHits();
        }
    }

    public void trackExceptionWithDescription(String description) {
        // A null or empty description sends nothing. This path adds no dimensions and does no
        // context check.
        if (isAnalyticsUserExcluded() || TextUtils.isEmpty(description)) {
            return;
        }
        tracker.send(new HitBuilders.ExceptionBuilder().setDescription(description).setFatal(false).build());
        analytics.dispatchLocalHits();
    }

    public void trackException(Exception e, boolean fatal, Map<Integer, String> dimensions) {
        if (isAnalyticsUserExcluded()) {
            return;
        }
        if (dimensions == null) {
            dimensions = new HashMap<>();
        }
        dimensions.put(AnalyticsSettings.analyticsDimension_errorType, AnalyticsSettings.analyticsDimension_errorType_EXCEPTION);

        if (appContextRef.get() == null) {
            Log.d(getClass().getSimpleName(), "GA lost app context, can not track Exception: " + e);
        } else {
            // StandardExceptionParser builds the description from the current thread name and the
            // exception, with no extra package list.
            HitBuilders.ExceptionBuilder eventBuilder = new HitBuilders.ExceptionBuilder().setDescription(new StandardExceptionParser(appContextRef.get(), null)
                    .getDescription(Thread.currentThread().getName(), e)).setFatal(fatal);
            for (Integer index : dimensions.keySet()) {
                eventBuilder.setCustomDimension(index, dimensions.get(index));
            }

            tracker.send(eventBuilder.build());

            analytics.dispatchLocalHits();

        }
    }

    /**
     * The user id goes on the tracker, so it applies to later hits. exclusionUsers must be
     * non-null, and the flag is recomputed on each call, so signing in as a user who is not listed
     * clears an earlier exclusion.
     */
    public void signInWithUser(String userId, List<String> exclusionUsers) {
        tracker.set("&uid", userId);
        analyticsUserExcluded = exclusionUsers.contains(userId);
    }

    private boolean isAnalyticsUserExcluded() {
        return analyticsUserExcluded;
    }

}
