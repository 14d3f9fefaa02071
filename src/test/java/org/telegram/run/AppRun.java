/*
 * Drives the whole app under Robolectric from one JSON document. startServers parses it, finds the
 * current user's entry among the API users by phone, seeds and starts the API server, fills the
 * messenger's cloud, and starts the ad server. run then grants location, builds the manifest's
 * launcher activity, and taps each run.open label in turn, scrolling to find it and switching to
 * any activity the tap starts. It can also publish pushes, and it reports what is left on screen.
 * The static fields carry state from the class-level setup into run and stopServers, so
 * startServers must run first.
 */
package org.telegram.run;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.hojjat.UserDataHelper;
import org.telegram.hojjat.network.ApiTestBase;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import standin.ads.AdServer;
import standin.api.ApiServer;
import standin.push.PushServer;

/**
 * The start command (README), not part of the test run: starts the replacement API server and
 * the stand-ins seeded from a data file (-Drun.data, else run/example-data.json), starts the app
 * through its manifest's application and launcher activity, taps the rows named in -Drun.open
 * (labels separated by '>'), then prints the texts the screen shows and saves it as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    /**
     * Static so that stopServers, which JUnit runs once after the test, can stop the server that
     * startServers created.
     */
    private static ApiServer apiServer;
    /**
     * Serves the document's "ads" object, or an empty ad list when there is none. Its URL reaches
     * the app's ad code through a system property.
     */
    private static AdServer adServer;
    // the current user as the server's data gives it: the device's GPS fix is where it is, if anywhere
    private static JsonObject me;

    /**
     * Runs once before run, so both servers and the seeded messenger data exist before any
     * activity is built.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        // An empty property means no path was given, and the copy on the test classpath is read
        // instead. Both branches decode the bytes as UTF-8.
        String path = System.getProperty("run.data", "");
        String json;
        if (path.isEmpty()) {
            try (InputStream in = AppRun.class.getResourceAsStream("/run/example-data.json")) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } else {
            json = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        }
        // The document must be an object holding "api" with a "users" array, and "messenger" with
        // "currentUser", "users", "channels" and "messages". A missing key ends in an exception
        // here or in seedMessenger.
        JsonObject data = JsonParser.parseString(json).getAsJsonObject();
        for (JsonElement user : data.getAsJsonObject("api").getAsJsonArray("users")) {
            // Compares the phone values with JsonElement.equals, so the string "5" does not match
            // the number 5. When several users share the phone, the last one wins. When none
            // matches, me stays null and giveLocation sets no fix.
            if (user.getAsJsonObject().get("phone").equals(data.getAsJsonObject("messenger").getAsJsonObject("currentUser").get("phone"))) {
                me = user.getAsJsonObject();
            }
        }
        // Seeded before it starts, and its URL goes to ApiTestBase.pointAt before any activity
        // exists. This way the app's first calls reach a server that already holds the data.
        apiServer = new ApiServer();
        apiServer.seed(data.getAsJsonObject("api"));
        apiServer.start(0);
        ApiTestBase.pointAt(apiServer.getUrl());
        seedMessenger(data.getAsJsonObject("messenger"));
        // A document without "ads" still hands the ad server a valid document, with an empty list.
        adServer = new AdServer(data.has("ads") ? data.get("ads").toString() : "{\"ads\":[]}");
        adServer.start(0);
        System.setProperty("norsalix.ad.url", adServer.getUrl());
    }

    /**
     * Decodes each JSON entry into its TLRPC class by field name. The current user goes in first:
     * it is marked self, set in UserConfig and put in the cloud. The other users, the channels and
     * the messages follow.
     */
    private static void seedMessenger(JsonObject messenger) {
        // a document attribute names its kind in "_", e.g. {"_": "TL_documentAttributeAudio", "title": ...}
        Gson gson = new GsonBuilder().registerTypeAdapter(TLRPC.DocumentAttribute.class, new JsonDeserializer<TLRPC.DocumentAttribute>() {
            @Override
            public TLRPC.DocumentAttribute deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
                try {
                    // Resolves the "_" name as a nested class of TLRPC, so
                    // "TL_documentAttributeAudio" loads TLRPC$TL_documentAttributeAudio. The
                    // object is then decoded as that concrete class. registerTypeAdapter matches
                    // only DocumentAttribute itself, so the subclass does not come back into this
                    // adapter. An unknown name becomes a JsonParseException.
                    return context.deserialize(json, Class.forName(TLRPC.class.getName() + "$" + json.getAsJsonObject().get("_").getAsString()));
                } catch (ClassNotFoundException e) {
                    throw new JsonParseException(e);
                }
            }
        }).create();
        ConnectionsManager.Cloud cloud = ConnectionsManager.getInstance().cloud();
        TLRPC.User me = gson.fromJson(messenger.get("currentUser"), TLRPC.User.class);
        // Set after decoding, so the data need not carry it. The same object goes to UserConfig
        // and to the cloud.
        me.self = true;
        UserConfig.setCurrentUser(me);
        cloud.putUser(me);
        for (JsonElement user : messenger.getAsJsonArray("users")) {
            cloud.putUser(gson.fromJson(user, TLRPC.User.class));
        }
        for (JsonElement chat : messenger.getAsJsonArray("channels")) {
            // Every channel decodes as TL_channel, whatever "_" it carries, since only document
            // attributes are dispatched on "_".
            cloud.putChat(gson.fromJson(chat, TLRPC.TL_channel.class));
        }
        for (JsonElement message : messenger.getAsJsonArray("messages")) {
            cloud.putMessage(gson.fromJson(message, TLRPC.Message.class));
        }
    }

    @AfterClass
    public static void stopServers() {
        apiServer.stop();
        adServer.stop();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        giveLocation(app);
        // getLaunchIntentForPackage resolves the manifest's launcher activity. Its class is loaded
        // by name and taken through create, start and resume by setup.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        settle();
        // the messenger reports its current user once its data loads (the app syncs it and keeps
        // the server's user id, which the app's signed-in calls send)
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateInterfaces, MessagesController.UPDATE_MASK_AVATAR);
        settle();
        // Splitting an empty property gives one empty string, which the blank check skips, so no
        // run.open means no taps. For example, "Settings > Back > Privacy" gives "Settings ", "
        // Back " and " Privacy", and each is trimmed before use.
        for (String label : System.getProperty("run.open", "").split(">")) {
            if (label.trim().isEmpty()) {
                continue;
            }
            if (label.trim().equals("Back")) {
                // the device's back button
                activity.onBackPressed();
                settle();
                continue;
            }
            View view = find(shownRoot(activity), label.trim());
            // Tries at most 30 scrolls, each moving the first scrollable view down by half its
            // height. It settles and searches again after each one, and stops once the label
            // appears or nothing can scroll further.
            for (int i = 0; view == null && i < 30 && scrollDown(shownRoot(activity)); i++) {
                settle();
                view = find(shownRoot(activity), label.trim());
            }
            if (view == null) {
                throw new AssertionError("nothing on the screen reads \"" + label.trim() + "\"");
            }
            if (view.getParent() instanceof AdapterView) {
                // an item of a dialog's list
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                // performItemClick goes through the list's item-click listener, which a
                // performClick on the row view itself would not reach.
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else {
                // Climbs from the matched text to the nearest clickable ancestor, since a label is
                // usually a TextView inside a clickable row. If nothing on the way is clickable,
                // the top view reached is clicked.
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
            }
            settle();
            // the run follows an activity the tap started (the app's restart, a forwarded link)
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                System.out.println("=== the tap started " + started.toUri(0));
            }
            // An intent without a component, such as a bare view intent, is only printed, and the
            // run stays on the current activity.
            if (started != null && started.getComponent() != null) {
                activity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                settle();
            }
        }
        if (!System.getProperty("run.push", "").isEmpty()) {
            publishPushes(app, System.getProperty("run.push"));
        }
        // Read after any pushes, so the printed texts and the PNG show the screen as the pushes
        // left it.
        View shown = shownRoot(activity);
        System.out.println("=== " + activity.getClass().getSimpleName() + " shows:");
        print(shown);
        // The bitmap takes the root's laid-out size. Drawing real pixels into it relies on the
        // class's native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        shown.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist there.
        try (FileOutputStream out = new FileOutputStream("target/run.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== saved target/run.png");
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast.getView() != null) {
            System.out.println("=== the last toast shows:");
            print(toast.getView());
        }
        for (TLRPC.Message sent : SendMessagesHelper.getInstance().getSentMessages()) {
            // A nonzero to_id.user_id marks a message to a user. Otherwise the chat id is printed.
            System.out.println("=== sent to " + (sent.to_id.user_id != 0 ? "user " + sent.to_id.user_id : "chat " + sent.to_id.chat_id) + ": " + sent.message);
        }
    }

    /**
     * -Drun.push: a push ({"t": type, "d": data}) or a JSON array of them, inline or in a file.
     * The messenger reports the current user (updateInterfaces, as when its data loads), which the
     * app syncs to the server and connects to push with; each push is then published to the user's
     * channel, and what the app posted and the notifications it shows are printed.
     */
    private static void publishPushes(Application app, String value) throws Exception {
        // A value whose trimmed text starts with '[' or '{' is taken as inline JSON, with (?s)
        // letting .* span newlines. Anything else is read as a file path. For example, {"t": ...}
        // is inline, while pushes.json is read from disk.
        String json = value.trim().matches("(?s)[\\[{].*") ? value : new String(Files.readAllBytes(Paths.get(value)), StandardCharsets.UTF_8);
        JsonElement parsed = JsonParser.parseString(json);
        JsonArray pushes = new JsonArray();
        // A single object is wrapped so that both forms go through the same publish loop.
        if (parsed.isJsonArray()) {
            pushes.addAll(parsed.getAsJsonArray());
        } else {
            pushes.add(parsed);
        }
        NotificationCenter center = NotificationCenter.getInstance();
        String[] names = {"gapRequestReceived", "gapRequestUpdated", "appFeaturesChanged"};
        // Parallel to names: index i pairs each printed name with its notification id, so both
        // arrays must keep the same order and length. Each observer prints only the first
        // argument.
        int[] ids = {NotificationCenter.gapRequestReceived, NotificationCenter.gapRequestUpdated, NotificationCenter.appFeaturesChanged};
        for (int i = 0; i < ids.length; i++) {
            final String name = names[i];
            center.addObserver((id, args) -> System.out.println("=== posted " + name + ": " + args[0]), ids[i]);
        }
        center.postNotificationName(NotificationCenter.updateInterfaces, MessagesController.UPDATE_MASK_AVATAR);
        PushServer push = PushServer.getInstance();
        Long userId = null;
        // Polls for at most ten settle rounds, each about two seconds of looper time and wall
        // time, so twenty seconds at most. It stops once UserDataHelper has an id and the push
        // server reports that id's channel connected. The id is read again each round because it
        // appears only after the sync.
        for (int i = 0; i < 10 && (userId == null || !push.isConnected("" + userId)); i++) {
            settle();
            userId = UserDataHelper.getInstance(app).getUserId();
        }
        if (userId == null || !push.isConnected("" + userId)) {
            throw new AssertionError("the app did not connect to push (user id " + userId + ")");
        }
        System.out.println("=== push channel " + userId + " connected");
        for (JsonElement p : pushes) {
            System.out.println("=== published " + p);
            // The channel is named by the user id in decimal, the same string that isConnected was
            // checked with.
            push.publish("" + userId, p.toString());
        }
        settle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : manager.getActiveNotifications()) {
            Notification shown = n.getNotification();
            // The content intent's saved intent is what a tap on the notification would send. Its
            // data URI is printed when it is present.
            Intent tap = shown.contentIntent != null ? shadowOf(shown.contentIntent).getSavedIntent() : null;
            System.out.println("=== notification " + n.getId() + ": " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + shown.extras.getCharSequence(Notification.EXTRA_TEXT) + (tap != null ? " -> " + tap.getDataString() : ""));
        }
    }

    /** The latest dialog while it shows, else the activity's window. */
    private static View shownRoot(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so isShowing decides whether to fall back to
        // the activity's window.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** Scrolls the first list that can go further down by half its height; false when none can. */
    private static boolean scrollDown(View view) {
        // Hidden subtrees are skipped. The search is depth-first, so a scrollable outer view is
        // moved before any view inside it is tried.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view.canScrollVertically(1)) {
            view.scrollBy(0, view.getHeight() / 2);
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (scrollDown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The device grants the location permission and has a GPS fix where the current user is, none
     * when the data gives the user no place.
     */
    private static void giveLocation(Application app) {
        // The permission and the enabled GPS provider are set even when no fix follows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A user with "latitude" must also carry "longitude".
        if (me == null || !me.has("latitude")) {
            return;
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(me.get("latitude").getAsDouble());
        fix.setLongitude(me.get("longitude").getAsDouble());
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
    }

    /** Lets the main looper run, its clock moving as it waits, while the servers answer. */
    static void settle() throws InterruptedException {
        // 40 rounds of 50 ms move the looper's clock 2 seconds in all and sleep about as long.
        // Delayed main-thread posts up to that age run, and replies arriving off the main looper
        // get real time to come in.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The shown TextView under view that reads text, or view that text describes, or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // && binds tighter than ||, so a view matches if it is a TextView with this text, or if it
        // is any view with this content description. contentEquals compares characters whatever
        // CharSequence holds them. The search is depth-first, so the first match in child order
        // wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) || text.equals(view.getContentDescription())) {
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

    /**
     * Prints visible text depth-first, one line per view, indented two spaces. A view without text
     * but with a content description prints that description in brackets. A hidden view hides its
     * whole subtree.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
