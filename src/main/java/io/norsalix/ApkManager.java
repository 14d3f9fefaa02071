package io.norsalix;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Downloads the APKs that ads offer into getApksDir, one at a time on a thread of its own. A file
 * gets its final name (pkg + "_" + version) only once it is complete, so an existing file is ready
 * for install.
 */
class ApkManager {
    private static final String TAG = "NORSALIX-ApkManager";
    private static ApkManager instance;

    private static final ExecutorService DOWNLOADS = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "norsalix-apk");
            t.setDaemon(true);
            return t;
        }
    });

    private final Context appContext;
    private final Set<String> downloading = new HashSet<>();

    private ApkManager(Context appContext) {
        this.appContext = appContext;
    }

    static synchronized ApkManager getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new ApkManager(context.getApplicationContext());
        }
        return instance;
    }

    static File getApksDir(Context context) {
        File dir = new File(context.getFilesDir(), "norsalix_apks");
        dir.mkdirs();
        return dir;
    }

    private File apkFile(ApkDto apk) {
        return new File(getApksDir(appContext), apk.pkg + "_" + apk.version);
    }

    boolean isApkReadyForInstall(ApkDto apk) {
        return apkFile(apk).exists();
    }

    /**
     * False when that version of the package (or a newer one) is already installed, so the ad has
     * nothing to offer; otherwise true, starting the download unless the file is there or on its
     * way.
     */
    synchronized boolean downloadApk(final ApkDto apk) {
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(apk.pkg, 0);
            if (info.versionCode >= apk.version) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not installed
        }
        final File file = apkFile(apk);
        if (file.exists() || !downloading.add(file.getName())) {
            return true;
        }
        DOWNLOADS.execute(new Runnable() {
            @Override
            public void run() {
                File part = new File(file.getPath() + ".part");
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(apk.url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(part);
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                        in.close();
                        connection.disconnect();
                    }
                    part.renameTo(file);
                } catch (Exception e) {
                    NorsalixLog.e(TAG, "download " + apk.url, e);
                    part.delete();
                }
                synchronized (ApkManager.this) {
                    downloading.remove(file.getName());
                }
            }
        });
        return true;
    }
}
