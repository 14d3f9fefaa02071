// Stand-in for the messenger core: Emoji. The messenger draws emoji from its own images; here the
// system font draws them, so the text is given back as it is.
package org.telegram.messenger;

import android.graphics.Paint;

public class Emoji {

    public static CharSequence replaceEmoji(CharSequence text, Paint.FontMetricsInt fontMetrics, int size, boolean createNew) {
        return text;
    }
}
