// Stand-in for the messenger core: its FastDateFormat, which hands on to commons-lang3's
// org.apache.commons.lang3.time.FastDateFormat (pattern, time zone and locale).
package org.telegram.messenger.time;

import java.util.Locale;
import java.util.TimeZone;

public class FastDateFormat extends org.apache.commons.lang3.time.FastDateFormat {

    protected FastDateFormat(String pattern, TimeZone timeZone, Locale locale) {
        super(pattern, timeZone, locale);
    }
}
