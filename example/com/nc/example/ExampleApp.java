/*
 * Starts the agent from the Application's onCreate through the NC builder, so it runs once per
 * process before any activity. The config URL falls back to a local address when the collector.url
 * system property is unset.
 */
package com.nc.example;

import android.app.Application;

import com.nc.agent.android.NC;

/**
 * A host app that starts the SDK as an app using it does. The collector's config URL comes from
 * the collector.url setting.
 */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NC.withApplicationToken("example-token")
            .defineAppVersion("1.0")
            .withConfigUrl(System.getProperty("collector.url", "http://localhost:8080/config"))
            .withToastEnabled(true)
            .start(this);
    }
}
