/*
 * Keeps the process's application object and a context in static fields, both set when the
 * platform calls onCreate, which then starts the SDK manager.
 */
package com.privalio;

import android.app.Application;
import android.content.Context;

import com.privalio.logic.StarfishSDKManager;

public class StarfishApplication extends Application {

    private static StarfishApplication instance;

    private static Context context;


    public static void setContext(Context c) {
        context = c;
    }

    public static Context getContext() {
        return context;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        setContext(this);
        // Runs after the static fields are set, so code reached from init can already call
        // getContext.
        StarfishSDKManager.init(this);

    }

    public static StarfishApplication getInstance() {
        if (instance == null) {
            instance = new StarfishApplication();
        }
        return instance;
    }

}
