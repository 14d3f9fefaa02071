/*
 * Before each test, starts a local API server on a free port and points the API URL system
 * properties at it. It also nulls the static singleton fields of the app's helper classes so they
 * are made again for this test's Robolectric application, and clears the current user. Tests sign
 * in by seeding the server and the prefs, call ApiHelper through api(), and watch outcomes with
 * Events (a NotificationCenter observer) or Answer (a Retrofit callback). Both wait with waitFor,
 * which idles the main looper between checks. Other helpers build channel and content DTOs, write
 * real PNG files where the messenger looks for attachments, find shown pictures in view trees, and
 * read SQL rows as comma-joined strings.
 */
package org.telegram.hojjat.network;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.SQLite.SQLiteCursor;
import org.telegram.SQLite.SQLiteException;
import org.telegram.armin.ui.Modules.Bookmarks.BookmarkDatabase;
import org.telegram.hojjat.BefrestManager;
import org.telegram.hojjat.InviteHelper;
import org.telegram.hojjat.MessageMediaType;
import org.telegram.hojjat.OddgramPrefs;
import org.telegram.hojjat.UserDataHelper;
import org.telegram.hojjat.DTOS.AckDTO;
import org.telegram.hojjat.DTOS.BaseContentDTO;
import org.telegram.hojjat.DTOS.ChannelDTO;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import standin.api.ApiServer;

