/*
 * Checks that AnalyticsHelper.reportInstalledApps turns the installed state of the messenger's own
 * package and of a list of other packages into Firebase user properties. It runs first with
 * nothing installed, then again on the same helper after two packages are installed through
 * Robolectric's package manager shadow. The second run therefore asserts the "was" properties
 * alongside the "is" ones.
 */
package org.telegram.hojjat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the messenger's start: the other messengers' packages (the server's "othergrams" setting,
 * as ApiHelper.fetchOtherGrams posts them) are checked against the installed apps.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsHelperTest {

    /**
     * Gives the PackageInfo a matching ApplicationInfo under the same name, so the shadow package
     * manager lists it as an installed application.
     */
    private static void install(Activity activity, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void installedMessengersAreReportedAsUserProperties() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> otherGrams = Arrays.asList("org.example.one", "org.example.two", "org.example.three");
        AnalyticsHelper analytics = new AnalyticsHelper(activity);
        analytics.reportInstalledApps(otherGrams, activity);
        Map<String, String> properties = FirebaseAnalytics.getInstance(activity).getUserProperties();
        assertEquals("N", properties.get("OG_TEL_IS"));
        assertEquals("N", properties.get("OG_IS"));

        // The messenger's own package drives the OG_TEL_* properties; the listed packages drive
        // the OG_* ones.
        install(activity, "org.telegram.messenger");
        install(activity, "org.example.three");
        analytics.reportInstalledApps(otherGrams, activity);
        properties = FirebaseAnalytics.getInstance(activity).getUserProperties();
        assertEquals("Y", properties.get("OG_TEL_IS"));
        assertEquals("Y", properties.get("OG_TEL_WAS"));
        // From the list, only org.example.three is installed, and it sits at index 2 of
        // otherGrams, the same 2 that the expected value carries.
        assertEquals("Y_2", properties.get("OG_IS"));
        assertEquals("Y", properties.get("OG_WAS"));
    }
}
