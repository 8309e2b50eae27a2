// Stand-in for the game's analytics library, which no registry serves: a small working
// replacement that logs each event with its parameters under the tag "AnalyticServices".
package com.rofi.analytic;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public class AnalyticServices {
    public static final String TAG = "AnalyticServices";
    private static AnalyticServices instance;

    public static synchronized AnalyticServices getInstance() {
        if (instance == null) {
            instance = new AnalyticServices();
        }
        return instance;
    }

    public void LogEvent(Activity activity, String eventName, Map<String, String> params) {
        Log.i(TAG, params == null ? eventName : eventName + " " + params);
    }
}
