package io.norsalix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Turns an ad's wire values into what a view needs: colours, intents and the APK install screen.
 */
class AdViewUtil {
    private static final String TAG = "NORSALIX-AdViewUtil";

    /**
     * "AARRGGBB" or "RRGGBB", with or without a leading "#".
     */
    static int parseArgbColor(String color) {
        return Color.parseColor(color.startsWith("#") ? color : "#" + color);
    }

    /**
     * An "intent:" URI as Intent.toUri writes it; null when it does not parse.
     */
    static Intent parseIntentString(String intentUri) {
        try {
            return Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            NorsalixLog.e(TAG, "bad intent " + intentUri, e);
            return null;
        }
    }

    /**
     * Opens the package installer on the file. From Android 7 the file is handed over through the
     * FileProvider whose authority is the package name plus ".norsalix.fileprovider" (paths in
     * xml/provider_paths).
     */
    static void installApk(Context context, File apkFile) {
        if (apkFile == null) {
            return;
        }
        Uri uri = Build.VERSION.SDK_INT >= 24
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".norsalix.fileprovider", apkFile)
                : Uri.fromFile(apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
