package com.jalvaro.harvestexcellence;

import android.app.Application;

import com.torlavia.utils.analytics.GAAnalytics;

/**
 * The app's start: analytics is ready before any screen sets a dimension or tracks an event.
 */
public class HarvestApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        GAAnalytics.sharedInstance().init(this);
    }
}
