/*
 * A small working stand-in for the app's backend, which can't be had.
 *
 * One HTTP server answers for every base URL the app uses (auth, misc/lottery/lab/photo, sync and
 * the engineer test-log server): the app's Retrofit paths are absolute, so each endpoint is served
 * at the path the app posts to, e.g. /api/user_login. All state is kept in memory and every answer
 * is computed from it: accounts, codes and tokens (Accounts), each user's synced records
 * (SyncStore in User), the mission schedule, prizes, news and newest app/firmware (Catalogue), and
 * what follows from them (Missions). Handlers are grouped by the app's API classes: AuthApi,
 * MiscApi, LotteryApi, ExploreApi, PhotoApi, SyncApi, TestLogApi, WebPages (HTML pages and the
 * files the server keeps), and HuaweiCloudApi (the Huawei ID token endpoint the band setup calls,
 * and the Huawei cloud's token info, user info and heart-rate points the wear-time sync reads).
 *
 * The password sent to set_password is encrypted by the app's Encryptor; the single method
 * AuthApi.passwordFromSetRequest undoes it.
 *
 * Plain Java 8 + com.sun.net.httpserver + Gson. Start: StubServer.start(port) or
 *   java -cp gson-2.8.9.jar:<classes> stub.server.StubServer [port]
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    /** A handler returns a JsonElement (sent as JSON), a String (text/plain) or a Reply. */
    interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** A non-JSON answer: status, content type and bytes. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final class Route {
        final boolean post;
        final boolean token;
        final Handler handler;

        Route(boolean post, boolean token, Handler handler) {
            this.post = post;
            this.token = token;
            this.handler = handler;
        }
    }

    final Accounts accounts = new Accounts();
    final Catalogue catalogue;
    final Missions missions;
    final HuaweiCloudApi huawei;
    /** Engineer test-log uploads, one line each: "kind user device fw datetime bytes". */
    final List<String> testLogs = new ArrayList<String>();
    /** When true, sms_service returns the code in its "code" field (the app's test mode). */
    boolean returnCodes = true;
    private long timeOffset;
    private boolean log;

    private final Map<String, Route> routes = new HashMap<String, Route>();
    private HttpServer http;
    private ExecutorService executor;

    private StubServer() {
        catalogue = new Catalogue(now());
        missions = new Missions(catalogue, accounts);
        new AuthApi(this);
        new MiscApi(this);
        new LotteryApi(this);
        new ExploreApi(this);
        new PhotoApi(this);
        new SyncApi(this);
        new TestLogApi(this);
        new WebPages(this);
        huawei = new HuaweiCloudApi(this);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.executor);
        s.http.createContext("/", s::serve);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.log = true;
        System.out.println("stub server listening on http://127.0.0.1:" + s.port() + "/");
    }

    /** Server time in unix seconds (shifted by setTimeOffset). */
    long now() {
        return System.currentTimeMillis() / 1000 + timeOffset;
    }

    // ---- routing --------------------------------------------------------------------------

    /** A POST endpoint; token = it needs "Authorization: Token <t>" of a known user. */
    void api(String path, boolean token, Handler h) {
        routes.put(path, new Route(true, token, h));
    }

    /** A GET page or file; a path ending in "/" also serves every file directly under it. */
    void page(String path, Handler h) {
        routes.put(path, new Route(false, false, h));
    }

    private void serve(HttpExchange ex) throws IOException {
        Object out;
        String path = ex.getRequestURI().getPath();
        try {
            Req req = new Req(ex);
            Route route = routes.get(path);
            if (route == null) route = routes.get(path.substring(0, path.lastIndexOf('/') + 1));
            if (route == null) {
                out = Reply.text(404, "no such path: " + path);
            } else if (route.post && !req.method.equals("POST")) {
                out = Reply.text(405, "use POST");
            } else {
                synchronized (this) {
                    out = dispatch(route, req);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = Reply.text(500, "server error: " + e);
        }
        send(ex, out);
    }

    private Object dispatch(Route route, Req req) throws Exception {
        if (req.badJson) return Json.err(400, "body is not a JSON object");
        if (route.token) {
            User u = accounts.byToken(req.token());
            if (u == null) return Json.err(300, "token invalid");
            String userid = req.userid();
            if (userid != null && !userid.isEmpty() && !userid.equals(u.id)) {
                if (accounts.byId(userid) == null) return Json.err(401, "userid inexistent");
                return Json.err(300, "token does not belong to this userid");
            }
            req.user = u;
        }
        return route.handler.handle(req);
    }

    private void send(HttpExchange ex, Object out) throws IOException {
        Reply r;
        if (out instanceof JsonElement) {
            r = new Reply(200, "application/json; charset=utf-8",
                    Json.GSON.toJson((JsonElement) out).getBytes(StandardCharsets.UTF_8));
        } else if (out instanceof String) {
            r = Reply.text(200, (String) out);
        } else {
            r = (Reply) out;
        }
        if (log) {
            String what = out instanceof JsonObject ? "errcode " + Json.str((JsonObject) out, "errcode") : "" + r.status;
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + what);
        }
        ex.getResponseHeaders().set("Content-Type", r.contentType);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(r.status, head ? -1 : r.body.length);
        if (!head) {
            OutputStream os = ex.getResponseBody();
            os.write(r.body);
            os.close();
        }
        ex.close();
    }

    // ---- helpers for tests ----------------------------------------------------------------

    /** The last verification code issued for a phone (as the app sends it, e.g. 0086138…). */
    public synchronized String lastCode(String phone) {
        return accounts.lastCode(phone);
    }

    /** Whether sms_service puts the code in its reply (the app then fills it in). Default true. */
    public synchronized void setReturnCodes(boolean returnCodes) {
        this.returnCodes = returnCodes;
    }

    /** The user id registered for a phone, or null. */
    public synchronized String userIdForPhone(String phone) {
        User u = accounts.byPhone(phone);
        return u == null ? null : u.id;
    }

    /** Makes every token of the user invalid (the next call answers errcode 300). */
    public synchronized void invalidateTokens(String userId) {
        accounts.revokeTokens(userId);
    }

    /** The newest app (get_tcmapk / check_tcmapk_ver); its file is served under /files/. */
    public synchronized void setAppVersion(int version, String name, String desc) {
        catalogue.setApp(version, name, desc);
    }

    /** The newest firmware (get_firmware); its zip is served under /files/. */
    public synchronized void setFirmwareVersion(int version) {
        catalogue.setFirmware(version);
    }

    /** Shifts the server clock (cur_time, mission periods, draw windows, code expiry). */
    public synchronized void setTimeOffset(long seconds) {
        timeOffset = seconds;
    }

    /** Moves the mission schedule: mission 1 runs from firstDay for periodDays days, and so on. */
    public synchronized void setMissionSchedule(LocalDate firstDay, int periodDays) {
        catalogue.firstDate = firstDay;
        catalogue.periodDays = periodDays;
    }

    /** Gives a user extra draw chances for a mission. */
    public synchronized void grantLotteryChances(String userId, int mission, int count) {
        User u = accounts.byId(userId);
        if (u == null) throw new IllegalArgumentException("no user " + userId);
        Integer old = u.bonusChances.get(mission);
        u.bonusChances.put(mission, (old == null ? 0 : old) + count);
    }

    /** An account not supported for the lottery gets errcode 806 from the lottery calls. */
    public synchronized void setLotterySupported(String userId, boolean supported) {
        User u = accounts.byId(userId);
        if (u == null) throw new IllegalArgumentException("no user " + userId);
        u.lotterySupported = supported;
    }

    /** Publishes a news item dated today; returns its news_id. */
    public synchronized int addNews(String title, String content) {
        String today = Instant.ofEpochSecond(now()).atZone(catalogue.zone).toLocalDate().toString();
        return catalogue.addNews(today, title, content, title, content).id;
    }

    /** A sign-in on Huawei's page granting the scope (space separated): the code its redirect carries. */
    public synchronized String huaweiSignIn(String scope) {
        return huawei.signIn(scope);
    }

    /** A heart-rate reading the Huawei band sent its cloud: time (ms) and beats per minute. */
    public synchronized void huaweiHeartRate(long timeMillis, int bpm) {
        huawei.heartRate(timeMillis, bpm);
    }

    /** A user's raw-data uploads (upload_rawdata) as JSON, the payload replaced by its raw_bytes count. */
    public synchronized List<String> rawUploads(String userId) {
        List<String> out = new ArrayList<String>();
        for (JsonObject raw : accounts.byId(userId).sync.raw) out.add(raw.toString());
        return out;
    }

    /** The device info a user's app last sent (set_device_info), as JSON text, or null. */
    public synchronized String deviceInfo(String userId) {
        User u = accounts.byId(userId);
        return u == null || u.deviceInfo == null ? null : u.deviceInfo.toString();
    }

    /** The engineer test-log uploads received so far. */
    public synchronized List<String> testLogUploads() {
        return new ArrayList<String>(testLogs);
    }
}
