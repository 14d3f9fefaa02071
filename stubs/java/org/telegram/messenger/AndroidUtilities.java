// Stand-in for the messenger core: AndroidUtilities, the screen metrics, UI-thread, toast,
// typeface and small helper calls the app's files make.
package org.telegram.messenger;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.telegram.hojjat.OddgramPrefs;
import org.telegram.hojjat.ui.Widgets.ToastHelper;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

public class AndroidUtilities {

    private static final String TAG = "AndroidUtilities";

    public static float density = 1;
    public static Point displaySize = new Point();
    /**
     * Start inset (dp) of the text in a chat-list row.
     */
    public static int leftBaseline = 72;

    /**
     * The font key TeleTalkFont holds (FontActivity stores it) and the asset it names.
     */
    private static final Map<String, String> FONT_ASSETS = new HashMap<>();
    private static final String DEFAULT_FONT = "IRAN_SANS1";
    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

    static {
        FONT_ASSETS.put("IRAN_SANS1", "fonts/IRAN-Sans-Light.ttf");
        FONT_ASSETS.put("IRAN_SANS2", "fonts/IRAN-Sans.ttf");
        FONT_ASSETS.put("IRAN_SANS3", "fonts/IRAN-Sans-Bold.ttf");
        FONT_ASSETS.put("TELEGRAM", "fonts/rmedium.ttf");
        FONT_ASSETS.put("DASTNEVIS", "fonts/Dastnevis.ttf");
        FONT_ASSETS.put("YEKAN", "fonts/yekan.ttf");
        FONT_ASSETS.put("AFSANEH", "fonts/Afsaneh.ttf");
        FONT_ASSETS.put("HOMA", "fonts/homa.ttf");
        FONT_ASSETS.put("MORVARID", "fonts/Morvarid.ttf");
        checkDisplaySize();
    }

    private static Resources resources() {
        Context context = ApplicationLoader.applicationContext;
        return context != null ? context.getResources() : Resources.getSystem();
    }

    /**
     * Reads density and display size from the current resources.
     */
    private static void checkDisplaySize() {
        DisplayMetrics metrics = resources().getDisplayMetrics();
        density = metrics.density;
        displaySize.set(metrics.widthPixels, metrics.heightPixels);
    }

    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        return (int) Math.ceil(density * value);
    }

    public static void runOnUIThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Runs the task once, on the first pre-draw of the view (after it has been measured).
     */
    public static void runOnceWhenViewWasDrawn(final View view, final Runnable runnable) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                runnable.run();
                return true;
            }
        });
    }

    /**
     * Runs the task once, when FileLoader reports the file of that name loaded.
     */
    public static void runTaskWhenFileLoaded(final Runnable task, final String fileName) {
        NotificationCenter.getInstance().addObserver(new NotificationCenter.NotificationCenterDelegate() {
            private boolean done;

            @Override
            public void didReceivedNotification(int id, Object... args) {
                if (done || id != NotificationCenter.FileDidLoaded || args.length == 0 || !TextUtils.equals(fileName, (String) args[0])) {
                    return;
                }
                done = true;
                NotificationCenter.getInstance().removeObserver(this, NotificationCenter.FileDidLoaded);
                task.run();
            }
        }, NotificationCenter.FileDidLoaded);
    }

    public static void showNiceToast(Context context, CharSequence text, int duration) {
        ToastHelper.makeToast(context, text, duration).show();
    }

    /**
     * Loads an asset font by its path ("fonts/rmedium.ttf"), or, for the names LIGHT, REGULAR and
     * BOLD, the font that the TeleTalkFont preference names (BOLD in its bold style). Fonts are
     * cached by path; a font that cannot be loaded gives the default typeface.
     */
    public static Typeface getTypeface(String assetPath) {
        if ("LIGHT".equals(assetPath) || "REGULAR".equals(assetPath) || "BOLD".equals(assetPath)) {
            Typeface base = loadAssetTypeface(FONT_ASSETS.get(getFontKey()));
            return "BOLD".equals(assetPath) && !base.isBold() ? Typeface.create(base, Typeface.BOLD) : base;
        }
        return loadAssetTypeface(assetPath);
    }

    private static String getFontKey() {
        Context context = ApplicationLoader.applicationContext;
        String key = context == null ? DEFAULT_FONT : OddgramPrefs.getInstance(context).getString("TeleTalkFont", DEFAULT_FONT);
        return FONT_ASSETS.containsKey(key) ? key : DEFAULT_FONT;
    }

    private static Typeface loadAssetTypeface(String assetPath) {
        synchronized (typefaceCache) {
            Typeface typeface = typefaceCache.get(assetPath);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(ApplicationLoader.applicationContext.getAssets(), assetPath);
                    typefaceCache.put(assetPath, typeface);
                } catch (Exception e) {
                    Log.e(TAG, "could not load font " + assetPath, e);
                    return Typeface.DEFAULT;
                }
            }
            return typeface;
        }
    }

    /**
     * Scale for the app's fixed text sizes under the chosen font: FontActivity gives the IRAN Sans
     * fonts a text size of 14 against 16 for the others, and the same ratio applies here.
     */
    public static float getTextSizeTuneFactor() {
        return getFontKey().startsWith("IRAN_SANS") ? 14f / 16f : 1f;
    }

    public static int getDimenPx(Context context, int dimenRes) {
        return context.getResources().getDimensionPixelSize(dimenRes);
    }

    public static int getDimenDp(Context context, int dimenRes) {
        return Math.round(context.getResources().getDimension(dimenRes) / context.getResources().getDisplayMetrics().density);
    }

    public static float getDimenSp(Context context, int dimenRes) {
        return context.getResources().getDimension(dimenRes) / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isTablet() {
        Configuration configuration = resources().getConfiguration();
        return configuration.smallestScreenWidthDp >= 600;
    }

    /**
     * A broadcast channel (not a supergroup) with a public username.
     */
    public static boolean isPublicChannel(TLRPC.Chat chat) {
        return chat != null && ChatObject.isChannel(chat) && !chat.megagroup && !TextUtils.isEmpty(chat.username);
    }

    /**
     * The public username of the app's own channel.
     */
    public static final String TELETALK_CHANNEL_USERNAME = "teletalk";

    /**
     * Whether the signed-in user is a member of the app's channel: the channel is in the cloud
     * and the user has not left it (a chat's left flag is the current user's own state).
     */
    public static boolean isTeletalkChannelMember() {
        if (UserConfig.getCurrentUser() == null) {
            return false;
        }
        TLRPC.Chat channel = ConnectionsManager.getInstance().cloud().findChat(TELETALK_CHANNEL_USERNAME);
        return ChatObject.isChannel(channel) && !channel.left;
    }
}
