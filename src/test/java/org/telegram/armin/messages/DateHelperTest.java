/*
 * Checks that DateHelper writes each date pattern in the default locale's own calendar, digits and
 * month names, and that a screen of the app shows dates the same way. Each test changes the JVM
 * default locale. keepDefaults saves the locale and time zone before each test and fixes the zone
 * to UTC, and restoreDefaults puts both back afterwards. allPatterns formats one fixed instant
 * through every DateParts formatter, in the order the expected lists follow.
 */
package org.telegram.armin.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.LocaleController;
import org.telegram.norsalix.SimplePhotoViewerFragment;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
public class DateHelperTest {
    /** 2024-06-15 14:05 UTC: 26 Khordad 1403 in the Persian calendar. */
    private static final long WHEN = 1718460300000L;

    private Locale locale;
    private TimeZone timeZone;

    @Before
    public void keepDefaults() {
        locale = Locale.getDefault();
        timeZone = TimeZone.getDefault();
        // With the zone fixed to UTC, the US list reads 14:05 on any machine; otherwise the
        // expected times would depend on the host's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreDefaults() {
        Locale.setDefault(locale);
        TimeZone.setDefault(timeZone);
        // The formatters are rebuilt after the restore because the second test rebuilds them under
        // fa-IR, and formatters left over would carry the Persian calendar into later tests.
        LocaleController.getInstance().recreateFormatters();
    }

    private static List<String> allPatterns() {
        // This is called after each Locale.setDefault, so every list is built under the locale
        // that was just set.
        DateHelper.DateParts dp = DateHelper.getDateParts(new Date(WHEN));
        // The calendar takes the default zone, which is UTC here, so both time-of-day formatters
        // read 14:05 for this instant.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(WHEN);
        List<String> texts = new ArrayList<>();
        texts.add(dp.formatMonth());
        texts.add(dp.formatYear());
        texts.add(dp.formatYearMax());
        texts.add(dp.formatChatDate());
        texts.add(dp.formatChatFullDate());
        texts.add(dp.formatMonthYear());
        // The hour and minute come from the calendar that is passed in, not from the date parts;
        // the Tehran check below relies on this.
        texts.add(dp.formatDay24H(c));
        texts.add(dp.formatDay12H(c));
        return texts;
    }

    @Test
    public void eachPatternIsWrittenInTheLocalesOwnCalendar() {
        Locale.setDefault(Locale.US);
        assertEquals(Arrays.asList("15 Jun", "15.06.24", "15.06.2024", "June 15", "June 15, 2024", "June 2024", "14:05", "2:05 PM"),
                allPatterns());
        // A Persian calendar locale: Persian year, month names and digits.
        Locale.setDefault(Locale.forLanguageTag("fa-IR-u-ca-persian"));
        // The short year 03 is the last two digits of 1403, and the month number 03 is Khordad,
        // the third Persian month; all digits are Persian.
        assertEquals(Arrays.asList("۲۶ خرداد", "۲۶.۰۳.۰۳", "۲۶.۰۳.۱۴۰۳", "خرداد ۲۶", "خرداد ۲۶, ۱۴۰۳", "خرداد ۱۴۰۳", "۱۴:۰۵", "۲:۰۵ بعدازظهر"),
                allPatterns());
        // The time of day is read in the calendar's own time zone.
        Calendar tehran = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"));
        // The same instant read in this zone is three and a half hours later than UTC, so 14:05
        // becomes 17:35, still in Persian digits because the default locale is still fa-IR.
        tehran.setTimeInMillis(WHEN);
        assertEquals("۱۷:۳۵", DateHelper.getDateParts(new Date(WHEN)).formatDay24H(tehran));
        // A calendar the locale names is kept.
        Locale.setDefault(Locale.forLanguageTag("fa-IR-u-ca-gregory"));
        // Naming the Gregorian calendar in the tag keeps the year as 2024, but the digits are
        // still Persian.
        assertEquals("۱۵.۰۶.۲۰۲۴", DateHelper.getDateParts(new Date(WHEN)).formatYearMax());
        // ChatDateFormat writes another pattern as FastDateFormat does.
        assertEquals("2024-06-15", new ChatDateFormat("yyyy-MM-dd", TimeZone.getDefault(), Locale.getDefault()).format(WHEN));
    }

    @Test
    public void theDatesTheAppShowsGoThroughTheLocalesCalendarPersianForAPlainPersianLocale() {
        // This tag names no calendar; the label checked below shows that the Persian calendar is
        // chosen anyway.
        Locale.setDefault(Locale.forLanguageTag("fa-IR"));
        // The formatters must be rebuilt before the activity starts, so the screen formats with
        // the locale just set.
        LocaleController.getInstance().recreateFormatters();
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("imgUrl", "file:///nothing.png");
        args.putString("text", "A photo");
        args.putString("name", "Sara");
        // Only this time reaches the assertion; the other arguments just give the fragment
        // something to show.
        args.putLong("time", WHEN);
        activity.presentFragment(new SimplePhotoViewerFragment(args));
        // Idling the main looper runs the fragment's posted transition and layout before the view
        // tree is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        // The short Persian date and the 12-hour time are joined by "at"; on failure, the message
        // lists every text that was found.
        assertTrue(texts.toString(), texts.contains("۲۶.۰۳.۰۳ at ۲:۰۵ بعدازظهر"));
    }

    /**
     * Depth-first walk that adds each TextView's text, parents before children.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
