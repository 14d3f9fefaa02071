package org.telegram.armin.messages;

import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;

import ir.teletalk.app.R;

import java.util.Date;
import java.util.Locale;

import org.telegram.messenger.LocaleController;

/**
 * Formats dates with the app's localized patterns (the formatter* and chat* string resources) in
 * the current locale's own calendar and month names, as android.icu gives them for the locale (a
 * calendar named in the locale, e.g. fa-IR-u-ca-gregory, is used). A Persian locale that names
 * none gets the Persian calendar, which android.icu doesn't give it by default.
 */
public class DateHelper {

    public static DateParts getDateParts(Date date) {
        ULocale locale = ULocale.forLocale(Locale.getDefault());
        if ("fa".equals(locale.getLanguage()) && locale.getKeywordValue("calendar") == null) {
            locale = locale.setKeywordValue("calendar", "persian");
        }
        return new DateParts(date, locale);
    }

    /**
     * One date, read in the locale's calendar. Each format method gives the text of the pattern of
     * the same name.
     */
    public static class DateParts {
        private final Date date;
        private final ULocale locale;

        DateParts(Date date, ULocale locale) {
            this.date = date;
            this.locale = locale;
        }

        public String formatMonth() {
            return format(LocaleController.getString("formatterMonth", R.string.formatterMonth), date, null);
        }

        public String formatYear() {
            return format(LocaleController.getString("formatterYear", R.string.formatterYear), date, null);
        }

        public String formatYearMax() {
            return format(LocaleController.getString("formatterYearMax", R.string.formatterYearMax), date, null);
        }

        public String formatChatDate() {
            return format(LocaleController.getString("chatDate", R.string.chatDate), date, null);
        }

        public String formatChatFullDate() {
            return format(LocaleController.getString("chatFullDate", R.string.chatFullDate), date, null);
        }

        public String formatMonthYear() {
            return format(LocaleController.getString("formatterMonthYear", R.string.formatterMonthYear), date, null);
        }

        /**
         * The time of day of the calendar, in its time zone.
         */
        public String formatDay24H(java.util.Calendar calendar) {
            return format(LocaleController.getString("formatterDay24H", R.string.formatterDay24H), calendar.getTime(), calendar.getTimeZone());
        }

        public String formatDay12H(java.util.Calendar calendar) {
            return format(LocaleController.getString("formatterDay12H", R.string.formatterDay12H), calendar.getTime(), calendar.getTimeZone());
        }

        private String format(String pattern, Date when, java.util.TimeZone timeZone) {
            Calendar calendar = Calendar.getInstance(locale);
            if (timeZone != null) {
                calendar.setTimeZone(TimeZone.getTimeZone(timeZone.getID()));
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
            format.setCalendar(calendar);
            return format.format(when);
        }
    }
}
