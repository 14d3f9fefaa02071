/*
 * Date formatter that replaces some of the app's localized patterns with custom output from
 * DateHelper. All three format overloads turn their input into a Date and end up in format(Date).
 * That method compares its own pattern with eight localized pattern strings and uses the DateParts
 * method for the first one that matches. Any other pattern falls back to the normal FastDateFormat
 * output.
 */
package org.telegram.armin.messages;

import ir.teletalk.app.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.time.FastDateFormat;

public class ChatDateFormat extends FastDateFormat {

    public ChatDateFormat(String pattern, TimeZone timeZone, Locale locale) {
        super(pattern, timeZone, locale);
    }

    @Override
    public String format(long millis) {
        return format(new Date(millis));
    }

    @Override
    public String format(Date date) {
        // The Calendar is created with the device's default time zone and locale, not the ones
        // passed to the constructor, and only the two time-of-day formats use it.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date.getTime());
        DateHelper.DateParts dp = DateHelper.getDateParts(date);

        String result;
        // If two localized patterns were the same string, the first branch listed here would win.
        if (LocaleController.getString("formatterMonth", R.string.formatterMonth).equals(getPattern()))
            result = dp.formatMonth();
        else if (LocaleController.getString("formatterYear", R.string.formatterYear).equals(getPattern()))
            result = dp.formatYear();
        else if (LocaleController.getString("formatterYearMax", R.string.formatterYearMax).equals(getPattern()))
            result = dp.formatYearMax();
        else if (LocaleController.getString("chatDate", R.string.chatDate).equals(getPattern()))
            result = dp.formatChatDate();
        else if (LocaleController.getString("chatFullDate", R.string.chatFullDate).equals(getPattern()))
            result = dp.formatChatFullDate();
        else if (LocaleController.getString("formatterMonthYear", R.string.formatterMonthYear).equals(getPattern()))
            result = dp.formatMonthYear();
        else if (LocaleController.getString("formatterDay24H", R.string.formatterDay24H).equals(getPattern()))
            result = dp.formatDay24H(c);
        else if (LocaleController.getString("formatterDay12H", R.string.formatterDay12H).equals(getPattern()))
            result = dp.formatDay12H(c);
        else
            result = super.format(date);

        return result;
    }

    @Override
    public String format(Calendar calendar) {
        return format(new Date(calendar.getTimeInMillis()));
    }
}
