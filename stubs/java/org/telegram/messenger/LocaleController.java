// Stand-in for the messenger core: LocaleController, the app's strings from its resources,
// formatting with the current locale, the layout direction and the date formatters, which are
// made as org.telegram.armin.messages.ChatDateFormat from the patterns in the string resources.
package org.telegram.messenger;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;

import java.util.Locale;
import java.util.TimeZone;

import ir.teletalk.app.R;

import org.telegram.armin.messages.ChatDateFormat;

public class LocaleController {

    private static final String TAG = "LocaleController";

    public static boolean isRTL = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;

    private static volatile LocaleController instance;

    public ChatDateFormat formatterMonth;
    public ChatDateFormat formatterYear;
    public ChatDateFormat formatterYearMax;
    public ChatDateFormat chatDate;
    public ChatDateFormat chatFullDate;
    public ChatDateFormat formatterMonthYear;
    /**
     * The time of day, 24-hour or 12-hour as the device is set.
     */
    public ChatDateFormat formatterDay;

    public static LocaleController getInstance() {
        LocaleController localInstance = instance;
        if (localInstance == null) {
            synchronized (LocaleController.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new LocaleController();
                }
            }
        }
        return localInstance;
    }

    private LocaleController() {
        recreateFormatters();
    }

    /**
     * Makes the formatters again for the current locale and time zone.
     */
    public void recreateFormatters() {
        Locale locale = Locale.getDefault();
        isRTL = TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
        formatterMonth = createFormatter(locale, getString("formatterMonth", R.string.formatterMonth));
        formatterYear = createFormatter(locale, getString("formatterYear", R.string.formatterYear));
        formatterYearMax = createFormatter(locale, getString("formatterYearMax", R.string.formatterYearMax));
        chatDate = createFormatter(locale, getString("chatDate", R.string.chatDate));
        chatFullDate = createFormatter(locale, getString("chatFullDate", R.string.chatFullDate));
        formatterMonthYear = createFormatter(locale, getString("formatterMonthYear", R.string.formatterMonthYear));
        boolean is24HourFormat = ApplicationLoader.applicationContext == null || DateFormat.is24HourFormat(ApplicationLoader.applicationContext);
        formatterDay = createFormatter(locale, is24HourFormat
                ? getString("formatterDay24H", R.string.formatterDay24H)
                : getString("formatterDay12H", R.string.formatterDay12H));
    }

    private static ChatDateFormat createFormatter(Locale locale, String pattern) {
        return new ChatDateFormat(pattern, TimeZone.getDefault(), locale);
    }

    /**
     * The text of the string resource; the key names it when the resource cannot be read.
     */
    public static String getString(String key, int res) {
        try {
            return ApplicationLoader.applicationContext.getString(res);
        } catch (Exception e) {
            Log.e(TAG, "no string " + key, e);
            return "LOC_ERR:" + key;
        }
    }

    public static String formatString(String key, int res, Object... args) {
        try {
            return String.format(Locale.getDefault(), getString(key, res), args);
        } catch (Exception e) {
            Log.e(TAG, "cannot format " + key, e);
            return "LOC_ERR: " + key;
        }
    }

    public static String formatStringSimple(String string, Object... args) {
        try {
            return String.format(Locale.getDefault(), string, args);
        } catch (Exception e) {
            Log.e(TAG, "cannot format " + string, e);
            return "LOC_ERR: " + string;
        }
    }

    /**
     * Short form of a count: 999, 1.2K, 12K, 1.5M. When rounded is given, its first element gets
     * the count the short form stands for.
     */
    public static String formatShortNumber(int number, int[] rounded) {
        String[] suffixes = {"", "K", "M", "B"};
        int index = 0;
        double value = number;
        while (Math.abs(value) >= 1000 && index < suffixes.length - 1) {
            value /= 1000;
            index++;
        }
        String text;
        if (index == 0) {
            text = Integer.toString(number);
        } else {
            double shown = Math.floor(value * 10) / 10;
            text = (shown == Math.floor(shown) ? String.format(Locale.US, "%d", (long) shown) : String.format(Locale.US, "%.1f", shown)) + suffixes[index];
            value = shown;
        }
        if (rounded != null && rounded.length > 0) {
            rounded[0] = (int) Math.round(value * Math.pow(1000, index));
        }
        return text;
    }
}
