/*
 * Wraps Firebase Analytics for one activity. Events pass straight to logEvent, and screen changes
 * are reported against the activity's class. An installed-app scan is condensed into user
 * properties. Each instance keeps its own last screen name, so deduplication works per activity.
 */
package org.telegram.hojjat;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsHelper {

    public static boolean enabled = true;

    private FirebaseAnalytics analytics;
    private Activity activity;
    private String screenClassName;
    private String lastScreenName;

    public AnalyticsHelper(Activity activity){
        this.activity = activity;
        // Captured once, so every setCurrentScreen call names the same screen class.
        this.screenClassName = activity.getClass().getCanonicalName();
        analytics = FirebaseAnalytics.getInstance(activity);
    }

    public void logEvent(String event){
        analytics.logEvent(event, null);
    }

    public void logEventNoParams(String event){
        logEventWithBundle(event, null);
    }

    public void logEventWithBundle(String event, Bundle params){
        analytics.logEvent(event, params);
    }

    public void setScreenName(String name){
        // Repeating the same name sends nothing. For example, "Chats", "Chats", "Settings"
        // produces two reports.
        if(lastScreenName == null || !lastScreenName.equals(name)) {
            lastScreenName = name;
            analytics.setCurrentScreen(activity, name, screenClassName);
        }
    }

    /**
     * Checks each installed package against listOfPackages and records each match as an index into
     * that list. It also sets a separate flag for one fixed package name.
     */
    public void reportInstalledApps(List<String> listOfPackages, Context context){
        final List<ApplicationInfo> packs = context.getPackageManager().getInstalledApplications(0);

        List<Integer> packIndexes = new ArrayList<>();
        boolean teleExists = false;
        for (ApplicationInfo pk : packs) {
            if(pk != null && pk.packageName != null) {
                if("org.telegram.messenger".equals(pk.packageName)){
                    teleExists = true;
                }
                if(listOfPackages.contains(pk.packageName)){
                    // indexOf gives the first position, so a package listed twice always reports
                    // its lower index. Indexes appear in the order of the installed-app list, not
                    // the order of listOfPackages.
                    packIndexes.add(listOfPackages.indexOf(pk.packageName));
                }
            }
        }
        if(teleExists) {
            analytics.setUserProperty("OG_TEL_IS", "Y");
            // The WAS property is written only when the package is found and is never cleared
            // here, so it stays Y after later scans report N.
            analytics.setUserProperty("OG_TEL_WAS", "Y");
        } else {
            analytics.setUserProperty("OG_TEL_IS", "N");
        }
        if(packIndexes.size() > 0) {
            String joined = "Y_" + joinWithSeparator(packIndexes, "_");
            // Capped at 35 characters. Matches at 0, 3 and 12 give "Y_0_3_12", well under the cap,
            // while a long match list is cut, possibly in the middle of a number.
            if(joined.length()>35){
                joined = joined.substring(0, 35);
            }
            analytics.setUserProperty("OG_IS", joined);
            analytics.setUserProperty("OG_WAS", "Y");
        } else {
            analytics.setUserProperty("OG_IS", "N");
        }
    }

    private String joinWithSeparator(@NonNull List<?> input, @NonNull String separator){
        String output = "";
        for(Object d: input){
            output += d + separator;
        }
        // Strips the separator added after the last element; an empty list returns "".
        if(output.length()>0) {
            output = output.substring(0, output.length() - separator.length());
        }
        return output;
    }

}
