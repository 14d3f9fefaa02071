package org.telegram.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import standin.api.ApiServer;

/**
 * The start command (README), not part of the test run: starts the replacement API server and
 * the stand-ins seeded from a data file (-Drun.data, else run/example-data.json), starts the app
 * through its manifest's application and launcher activity, taps the rows named in -Drun.open
 * (labels separated by '>'), then prints the texts the screen shows and saves it as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    private static ApiServer apiServer;

    @BeforeClass
    public static void startServers() throws Exception {
        String path = System.getProperty("run.data", "");
        String json;
        if (path.isEmpty()) {
            try (InputStream in = AppRun.class.getResourceAsStream("/run/example-data.json")) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } else {
            json = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        }
        JsonObject data = JsonParser.parseString(json).getAsJsonObject();
        apiServer = new ApiServer();
        apiServer.seed(data.getAsJsonObject("api"));
        apiServer.start(0);
        System.setProperty("oddgram.api.url", apiServer.getUrl());
        seedMessenger(data.getAsJsonObject("messenger"));
    }

    private static void seedMessenger(JsonObject messenger) {
        Gson gson = new Gson();
        ConnectionsManager.Cloud cloud = ConnectionsManager.getInstance().cloud();
        TLRPC.User me = gson.fromJson(messenger.get("currentUser"), TLRPC.User.class);
        me.self = true;
        UserConfig.setCurrentUser(me);
        cloud.putUser(me);
        for (JsonElement user : messenger.getAsJsonArray("users")) {
            cloud.putUser(gson.fromJson(user, TLRPC.User.class));
        }
        for (JsonElement chat : messenger.getAsJsonArray("channels")) {
            cloud.putChat(gson.fromJson(chat, TLRPC.TL_channel.class));
        }
        for (JsonElement message : messenger.getAsJsonArray("messages")) {
            cloud.putMessage(gson.fromJson(message, TLRPC.Message.class));
        }
    }

    @AfterClass
    public static void stopServers() {
        apiServer.stop();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        settle();
        for (String label : System.getProperty("run.open", "").split(">")) {
            if (label.trim().isEmpty()) {
                continue;
            }
            View view = find(activity.getWindow().getDecorView(), label.trim());
            if (view == null) {
                throw new AssertionError("nothing on the screen reads \"" + label.trim() + "\"");
            }
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
            settle();
        }
        View shown = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            shown = dialog.getWindow().getDecorView();
        }
        System.out.println("=== " + activity.getClass().getSimpleName() + " shows:");
        print(shown);
        Bitmap bitmap = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        shown.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/run.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== saved target/run.png");
    }

    /** Lets the main looper run while the servers answer. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
