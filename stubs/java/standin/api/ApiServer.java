// Stand-in for the app's API server (the server OddgramService talks to): a small working
// replacement on the JDK's HttpServer with in-memory state, answering every call with an
// AckDTO-shaped JSON object {"errorCode": ..., "entity": ...}.
package standin.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import standin.push.PushServer;

/**
 * Calls that name a user check the token and secret: the secret is the user's phone, and the
 * token is UserDataHelper.getUserHash()'s encoding of that phone and the user's id (see
 * tokenFor). Error codes: 0 ok, 1 bad credentials, 2 bad request, 3 not found, 4 daily radar
 * limit reached, 5 the flirt is no longer pending.
 * <p>
 * Seed data (seed / seedFile), all parts optional: users [{id?, telegramId, phone, username,
 * firstname, lastname, picture, latitude, longitude}], channels [{name, telegramId, title,
 * picture, hits}], contents [{channel: {name, ...}, contentId, type, hits, body, publishDate,
 * thumbnail, metadata, ...}], groups [{telegramId}], features {features: [...], params:
 * {...}}, messages {key: text}, settings {key: text}, version {version, link, minVersion},
 * radarDailyLimit, flirtTtl (seconds), nearbyRadiusKm, bookmarks [{userId, chatId, contentId,
 * metadata (text or object), enabled?}] (later entries are newer), files {identifier: Base64 of
 * the bytes} (served at /api/file/download as if uploaded).
 */
public class ApiServer {
    public static final int OK = 0;
    public static final int AUTH_FAILED = 1;
    public static final int BAD_REQUEST = 2;
    public static final int NOT_FOUND = 3;
    public static final int LIMIT_REACHED = 4;
    public static final int NOT_PENDING = 5;

    static class User {
        Long id;
        String telegramId, username, firstname, lastname, picture, phone;
        Double latitude, longitude;
    }

    static class Channel {
        String name, telegramId, title, picture;
        Long hits;
        transient boolean detailed;
    }

    static class Content {
        String channel;
        long contentId;
        String type;
        long hits;
        long loggedAt;
        boolean detailed, reported, removed;
        int dailutes;
        JsonObject details = new JsonObject();
    }

    static class Flirt {
        Long id, flirterId, flirteeId;
        String status;
        int ttl;
        Long time;
    }

    static class Bookmark {
        Long id;
        long chatId, contentId;
        String metadata;
        Boolean enabled;
        transient long userId;
    }

    static class Upload {
        String id;
        Integer width, height;
        transient byte[] data;
        transient String contentType;
    }

    static class Ack {
        int errorCode;
        Object entity;

        Ack(int errorCode, Object entity) {
            this.errorCode = errorCode;
            this.entity = entity;
        }
    }

    private static final Set<String> AUTHENTICATED = new HashSet<>(Arrays.asList("/api/user/locate", "/api/user/nearby",
            "/api/user/get", "/api/user/locality", "/api/group/locality", "/api/user/invite", "/api/radar/consumption",
            "/api/radar/flirt", "/api/radar/flirt/update", "/api/bookmark/add", "/api/bookmark/list", "/api/bookmark/disable",
            "/api/channel/log", "/api/channel/update", "/api/channel/admin", "/api/channel/block", "/api/content/log",
            "/api/content/update", "/api/content/video/update", "/api/content/audio/update", "/api/content/report",
            "/api/content/remove", "/api/content/block", "/api/content/dailute", "/api/file/upload", "/api/message",
            "/api/setting", "/api/push/auth"));

    private final Gson gson = new Gson();
    private HttpServer server;
    private ExecutorService executor;
    private int port;
    /** Pushes to send: {channel (the user id as text), {"t": type, "d": data} JSON text}. */
    private final List<String[]> outbox = new ArrayList<>();

    private final Map<Long, User> users = new LinkedHashMap<>();
    private long nextUserId = 1;
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final Map<String, Content> contents = new LinkedHashMap<>();
    private final Set<String> groups = new HashSet<>();
    private final Map<Long, Flirt> flirts = new LinkedHashMap<>();
    private long nextFlirtId = 1;
    private final Map<String, Integer> dailyRequests = new HashMap<>();
    private final Map<Long, Bookmark> bookmarks = new LinkedHashMap<>();
    private long nextBookmarkId = 1;
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<Long, Set<String>> blockedContents = new HashMap<>();
    private final Map<Long, Set<String>> blockedChannels = new HashMap<>();
    private final Map<String, Set<String>> channelAdmins = new HashMap<>();
    private final Map<String, String> pushAuths = new HashMap<>();
    private final List<JsonObject> invites = new ArrayList<>();
    private final List<JsonObject> installLogs = new ArrayList<>();
    private JsonObject features;
    private final Map<String, String> messages = new HashMap<>();
    private final Map<String, String> settings = new HashMap<>();
    private JsonObject version;
    private int radarDailyLimit = 5;
    private int flirtTtl = 60;
    private double nearbyRadiusKm = 50;