/**
 * Each test runs against a fresh replacement API server on a free local port, with the app's
 * singletons made again for the test's application (the class loader keeps statics between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiTestBase {
    protected static final String PHONE = "989120000001";
    protected static final int TELEGRAM_ID = 1001;

    protected ApiServer server;
    protected Application app;

    /**
     * All three URLs are always set and cleared together: the API, the trends and the trend files.
     */
    private static final String[] URL_PROPERTIES = {OddgramService.ServiceFactory.API_URL_PROPERTY,
            OddgramService.ServiceFactory.TRENDS_URL_PROPERTY, OddgramService.ServiceFactory.TRENDFILES_URL_PROPERTY};

    /** What the application's start sends before a test's server is up goes nowhere. */
    @BeforeClass
    public static void pointAtClosedPort() {
        // Port 1 on localhost, where no server listens.
        pointAt("http://localhost:1/");
    }

    @AfterClass
    public static void clearUrl() {
        // Clears the properties once the class is done, so later test classes start with them
        // unset.
        for (String property : URL_PROPERTIES) {
            System.clearProperty(property);
        }
    }

    /** The API and the hosts of its pictures. */
    public static void pointAt(String url) {
        for (String property : URL_PROPERTIES) {
            System.setProperty(property, url);
        }
    }

    @Before
    public void startServer() throws Exception {
        server = new ApiServer();
        // Port 0 lets the server pick a free port, and getUrl then gives a base URL with that
        // port.
        server.start(0);
        pointAt(server.getUrl());
        app = RuntimeEnvironment.getApplication();
        ApplicationLoader.applicationContext = app;
        // Only static fields whose type is the class itself are nulled, so each getInstance builds
        // a new instance bound to this test's app and server. Other static fields keep their
        // values.
        for (Class<?> c : new Class<?>[]{NotificationCenter.class, ApiHelper.class, UserDataHelper.class, OddgramPrefs.class,
                InviteHelper.class, BefrestManager.class, BookmarkDatabase.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // No current user until a test sets one.
        UserConfig.setCurrentUser(null);
        // As at the application's start: it observes the current user's avatar updates.
        UserDataHelper.getInstance(app);
    }

    @After
    public void stopServer() {
        server.stop();
        // Work still running after the test then targets the closed port instead of the stopped
        // server's.
        pointAtClosedPort();
    }

    protected ApiHelper api() {
        return ApiHelper.getInstance(app);
    }

    protected OddgramPrefs prefs() {
        return OddgramPrefs.getInstance(app);
    }

    protected static TLRPC.User setCurrentUser(String phone) {
        // A self user with TELEGRAM_ID and the given phone becomes UserConfig's current user.
        TLRPC.User user = new TLRPC.User();
        user.id = TELEGRAM_ID;
        user.first_name = "Sara";
        user.username = "sara";
        user.phone = phone;
        user.self = true;
        UserConfig.setCurrentUser(user);
        return user;
    }

    /** The current user is signed in, and stored and known on the server as serverId. */
    protected TLRPC.User signIn(long serverId) {
        server.seed("{users: [{id: " + serverId + ", telegramId: '" + TELEGRAM_ID + "', phone: '" + PHONE + "'}]}");
        // commit writes at once, so the helper sees the server id on its next read.
        prefs().edit().putLong("USER_DATA_USER_ID", serverId).commit();
        return setCurrentUser(PHONE);
    }

    /** Records the notifications of the given ids, from any thread. */
    protected static class Events implements NotificationCenter.NotificationCenterDelegate {
        /**
         * Copy-on-write because notifications may be recorded on other threads while the test
         * reads the list.
         */
        public final List<Object[]> got = new CopyOnWriteArrayList<>();

        public Events(int... ids) {
            for (int id : ids) {
                NotificationCenter.getInstance().addObserver(this, id);
            }
        }

        @Override
        public void didReceivedNotification(int id, Object... args) {
            // Each entry is a pair: the id (boxed) and the args array.
            got.add(new Object[]{id, args});
        }

        public List<Object[]> all(int id) {
            List<Object[]> result = new ArrayList<>();
            for (Object[] e : got) {
                if ((Integer) e[0] == id) {
                    result.add((Object[]) e[1]);
                }
            }
            return result;
        }

        /** The args of the first notification of that id, waiting for it. */
        public Object[] await(final int id) {
            // Returns the first args recorded for that id, so a second await of the same id gets
            // the same args unless got is cleared.
            waitFor(() -> !all(id).isEmpty());
            return all(id).get(0);
        }
    }

    /** Runs the main looper (where posted work lands) until the condition holds, at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 s. Each round idles the main looper, tests the condition, and only
        // then checks the deadline, so a condition that holds on the last round still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    /** Gives calls whose outcome posts nothing time to arrive. */
    public static void settle() {
        // 25 rounds of idle plus 20 ms, about half a second in all.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so the helper can be used inside BooleanSupplier lambdas.
            throw new RuntimeException(e);
        }
    }

    protected static ChannelDTO channel(String name, String telegramId) {
        // Gson's fromJson reads leniently, so the unquoted names and single quotes parse. For
        // example, channel("news", "5005") has the title "T news" and 10 hits.
        return new Gson().fromJson("{name: '" + name + "', telegramId: '" + telegramId + "', title: 'T " + name + "', hits: 10}",
                ChannelDTO.class);
    }

    protected static BaseContentDTO content(String channel, long id, String type, long hits) {
        // Every content built here has a channel with telegramId "500" and the body "body "
        // followed by its id, for example "body 13".
        BaseContentDTO c = new BaseContentDTO(channel(channel, "500"), id, type, "body " + id, 1000L, null);
        c.setHits(hits);
        return c;
    }

    /** Keeps the answer a call's callback gets. */
    protected static class Answer<T> implements Callback<AckDTO<T>> {
        /**
         * Holds the response body on success or the Throwable on failure. It is atomic because the
         * callback may run on another thread.
         */
        private final AtomicReference<Object> outcome = new AtomicReference<>();

        @Override
        public void onResponse(Call<AckDTO<T>> call, Response<AckDTO<T>> response) {
            // A response with no body leaves the outcome null, and await then times out.
            outcome.set(response.body());
        }

        @Override
        public void onFailure(Call<AckDTO<T>> call, Throwable t) {
            outcome.set(t);
        }

        /** The entity, waiting for it. */
        @SuppressWarnings("unchecked")
        public T await() {
            waitFor(() -> outcome.get() != null);
            // A failed call leaves a Throwable here, and its text becomes the assertion message.
            assertTrue("" + outcome.get(), outcome.get() instanceof AckDTO);
            return ((AckDTO<T>) outcome.get()).getEntity();
        }
    }

    /** One page of hots, as the trends feed asks for it (forced refresh, so nothing is held back). */
    protected List<BaseContentDTO> hots(MessageMediaType type, long offset, long pageSize) {
        Answer<List<BaseContentDTO>> page = new Answer<>();
        api().fetchHots(null, type, true, offset, pageSize, page);
        return page.await();
    }

    protected static List<Long> ids(List<BaseContentDTO> contents) {
        List<Long> ids = new ArrayList<>();
        for (BaseContentDTO c : contents) {
            ids.add(c.getContentId());
        }
        return ids;
    }

    /** A small real image written where the messenger keeps that file. */
    protected static byte[] writeImage(File file, int width, int height) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An all-black RGB PNG of the given size. The same bytes are returned so tests can compare
        // them with what the server stored.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", bytes);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes.toByteArray());
        out.close();
        return bytes.toByteArray();
    }

    /** A picture of one colour as Base64 PNG, as the server's "files" seed takes it. */
    protected static String picture(int rgb) throws IOException {
        // A 1 × 1 image set to the given colour.
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** Waits until an image view under view shows that colour (moving the clock on: Picasso delivers late). */
    protected static void waitForPicture(View view, int rgb) {
        waitFor(() -> {
            // Each round also moves the looper clock 100 ms, so delayed posts are delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getPixel gives ARGB and the PNG is opaque, so the alpha is added: rgb 0x00ff00 is
            // compared as 0xff00ff00.
            return showsPicture(view, 0xff000000 | rgb);
        });
    }

    private static boolean showsPicture(View view, int argb) {
        // An ImageView with a bitmap is judged by its centre pixel. Any other view has its
        // children searched depth-first, and the search stops at the first match.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == argb;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsPicture(((ViewGroup) view).getChildAt(i), argb)) {
                return true;
            }
        }
        return false;
    }

    protected static TLRPC.FileLocation location(long volume, int local) {
        TLRPC.FileLocation location = new TLRPC.FileLocation();
        location.volume_id = volume;
        location.local_id = local;
        return location;
    }

    /** Each row of the query as its first columns joined by commas. */
    public static List<String> rows(String sql, int columns) {
        try {
            // queryFinalized throws the checked SQLiteException, which is wrapped unchecked so
            // waitFor lambdas can call this method.
            SQLiteCursor cursor = MessagesStorage.getInstance().getDatabase().queryFinalized(sql);
            List<String> rows = new ArrayList<>();
            while (cursor.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns; i++) {
                    // Columns are read as text and joined by commas, as in "7,-500,<time>,1" for
                    // the bookmark query.
                    row.append(i > 0 ? "," : "").append(cursor.stringValue(i));
                }
                rows.add(row.toString());
            }
            cursor.dispose();
            return rows;
        } catch (SQLiteException e) {
            throw new IllegalStateException(e);
        }
    }
}
