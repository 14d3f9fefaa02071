/*
 * Checks two shared widgets against the app's settings. LightTextPaint reads the font stored under
 * TeleTalkFont and scales the requested size by that font's factor, so the test saves and restores
 * the stored font around its changes. showNiceToast builds a toast whose duration follows the
 * caller and whose text size, colours and background are fixed.
 */
package org.telegram.hojjat.ui.Widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.telegram.hojjat.OddgramPrefs;
import org.telegram.messenger.AndroidUtilities;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void lightTextFollowsTheChosenFontAndItsSizeTune() {
        Application app = RuntimeEnvironment.getApplication();
        OddgramPrefs prefs = OddgramPrefs.getInstance(app);
        String font = prefs.getString("TeleTalkFont", null);
        try {
            // The default font (IRAN Sans) is drawn at 14/16 of the asked size.
            prefs.edit().remove("TeleTalkFont").commit();
            LightTextPaint paint = new LightTextPaint();
            paint.setTextSize(32);
            // 32 × 14 / 16 = 28.
            assertEquals(28f, paint.getTextSize(), 0.01f);
            assertSame(AndroidUtilities.getTypeface("fonts/IRAN-Sans-Light.ttf"), paint.getTypeface());

            prefs.edit().putString("TeleTalkFont", "YEKAN").commit();
            // The int constructor follows the same font setting; with YEKAN the size passes
            // through unchanged.
            paint = new LightTextPaint(0);
            paint.setTextSize(32);
            assertEquals(32f, paint.getTextSize(), 0.01f);
            assertSame(AndroidUtilities.getTypeface("fonts/yekan.ttf"), paint.getTypeface());
        } finally {
            // Puts back whatever was stored before, including null.
            prefs.edit().putString("TeleTalkFont", font).commit();
        }
    }

    @Test
    public void theAppsToastShowsItsTextAtAFixedSize() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidUtilities.showNiceToast(app, "Requests unblocked", Toast.LENGTH_LONG);
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        TextView view = (TextView) toast.getView();
        assertEquals("Requests unblocked", view.getText().toString());
        // The expected size is 15 sp converted with the display metrics, whatever text was passed.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, app.getResources().getDisplayMetrics()), view.getTextSize(), 0.01f);
        assertEquals(0xffffffff, view.getCurrentTextColor());
        // The toast shows white text on a GradientDrawable filled with 0xff333333.
        assertEquals(0xff333333, ((GradientDrawable) view.getBackground()).getColor().getDefaultColor());
    }
}