    /**
     * Starts on the loopback interface; 0 picks a free port. Returns the bound port.
     */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ApiServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        this.port = server.getAddress().getPort();
        return this.port;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return port;
    }

    /**
     * The base URL to give OddgramService (system property oddgram.api.url).
     */
    public String getUrl() {
        return "http://localhost:" + port + "/";
    }

    /**
     * Reads a JSON data file; its "api" object is used when there is one, else the whole file.
     */
    public void seedFile(String path) throws IOException {
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject();
        seed(root.has("api") ? root.getAsJsonObject("api") : root);
    }

    public void seed(String json) {
        seed(JsonParser.parseString(json).getAsJsonObject());
    }

    public synchronized void seed(JsonObject data) {
        if (data.has("users")) {
            for (JsonElement e : data.getAsJsonArray("users")) {
                User u = gson.fromJson(e, User.class);
                if (u.id == null) {
                    u.id = nextUserId;
                }
                nextUserId = Math.max(nextUserId, u.id + 1);
                users.put(u.id, u);
            }
        }
        if (data.has("channels")) {
            for (JsonElement e : data.getAsJsonArray("channels")) {
                seedChannel(e.getAsJsonObject());
            }
        }
        if (data.has("contents")) {
            for (JsonElement e : data.getAsJsonArray("contents")) {
                JsonObject o = e.getAsJsonObject().deepCopy();
                JsonElement ch = o.remove("channel");
                String name = ch.isJsonObject() ? seedChannel(ch.getAsJsonObject()).name : ch.getAsString();
                Content c = content(name, o.get("contentId").getAsLong(), true);
                c.type = o.get("type").getAsString();
                c.hits = o.has("hits") ? o.get("hits").getAsLong() : 0;
                c.loggedAt = 0;
                c.details = o;
                c.detailed = true;
            }
        }
        if (data.has("groups")) {
            for (JsonElement e : data.getAsJsonArray("groups")) {
                groups.add(e.getAsJsonObject().get("telegramId").getAsString());
            }
        }
        if (data.has("features")) {
            features = data.getAsJsonObject("features");
        }
        if (data.has("messages")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("messages").entrySet()) {
                messages.put(e.getKey(), e.getValue().getAsString());
            }
        }
        if (data.has("settings")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("settings").entrySet()) {
                settings.put(e.getKey(), e.getValue().getAsString());
            }
        }
        if (data.has("version")) {
            version = data.getAsJsonObject("version");
        }
        if (data.has("bookmarks")) {
            for (JsonElement e : data.getAsJsonArray("bookmarks")) {
                JsonObject o = e.getAsJsonObject();
                Bookmark b = new Bookmark();
                b.id = nextBookmarkId++;
                b.userId = o.get("userId").getAsLong();
                b.chatId = o.get("chatId").getAsLong();
                b.contentId = o.get("contentId").getAsLong();
                JsonElement metadata = o.get("metadata");
                b.metadata = metadata == null ? null : metadata.isJsonPrimitive() ? metadata.getAsString() : metadata.toString();
                b.enabled = !o.has("enabled") || o.get("enabled").getAsBoolean();
                bookmarks.put(b.id, b);
            }
        }
        if (data.has("radarDailyLimit")) {
            radarDailyLimit = data.get("radarDailyLimit").getAsInt();
        }
        if (data.has("flirtTtl")) {
            flirtTtl = data.get("flirtTtl").getAsInt();
        }
        if (data.has("nearbyRadiusKm")) {
            nearbyRadiusKm = data.get("nearbyRadiusKm").getAsDouble();
        }
        if (data.has("files")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("files").entrySet()) {
                store(e.getKey(), Base64.getDecoder().decode(e.getValue().getAsString()), null);
            }
        }
    }

    private Channel seedChannel(JsonObject o) {
        Channel seeded = gson.fromJson(o, Channel.class);
        Channel c = channel(seeded.name);
        mergeChannel(c, seeded);
        c.detailed = c.title != null;
        return c;
    }

    /**
     * The token that UserDataHelper.getUserHash() makes for this phone and user id: Base64 without
     * padding of (a letter giving the length of the encoded phone, counted from 'a') + the encoded
     * phone + the encoded user id, each part Base64 without padding too.
     */
    public static String tokenFor(String phone, long userId) {
        Base64.Encoder enc = Base64.getEncoder().withoutPadding();
        String encodedPhone = enc.encodeToString(phone.getBytes(StandardCharsets.UTF_8));
        String encodedId = enc.encodeToString(("" + userId).getBytes(StandardCharsets.UTF_8));
        String raw = (char) (encodedPhone.length() + 'a') + encodedPhone + encodedId;
        return enc.encodeToString(raw.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Gives {phone, userId text} or null when the token is not in that form.
     */
    static String[] decodeToken(String token) {
        if (token == null) {
            return null;
        }
        try {
            Base64.Decoder dec = Base64.getDecoder();
            String raw = new String(dec.decode(token), StandardCharsets.UTF_8);
            int length = raw.charAt(0) - 'a';
            String phone = new String(dec.decode(raw.substring(1, 1 + length)), StandardCharsets.UTF_8);
            String id = new String(dec.decode(raw.substring(1 + length)), StandardCharsets.UTF_8);
            return new String[]{phone, id};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The user the token and secret name, when the token decodes, its phone is the secret, and the
     * user with its id has that phone.
     */
    private User auth(Map<String, String> p) {
        String[] t = decodeToken(p.get("token"));
        if (t == null || !t[0].equals(p.get("secret"))) {
            return null;
        }
        User u = users.get(toLong(t[1]));
        return u != null && t[0].equals(u.phone) ? u : null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            readParams(ex, p, files);
            String path = ex.getRequestURI().getPath();
            byte[] out;
            String type = "application/json; charset=utf-8";
            List<String[]> pushes;
            synchronized (this) {
                if (path.equals("/api/file/download")) {
                    Upload up = uploads.get(p.get("identifier"));
                    out = up != null ? up.data : null;
                    type = up != null ? up.contentType : null;
                } else {
                    Ack ack = route(path, p, files);
                    out = ack != null ? gson.toJson(ack).getBytes(StandardCharsets.UTF_8) : null;
                }
                pushes = new ArrayList<>(outbox);
                outbox.clear();
            }
            // Pushes go out before the answer.
            for (String[] push : pushes) {
                PushServer.getInstance().publish(push[0], push[1]);
            }
            if (out == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private Ack route(String path, Map<String, String> p, Map<String, byte[]> files) {
        switch (path) {
            case "/api/features":
                return features != null ? ok(features) : ack(NOT_FOUND);
            case "/api/version/status":
                return versionStatus(p);
            case "/api/install/log":
                return logInstall(p);
            case "/api/user/update":
                return updateUser(p);
            case "/api/user/number":
                return changeNumber(p);
            case "/api/content/hots":
                return listHots(p);
        }
        if (!AUTHENTICATED.contains(path)) {
            return null;
        }
        User u = auth(p);
        if (u == null) {
            return ack(AUTH_FAILED);
        }
        switch (path) {
            case "/api/user/locate":
                return locateUser(u, p);
            case "/api/user/nearby":
                return nearbyUsers(u, p);
            case "/api/user/get": {
                User other = users.get(toLong(p.get("userId")));
                return other != null ? ok(publicView(other)) : ack(NOT_FOUND);
            }
            case "/api/user/locality":
                return checkLocality(p);
            case "/api/group/locality":
                return checkGroupLocality(p);
            case "/api/user/invite":
                return inviteUsers(u, p);
            case "/api/radar/consumption":
                return dailyConsumption(u, p);
            case "/api/radar/flirt":
                return letsGap(u, p);
            case "/api/radar/flirt/update":
                return updateGap(u, p);
            case "/api/bookmark/add":
                return addBookmark(u, p);
            case "/api/bookmark/list":
                return listBookmarks(u, p);
            case "/api/bookmark/disable":
                return disableBookmark(u, p);
            case "/api/channel/log":
                return logChannel(p);
            case "/api/channel/update":
                return updateChannel(p);
            case "/api/channel/admin":
                return logChannelAdmin(u, p);
            case "/api/channel/block":
                return blockChannel(u, p);
            case "/api/content/log":
                return logContent(p);
            case "/api/content/update":
            case "/api/content/video/update":
            case "/api/content/audio/update":
                return updateContents(p);
            case "/api/content/report":
            case "/api/content/remove":
            case "/api/content/block":
            case "/api/content/dailute":
                return markContent(u, path.substring("/api/content/".length()), p);
            case "/api/file/upload":
                return upload(p, files);
            case "/api/message":
                return messages.containsKey(p.get("key")) ? ok(messages.get(p.get("key"))) : ack(NOT_FOUND);
            case "/api/setting":
                return settings.containsKey(p.get("key")) ? ok(settings.get(p.get("key"))) : ack(NOT_FOUND);
            case "/api/push/auth":
                return pushAuth(u, p);
        }
        return null;
    }

    // ---- users ----

    private Ack updateUser(Map<String, String> p) {
        String phone = p.get("phone");
        String telegramId = p.get("telegramId");
        if (isEmpty(phone) || isEmpty(telegramId)) {
            return ack(BAD_REQUEST);
        }
        String secret = p.get("secret");
        if (secret != null && !secret.equals(phone)) {
            return ack(AUTH_FAILED);
        }
        User u = null;
        for (User each : users.values()) {
            if (telegramId.equals(each.telegramId)) {
                u = each;
            }
        }
        if (u == null) {
            if (!"true".equals(p.get("upsert"))) {
                return ack(NOT_FOUND);
            }
            u = new User();
            u.id = nextUserId++;
            u.telegramId = telegramId;
            u.phone = phone;
            users.put(u.id, u);
        } else if (!phone.equals(u.phone)) {
            // a new number goes through changeNumber first
            return ack(AUTH_FAILED);
        }
        u.username = p.get("username");
        u.firstname = p.get("firstname");
        u.lastname = p.get("lastname");
        u.picture = p.get("picture");
        return ok(u.id);
    }

    /**
     * The token and secret already carry the new number; the user's stored number must be the old
     * one, which the caller sends in userHash or phone.
     */
    private Ack changeNumber(Map<String, String> p) {
        String[] t = decodeToken(p.get("token"));
        if (t == null || !t[0].equals(p.get("secret")) || !t[1].equals(p.get("userId"))) {
            return ack(AUTH_FAILED);
        }
        User u = users.get(toLong(t[1]));
        if (u == null || !(t[0].equals(u.phone) || u.phone.equals(p.get("userHash")) || u.phone.equals(p.get("phone")))) {
            return ack(AUTH_FAILED);
        }
        u.phone = t[0];
        return ok(true);
    }

    private Ack locateUser(User u, Map<String, String> p) {
        if (!("" + u.id).equals(p.get("userId"))) {
            return ack(AUTH_FAILED);
        }
        Double lat = toDouble(p.get("lat"));
        Double lng = toDouble(p.get("lng"));
        if (lat == null || lng == null) {
            return ack(BAD_REQUEST);
        }
        u.latitude = lat;
        u.longitude = lng;
        return ok(true);
    }

    /**
     * The other located users within nearbyRadiusKm, nearest first.
     */
    private Ack nearbyUsers(final User u, Map<String, String> p) {
        if (!u.id.equals(toLong(p.get("userId")))) {
            return ack(AUTH_FAILED);
        }
        if (u.latitude == null || u.longitude == null) {
            return ack(NOT_FOUND);
        }
        List<User> near = new ArrayList<>();
        for (User other : users.values()) {
            if (other != u && other.latitude != null && other.longitude != null && distanceKm(u, other) <= nearbyRadiusKm) {
                near.add(other);
            }
        }
        near.sort((a, b) -> Double.compare(distanceKm(u, a), distanceKm(u, b)));
        List<User> result = new ArrayList<>();
        for (User other : near) {
            result.add(publicView(other));
        }
        return ok(result);
    }

    private static double distanceKm(User a, User b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /**
     * What others may see of a user: everything but the phone.
     */
    private User publicView(User u) {
        User view = gson.fromJson(gson.toJson(u), User.class);
        view.phone = null;
        return view;
    }

    private Ack checkLocality(Map<String, String> p) {
        JsonArray asked = parseArray(p.get("users"));
        if (asked == null) {
            return ack(BAD_REQUEST);
        }
        List<Boolean> result = new ArrayList<>();
        for (JsonElement e : asked) {
            String telegramId = string(e.getAsJsonObject(), "telegramId");
            String phone = string(e.getAsJsonObject(), "phone");
            boolean known = false;
            for (User u : users.values()) {
                known |= !isEmpty(telegramId) && telegramId.equals(u.telegramId) || !isEmpty(phone) && phone.equals(u.phone);
            }
            result.add(known);
        }
        return ok(result);
    }

    private Ack checkGroupLocality(Map<String, String> p) {
        JsonArray asked = parseArray(p.get("groups"));
        if (asked == null) {
            return ack(BAD_REQUEST);
        }
        List<Boolean> result = new ArrayList<>();
        for (JsonElement e : asked) {
            result.add(groups.contains(string(e.getAsJsonObject(), "telegramId")));
        }
        return ok(result);
    }

    /**
     * Each invited user with a telegram id is recorded once per inviter and answered true.
     */
    private Ack inviteUsers(User u, Map<String, String> p) {
        if (!("" + u.id).equals(p.get("userId"))) {
            return ack(AUTH_FAILED);
        }
        JsonArray asked = parseArray(p.get("users"));
        if (asked == null) {
            return ack(BAD_REQUEST);
        }
        List<Boolean> result = new ArrayList<>();
        for (JsonElement e : asked) {
            String telegramId = string(e.getAsJsonObject(), "telegramId");
            if (isEmpty(telegramId)) {
                result.add(false);
                continue;
            }
            JsonObject invite = new JsonObject();
            invite.addProperty("inviterId", u.id);
            invite.addProperty("telegramId", telegramId);
            if (!invites.contains(invite)) {
                invites.add(invite);
            }
            result.add(true);
        }
        return ok(result);
    }

    // ---- radar ----

    private String todayKey(User u) {
        return u.id + ":" + LocalDate.now();
    }

    private Ack dailyConsumption(User u, Map<String, String> p) {
        Long asked = toLong(p.get("userId"));
        if (asked != null && !asked.equals(u.id)) {
            return ack(AUTH_FAILED);
        }
        Map<String, Integer> result = new LinkedHashMap<>();
        result.put("limit", radarDailyLimit);
        result.put("used", dailyRequests.getOrDefault(todayKey(u), 0));
        return ok(result);
    }

    private Ack letsGap(User u, Map<String, String> p) {
        if (!u.id.equals(toLong(p.get("from")))) {
            return ack(AUTH_FAILED);
        }
        User to = users.get(toLong(p.get("to")));
        if (to == null) {
            return ack(NOT_FOUND);
        }
        if (to == u) {
            return ack(BAD_REQUEST);
        }
        int used = dailyRequests.getOrDefault(todayKey(u), 0);
        if (used >= radarDailyLimit) {
            return ack(LIMIT_REACHED);
        }
        dailyRequests.put(todayKey(u), used + 1);
        Flirt f = new Flirt();
        f.id = nextFlirtId++;
        f.flirterId = u.id;
        f.flirteeId = to.id;
        f.status = "pending";
        f.ttl = flirtTtl;
        f.time = System.currentTimeMillis();
        flirts.put(f.id, f);
        push(to.id, "lets_flirt", f);
        return ok(f);
    }

    /**
     * Either side may answer a pending flirt within its ttl; the other side gets flirt_updated.
     */
    private Ack updateGap(User u, Map<String, String> p) {
        Flirt f = flirts.get(toLong(p.get("flirtId")));
        if (f == null) {
            return ack(NOT_FOUND);
        }
        if (!u.id.equals(f.flirterId) && !u.id.equals(f.flirteeId)) {
            return ack(AUTH_FAILED);
        }
        String status = p.get("status");
        if (!Arrays.asList("pending", "accepted", "rejected", "expired").contains(status)) {
            return ack(BAD_REQUEST);
        }
        if ("pending".equals(f.status) && System.currentTimeMillis() > f.time + f.ttl * 1000L) {
            f.status = "expired";
        }
        if (!"pending".equals(f.status)) {
            return f.status.equals(status) ? ok(true) : ack(NOT_PENDING);
        }
        f.status = status;
        push(u.id.equals(f.flirterId) ? f.flirteeId : f.flirterId, "flirt_updated", f);
        return ok(true);
    }

    private void push(long userId, String type, Flirt f) {
        JsonObject d = new JsonObject();
        d.addProperty("flirtId", f.id);
        d.addProperty("flirteeId", f.flirteeId);
        d.addProperty("flirterId", f.flirterId);
        d.addProperty("status", f.status);
        d.addProperty("ttl", f.ttl);
        JsonObject message = new JsonObject();
        message.addProperty("t", type);
        message.add("d", d);
        outbox.add(new String[]{"" + userId, message.toString()});
    }

    private Ack pushAuth(User u, Map<String, String> p) {
        if (!u.id.equals(toLong(p.get("userId")))) {
            return ack(AUTH_FAILED);
        }
        String auth = PushServer.getInstance().issueAuth("" + u.id);
        pushAuths.put("" + u.id, auth);
        return ok(auth);
    }

    // ---- bookmarks ----

    private Ack addBookmark(User u, Map<String, String> p) {
        Long chatId = toLong(p.get("chatId"));
        Long messageId = toLong(p.get("messageId"));
        if (!u.id.equals(toLong(p.get("userId")))) {
            return ack(AUTH_FAILED);
        }
        if (chatId == null || messageId == null) {
            return ack(BAD_REQUEST);
        }
        for (Bookmark b : bookmarks.values()) {
            if (b.userId == u.id && b.chatId == chatId && b.contentId == messageId) {
                b.enabled = true;
                b.metadata = p.get("metadata");
                return ok(b.id);
            }
        }
        Bookmark b = new Bookmark();
        b.id = nextBookmarkId++;
        b.userId = u.id;
        b.chatId = chatId;
        b.contentId = messageId;
        b.metadata = p.get("metadata");
        b.enabled = true;
        bookmarks.put(b.id, b);
        return ok(b.id);
    }

    /**
     * The user's bookmarks, newest first, disabled ones included with enabled false.
     */
    private Ack listBookmarks(User u, Map<String, String> p) {
        if (!u.id.equals(toLong(p.get("userId")))) {
            return ack(AUTH_FAILED);
        }
        List<Bookmark> mine = new ArrayList<>();
        for (Bookmark b : bookmarks.values()) {
            if (b.userId == u.id) {
                mine.add(0, b);
            }
        }
        return ok(page(mine, toLong(p.get("offset")), toLong(p.get("limit"))));
    }

    private Ack disableBookmark(User u, Map<String, String> p) {
        if (!u.id.equals(toLong(p.get("userId")))) {
            return ack(AUTH_FAILED);
        }
        Bookmark b = bookmarks.get(toLong(p.get("id")));
        if (b == null || b.userId != u.id) {
            return ack(NOT_FOUND);
        }
        b.enabled = false;
        return ok(true);
    }

    private static <T> List<T> page(List<T> all, Long offset, Long size) {
        int from = (int) Math.min(all.size(), Math.max(0, offset != null ? offset : 0));
        int to = size != null ? (int) Math.min(all.size(), from + Math.max(0, size)) : all.size();
        return new ArrayList<>(all.subList(from, to));
    }

    // ---- channels and contents ----

    private Channel channel(String name) {
        Channel c = channels.get(name);
        if (c == null) {
            c = new Channel();
            c.name = name;
            channels.put(name, c);
        }
        return c;
    }

    private void mergeChannel(Channel c, Channel from) {
        if (from.telegramId != null) c.telegramId = from.telegramId;
        if (from.title != null) c.title = from.title;
        if (from.picture != null) c.picture = from.picture;
        if (from.hits != null) c.hits = Math.max(from.hits, c.hits != null ? c.hits : 0);
    }

    private Content content(String channel, long contentId, boolean create) {
        String key = channel + ":" + contentId;
        Content c = contents.get(key);
        if (c == null && create) {
            c = new Content();
            c.channel = channel;
            c.contentId = contentId;
            c.loggedAt = System.currentTimeMillis();
            contents.put(key, c);
        }
        return c;
    }

    /**
     * Answers true while the server still lacks the channel's details (updateChannel).
     */
    private Ack logChannel(Map<String, String> p) {
        String name = p.get("name");
        if (isEmpty(name)) {
            return ack(BAD_REQUEST);
        }
        Channel c = channel(name);
        Channel logged = new Channel();
        logged.telegramId = p.get("telegramId");
        logged.hits = toLong(p.get("hits"));
        mergeChannel(c, logged);
        return ok(!c.detailed);
    }

    private Ack updateChannel(Map<String, String> p) {
        Channel given;
        try {
            given = gson.fromJson(p.get("channel"), Channel.class);
        } catch (RuntimeException e) {
            given = null;
        }
        if (given == null || isEmpty(given.name)) {
            return ack(BAD_REQUEST);
        }
        Channel c = channel(given.name);
        mergeChannel(c, given);
        c.detailed = true;
        return ok(true);
    }

    private Ack logChannelAdmin(User u, Map<String, String> p) {
        JsonObject user = parseObject(p.get("user"));
        JsonObject channel = parseObject(p.get("channel"));
        String name = channel != null ? string(channel, "name") : null;
        if (user == null || isEmpty(name) || isEmpty(p.get("adminTelegramId"))) {
            return ack(BAD_REQUEST);
        }
        if (!("" + u.id).equals(string(user, "id"))) {
            return ack(AUTH_FAILED);
        }
        mergeChannel(channel(name), gson.fromJson(channel, Channel.class));
        channelAdmins.computeIfAbsent(name, k -> new HashSet<>()).add(p.get("adminTelegramId"));
        return ok(true);
    }

    private Ack blockChannel(User u, Map<String, String> p) {
        String name = p.get("channel");
        if (isEmpty(name)) {
            return ack(BAD_REQUEST);
        }
        if (!channels.containsKey(name)) {
            return ok(false);
        }
        blockedChannels.computeIfAbsent(u.id, k -> new HashSet<>()).add(name);
        return ok(true);
    }

    /**
     * Answers true while the server still lacks the content's details (updateContent).
     */
    private Ack logContent(Map<String, String> p) {
        String name = p.get("channel");
        Long contentId = toLong(p.get("contentId"));
        if (isEmpty(name) || contentId == null || isEmpty(p.get("type"))) {
            return ack(BAD_REQUEST);
        }
        Channel ch = channel(name);
        if (p.get("channelTelegramId") != null) {
            ch.telegramId = p.get("channelTelegramId");
        }
        Content c = content(name, contentId, true);
        c.type = p.get("type");
        Long hits = toLong(p.get("hits"));
        if (hits != null) {
            c.hits = Math.max(c.hits, hits);
        }
        return ok(!c.detailed);
    }

    /**
     * Takes a JSON array of contents already logged and keeps each one's details; answers true
     * when every item was known.
     */
    private Ack updateContents(Map<String, String> p) {
        JsonArray given = parseArray(p.get("contents"));
        if (given == null) {
            return ack(BAD_REQUEST);
        }
        boolean allKnown = true;
        for (JsonElement e : given) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            JsonElement ch = o.remove("channel");
            String name = ch != null && ch.isJsonObject() ? string(ch.getAsJsonObject(), "name") : null;
            Content c = name != null && o.has("contentId") ? content(name, o.get("contentId").getAsLong(), false) : null;
            if (c == null) {
                allKnown = false;
                continue;
            }
            c.details = o;
            c.detailed = true;
        }
        return ok(allKnown);
    }

    /**
     * report and remove take the content out of the hots for everyone, block for the user who asks,
     * and each dailute halves its rank.
     */
    private Ack markContent(User u, String action, Map<String, String> p) {
        Long contentId = toLong(p.get("contentId"));
        Content c = contentId != null && p.get("channel") != null ? content(p.get("channel"), contentId, false) : null;
        if (c == null) {
            return ack(NOT_FOUND);
        }
        if (action.equals("report")) {
            c.reported = true;
        } else if (action.equals("remove")) {
            c.removed = true;
        } else if (action.equals("block")) {
            blockedContents.computeIfAbsent(u.id, k -> new HashSet<>()).add(c.channel + ":" + c.contentId);
        } else {
            c.dailutes++;
        }
        return ok(true);
    }

    private static double rank(Content c) {
        return c.hits / Math.pow(2, c.dailutes);
    }

    /**
     * Contents of one media type with their details, ranked by hits (halved by each dailute).
     * Contents logged after the feed's timestamp wait for a forced refresh, so pages of one feed
     * stay in step. The secret, when it is a user's phone, leaves out what that user blocked.
     */
    private Ack listHots(Map<String, String> p) {
        User viewer = null;
        for (User u : users.values()) {
            if (u.phone != null && u.phone.equals(p.get("secret"))) {
                viewer = u;
            }
        }
        Set<String> blocked = viewer != null ? blockedContents.getOrDefault(viewer.id, new HashSet<>()) : new HashSet<>();
        Set<String> blockedChs = viewer != null ? blockedChannels.getOrDefault(viewer.id, new HashSet<>()) : new HashSet<>();
        Long timestamp = toLong(p.get("timestamp"));
        boolean force = "true".equals(p.get("forceRefresh"));
        List<Content> ranked = new ArrayList<>();
        for (Content c : contents.values()) {
            if (c.detailed && !c.reported && !c.removed && c.type != null && c.type.equals(p.get("type"))
                    && !blocked.contains(c.channel + ":" + c.contentId) && !blockedChs.contains(c.channel)
                    && (force || timestamp == null || c.loggedAt <= timestamp)) {
                ranked.add(c);
            }
        }
        ranked.sort((a, b) -> Double.compare(rank(b), rank(a)));
        List<JsonObject> result = new ArrayList<>();
        for (Content c : page(ranked, toLong(p.get("offset")), toLong(p.get("pageSize")))) {
            JsonObject o = c.details.deepCopy();
            o.add("channel", gson.toJsonTree(channels.get(c.channel)));
            o.addProperty("contentId", c.contentId);
            o.addProperty("type", c.type);
            o.addProperty("hits", c.hits);
            result.add(o);
        }
        return ok(result);
    }

    // ---- files, version, installs ----

    private Ack upload(Map<String, String> p, Map<String, byte[]> files) {
        byte[] data = files.get("file");
        if (data == null || data.length == 0) {
            return ack(BAD_REQUEST);
        }
        return ok(store(UUID.randomUUID().toString().replace("-", ""), data, p.get("file.contentType")));
    }

    /** Keeps the bytes under the id, with an image's width and height. */
    private Upload store(String id, byte[] data, String contentType) {
        Upload up = new Upload();
        up.id = id;
        up.data = data;
        up.contentType = contentType;
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image != null) {
                up.width = image.getWidth();
                up.height = image.getHeight();
            }
        } catch (IOException e) {
            // not an image: no width and height
        }
        uploads.put(up.id, up);
        return up;
    }

    /**
     * status 0 when the version is the latest or newer, 2 when it is below minVersion, else 1.
     */
    private Ack versionStatus(Map<String, String> p) {
        Long asked = toLong(p.get("version"));
        if (asked == null) {
            return ack(BAD_REQUEST);
        }
        if (version == null) {
            return ack(NOT_FOUND);
        }
        long latest = version.get("version").getAsLong();
        long min = version.has("minVersion") ? version.get("minVersion").getAsLong() : 0;
        JsonObject result = new JsonObject();
        result.addProperty("status", asked >= latest ? 0 : asked < min ? 2 : 1);
        result.addProperty("link", string(version, "link"));
        return ok(result);
    }

    private Ack logInstall(Map<String, String> p) {
        if (isEmpty(p.get("userReferrer")) && isEmpty(p.get("campaignReferrer"))) {
            return ack(BAD_REQUEST);
        }
        JsonObject log = new JsonObject();
        log.addProperty("userReferrer", p.get("userReferrer"));
        log.addProperty("campaignReferrer", p.get("campaignReferrer"));
        log.addProperty("time", System.currentTimeMillis());
        installLogs.add(log);
        return ok(true);
    }

    // ---- what runs and tests read ----

    public synchronized List<JsonObject> getInstallLogs() {
        return new ArrayList<>(installLogs);
    }

    /**
     * Each invite as {inviterId, telegramId}.
     */
    public synchronized List<JsonObject> getInvites() {
        return new ArrayList<>(invites);
    }

    /**
     * The stored user (with phone and location), or null.
     */
    public synchronized JsonObject getUser(long id) {
        User u = users.get(id);
        return u != null ? gson.toJsonTree(u).getAsJsonObject() : null;
    }

    public synchronized String getFlirtStatus(long flirtId) {
        Flirt f = flirts.get(flirtId);
        return f != null ? f.status : null;
    }

    public synchronized Set<String> getChannelAdmins(String channel) {
        return new HashSet<>(channelAdmins.getOrDefault(channel, new HashSet<>()));
    }

    public synchronized byte[] getUpload(String id) {
        Upload up = uploads.get(id);
        return up != null ? up.data : null;
    }

    /**
     * The last push auth issued for this channel (a user id as text), or null.
     */
    public synchronized String getPushAuth(String channel) {
        return pushAuths.get(channel);
    }

    // ---- plumbing ----

    private static void readParams(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        parseForm(ex.getRequestURI().getRawQuery(), p);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) {
            return;
        }
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), p);
        } else if (type.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (m.find()) {
                parseMultipart(body, m.group(1), p, files);
            }
        }
    }

    private static void parseForm(String form, Map<String, String> p) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            p.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, blank, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                return;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                files.put(name.group(1), data);
                p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                Matcher type = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(headers);
                if (type.find()) {
                    p.put(name.group(1) + ".contentType", type.group(1).trim());
                }
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private JsonArray parseArray(String json) {
        try {
            return JsonParser.parseString(json).getAsJsonArray();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private JsonObject parseObject(String json) {
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && !e.isJsonNull() ? e.getAsString() : null;
    }

    private static Long toLong(String s) {
        try {
            return s != null ? Long.valueOf(s) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Double toDouble(String s) {
        try {
            return s != null ? Double.valueOf(s) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Ack ok(Object entity) {
        return new Ack(OK, entity);
    }

    private static Ack ack(int errorCode) {
        return new Ack(errorCode, null);
    }

    /**
     * Starts the server alone: ApiServer [port] [data.json].
     */
    public static void main(String[] args) throws Exception {
        ApiServer server = new ApiServer();
        if (args.length > 1) {
            server.seedFile(args[1]);
        }
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("API server on " + server.getUrl());
        Thread.currentThread().join();
    }
}
