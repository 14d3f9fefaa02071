/*
 * Checks MessageStatusView's views count, its date text and its gravity under a US and a Persian
 * default locale, with the time zone set to UTC. Each case sets the JVM defaults and then calls
 * recreateFormatters so that LocaleController formats with them. restoreDefaults puts back the
 * locale and zone captured when the test object was built.
 */
package org.telegram.hojjat.ui.Cells;

import static org.junit.Assert.assertEquals;

import android.view.Gravity;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.LocaleController;

/**
 * Plays a channel message's footer: views and date, in a left-to-right and a Persian locale.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageStatusViewTest {
    /**
     * Captured at construction, before the test changes the defaults.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone timeZone = TimeZone.getDefault();

    @After
    public void restoreDefaults() {
        Locale.setDefault(locale);
        TimeZone.setDefault(timeZone);
        // Without rebuilding, the formatters would keep the test's locale for later tests.
        LocaleController.getInstance().recreateFormatters();
    }

    private static MessageStatusView footer(long views, long date) {
        MessageStatusView view = new MessageStatusView(RuntimeEnvironment.getApplication());
        view.setData(views, date);
        return view;
    }

    @Test
    public void theFooterShowsTheViewsAndTheDateInTheLocalesForm() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.US);
        LocaleController.getInstance().recreateFormatters();
        // 2024-06-15 14:05 UTC, in seconds as messages carry it.
        MessageStatusView view = footer(1234, 1718460300L);
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, view.getGravity());
        // 1234 views are shortened to one decimal with a K suffix.
        assertEquals("1.2K", view.viewsCountView.getText().toString());
        assertEquals("15 Jun 14:05", view.dateView.getText().toString());
        // Zero views is still shown as 1.
        assertEquals("1", footer(0, 1718460300L).viewsCountView.getText().toString());

        Locale.setDefault(Locale.forLanguageTag("fa-IR-u-ca-persian"));
        LocaleController.getInstance().recreateFormatters();
        view = footer(1234, 1718460300L);
        // The Persian locale moves the footer to the left.
        assertEquals(Gravity.LEFT | Gravity.CENTER_VERTICAL, view.getGravity());
        assertEquals("خرداد ۲۶ ۲:۰۵ بعدازظهر", view.dateView.getText().toString());
    }
}
