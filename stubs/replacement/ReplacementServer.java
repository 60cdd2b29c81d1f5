// Replacement for the app's backend (the original servers cannot be had): a small HTTP server that
// keeps real in-memory state (accounts, sids, profiles, coins, VIP, orders, gift cards, recommend
// codes, musics, shares, uploads) and answers every api.php request from it, enciphered with
// com.my.utils.CryptoUtils keyed by the request code. It also serves files (GET /files/..), takes
// uploads (PUT/POST /files/..), the help/recommend/gift-card/share pages and, through
// replacement.SpeechHandler, /v1/speech. The app reaches it through http.proxyHost/http.proxyPort,
// so request URIs may be absolute-form; any host and any path ending in api.php is the backend.
package replacement;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.my.utils.CryptoUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReplacementServer implements HttpHandler {

    /** Voices of the app's VoicePersonManage table: name|id|language|gender. */
    private static final String[] VOICES = {
            "Filiz|Filiz|Turkish|Female", "Astrid|Astrid|Swedish|Female", "Tatyana|Tatyana|Russian|Female",
            "Maxim|Maxim|Russian|Male", "Carmen|Carmen|Romanian|Female", "Inês|Ines|Portuguese|Female",
            "Cristiano|Cristiano|Portuguese|Male", "Vitória|Vitoria|Brazilian Portuguese|Female",
            "Ricardo|Ricardo|Brazilian Portuguese|Male", "Camila|Camila|Brazilian Portuguese|Female",
            "Maja|Maja|Polish|Female", "Jan|Jan|Polish|Male", "Jacek|Jacek|Polish|Male", "Ewa|Ewa|Polish|Female",
            "Ruben|Ruben|Dutch|Male", "Lotte|Lotte|Dutch|Female", "Liv|Liv|Norwegian|Female",
            "Seoyeon|Seoyeon|Korean|Female", "Takumi|Takumi|Japanese|Male", "Mizuki|Mizuki|Japanese|Female",
            "Giorgio|Giorgio|Italian|Male", "Carla|Carla|Italian|Female", "Bianca|Bianca|Italian|Female",
            "Karl|Karl|Icelandic|Male", "Dóra|Dora|Icelandic|Female", "Mathieu|Mathieu|French|Male",
            "Léa|Lea|French|Female", "Céline|Celine|French|Female", "Chantal|Chantal|Canadian French|Female",
            "Penélope|Penelope|US Spanish|Female", "Miguel|Miguel|US Spanish|Male",
            "Enrique|Enrique|Castilian Spanish|Male", "Conchita|Conchita|Castilian Spanish|Female",
            "Lucia|Lucia|Castilian Spanish|Female", "Lupe|Lupe|US Spanish|Female",
            "Geraint|Geraint|Welsh English|Male", "Salli|Salli|US English|Female", "Matthew|Matthew|US English|Male",
            "Kimberly|Kimberly|US English|Female", "Kendra|Kendra|US English|Female", "Justin|Justin|US English|Male",
            "Joey|Joey|US English|Male", "Joanna|Joanna|US English|Female", "Ivy|Ivy|US English|Female",
            "Raveena|Raveena|Indian English|Female", "Aditi|Aditi|Indian English|Female",
            "Emma|Emma|British English|Female", "Brian|Brian|British English|Male", "Amy|Amy|British English|Female",
            "Russell|Russell|Australian English|Male", "Nicole|Nicole|Australian English|Female",
            "Vicki|Vicki|German|Female", "Marlene|Marlene|German|Female", "Hans|Hans|German|Male",
            "Naja|Naja|Danish|Female", "Mads|Mads|Danish|Male", "Gwyneth|Gwyneth|Welsh|Female",
            "Zhiyu|Zhiyu|China|Female", "Mia|Mia|Mexican Spanish|Female", "Zeina|Zeina|Arabic|Female",
    };
    private static final String PRICE_TIERS = "1000,10|5000,30|20000,80";
    private static final int RECOMMEND_COINS = 50;

    static class Account {
        String userid, sid, authtype, authname, password;
        String name = "", sex = "2", qq = "", telephone = "", weixin = "", email = "", photo = "";
        int coins;
        int updateIndex = 1;
        Date vipEnd;
        boolean usedRecommend;
        final List<Map<String, String>> history = new ArrayList<>();
        final List<Map<String, String>> musics = new ArrayList<>();
    }

    private final HttpServer server;
    private final File dataDir;
    private final File filesDir;
    private final Gson gson = new Gson();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Integer> giftCards = new HashMap<>();
    private final List<Map<String, String>> shares = new ArrayList<>();
    private final List<Map<String, String>> orders = new ArrayList<>();
    /** Remote config (1017); tests may change values. */
    private final Map<String, String> config = new LinkedHashMap<>();
    private int nextUserId = 10001;
    private int nextTrade = 1;
    private int nextId = 1;

    private ReplacementServer(int port) throws IOException {
        String dir = System.getProperty("replacement.data");
        dataDir = dir != null ? new File(dir) : Files.createTempDirectory("replacement").toFile();
        filesDir = new File(dataDir, "files");
        filesDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.createContext("/v1/speech", new SpeechHandler());
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        seed();
    }

    public static ReplacementServer start(int port) {
        try {
            ReplacementServer s = new ReplacementServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public Map<String, String> config() {
        return config;
    }

    public static void main(String[] args) {
        ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("replacement server on port " + s.port() + ", data in " + s.dataDir);
    }

    private String base() {
        return "http://localhost:" + port() + "/";
    }

    private void seed() throws IOException {
        Account demo = newAccount("email", "demo@example.com", "demo123");
        demo.email = "demo@example.com";
        demo.name = "Demo";
        changeCoins(demo, 100, "1", "Welcome coins");
        giftCards.put("GIFT100", 100);
        giftCards.put("GIFT500", 500);
        giftCards.put("GIFT1000", 1000);
        writeTone(new File(filesDir, "music/calm.wav"), new double[]{261.6, 329.6, 392.0}, 3000);
        writeTone(new File(filesDir, "music/bright.wav"), new double[]{440.0, 554.4, 659.3}, 3000);
        writeTone(new File(filesDir, "music/deep.wav"), new double[]{110.0, 164.8}, 3000);
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "/" : uri.getPath();
            if (path.startsWith("/audio/voicepersion/")) { // the voice list's sample of each voice
                path = "/files/samples/" + path.substring(path.lastIndexOf('/') + 1).replace(".mp3", ".wav");
            }
            Map<String, String> query = parseQuery(uri.getRawQuery());
            String method = ex.getRequestMethod();
            if (path.endsWith("api.php")) {
                String code = query.containsKey("c") ? query.get("c") : "";
                String body = new String(readAll(ex), StandardCharsets.UTF_8).trim();
                String plain = CryptoUtils.decrypt(body, code);
                Map<String, Object> reply;
                if (plain == null) {
                    reply = fail("9", "Bad request");
                } else {
                    JsonObject req = JsonParser.parseString(plain).getAsJsonObject();
                    synchronized (this) {
                        reply = api(code, req);
                    }
                }
                send(ex, 200, "text/plain", CryptoUtils.encrypt(gson.toJson(reply), code).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/") && ("PUT".equals(method) || "POST".equals(method))) {
                File f = fileFor(path);
                if (f == null) {
                    send(ex, 400, "text/plain", "bad path".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                f.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(f)) {
                    out.write(readAll(ex));
                }
                send(ex, 200, "text/plain", (base() + path.substring(1)).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/")) {
                File f = fileFor(path);
                if (f != null && !f.exists() && path.startsWith("/files/samples/") && path.endsWith(".wav")) {
                    writeTone(f, new double[]{200 + Math.abs(f.getName().hashCode() % 400)}, 1500);
                }
                if (f == null || !f.isFile()) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, path.endsWith(".wav") ? "audio/wav" : "application/octet-stream", Files.readAllBytes(f.toPath()));
                }
            } else if (path.endsWith("bt-get-client-token.php")) {
                send(ex, 200, "text/plain", "standin-client-token".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/help") || path.equals("/recommend") || path.equals("/giftcard") || path.equals("/share")) {
                String html;
                synchronized (this) {
                    html = page(path, query);
                }
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = ex.getRequestBody().read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return q;
    }

    private File fileFor(String path) {
        String rel = path.substring("/files/".length());
        if (rel.isEmpty() || rel.contains("..")) {
            return null;
        }
        return new File(filesDir, rel);
    }

    private String page(String path, Map<String, String> query) {
        String body;
        if (path.equals("/help")) {
            body = "<h1>Help</h1><p>Type or paste a text, choose a voice and a speed, preview it, then save it as MP3."
                    + " Coins pay for long texts and some voices; VIP members export without coins.</p>";
        } else if (path.equals("/giftcard")) {
            body = "<h1>Gift cards</h1><p>Enter the code of your gift card on the coupon page to add its coins to your account."
                    + " Each code can be used once.</p>";
        } else if (path.equals("/recommend")) {
            Account a = bySid(query.get("userid"), query.get("sid"));
            if (a == null) {
                body = "<h1>Recommend</h1><p>Please log in.</p>";
            } else {
                int count = 0;
                for (Map<String, String> h : a.history) {
                    if (h.get("description").startsWith("Recommended a friend")) {
                        count++;
                    }
                }
                body = "<h1>Recommend</h1><p>Your code: " + a.userid + "</p><p>Friends who used it: " + count + "</p>";
            }
        } else {
            Map<String, String> share = null;
            for (Map<String, String> s : shares) {
                if (s.get("ID").equals(query.get("id"))) {
                    share = s;
                }
            }
            body = share == null ? "<p>No such share.</p>"
                    : "<h1>" + share.get("title") + "</h1><p>" + share.get("creator") + "</p><audio controls src=\""
                    + share.get("audiourl") + "\"></audio><p><a href=\"" + share.get("lrcurl") + "\">lyrics</a></p>";
        }
        return "<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
    }

    // ---- backend ----

    private Map<String, Object> api(String code, JsonObject req) throws IOException {
        String cmd = str(req, "cmd");
        JsonObject base = req.has("base") && req.get("base").isJsonObject() ? req.getAsJsonObject("base") : new JsonObject();
        JsonObject p = req.has("param") && req.get("param").isJsonObject() ? req.getAsJsonObject("param") : new JsonObject();
        if ("UserLogin".equals(cmd)) {
            return login(p);
        }
        if ("UserRegister".equals(cmd)) {
            return register(p);
        }
        Account me = bySid(str(base, "userid"), str(base, "sid"));
        switch (code) {
            case "1005": {
                if (me == null) return notLoggedIn();
                me.name = str(p, "name");
                me.sex = str(p, "sex");
                me.qq = str(p, "qq");
                me.telephone = str(p, "telephone");
                me.weixin = str(p, "weixin");
                me.email = str(p, "email");
                me.photo = str(p, "photo");
                return ok("Profile saved");
            }
            case "1006": {
                Account a = byEmail(str(p, "authname"));
                if (a == null) return fail("1", "No account for " + str(p, "authname"));
                return ok("A password reset mail has been sent to " + a.authname);
            }
            case "1008": {
                if (me == null) return notLoggedIn();
                Account other = byUserId(str(p, "recommenduserid"));
                if (other == null) return fail("1", "Unknown recommend code");
                if (other == me) return fail("2", "You cannot use your own recommend code");
                if (me.usedRecommend) return fail("3", "You have already used a recommend code");
                me.usedRecommend = true;
                changeCoins(me, RECOMMEND_COINS, "7", "Recommend code of " + other.userid);
                changeCoins(other, RECOMMEND_COINS, "7", "Recommended a friend: " + me.userid);
                return ok("Recommend code accepted: " + RECOMMEND_COINS + " coins for you and your friend");
            }
            case "1009":
                return thirdPartyLogin(p);
            case "1012": {
                if (me == null) return notLoggedIn();
                String card = str(p, "code").trim().toUpperCase(Locale.ROOT);
                Integer value = giftCards.remove(card);
                if (value == null) return fail("1", "Invalid or already used gift card");
                changeCoins(me, value, "1", "Gift card " + card);
                Map<String, Object> r = ok("Gift card accepted");
                r.put("value", String.valueOf(value));
                return r;
            }
            case "1015": {
                Map<String, String> share = new LinkedHashMap<>();
                share.put("ID", String.valueOf(nextId++));
                for (String k : new String[]{"audiourl", "lrcurl", "title", "creator", "totaltime", "description", "voicename", "bgmusic", "textlength"}) {
                    share.put(k, str(p, k));
                }
                shares.add(share);
                Map<String, Object> r = ok("Shared");
                r.put("ID", share.get("ID"));
                return r;
            }
            case "1017": {
                Map<String, Object> r = ok("");
                r.putAll(config());
                fillConfig(r);
                return r;
            }
            case "1018":
                return onlineMusics();
            case "1019": {
                if (me == null) return notLoggedIn();
                Map<String, Object> r = ok("");
                r.put("items", me.musics);
                return r;
            }
            case "1020": {
                if (me == null) return notLoggedIn();
                Map<String, String> m = new LinkedHashMap<>();
                m.put("id", String.valueOf(nextId++));
                for (String k : new String[]{"name", "url", "md5", "size"}) {
                    m.put(k, str(p, k));
                }
                me.musics.add(m);
                Map<String, Object> r = ok("Music added");
                r.put("ID", m.get("id"));
                return r;
            }
            case "1023":
            case "1045": {
                if (me == null) return notLoggedIn();
                Map<String, Object> r = ok("Order recorded");
                r.put("tradeno", recordOrder(me, code, p, "1023".equals(code) ? "2" : "17"));
                return r;
            }
            case "1025":
                return anchors(p);
            case "1026": {
                if (me == null) return notLoggedIn();
                Map<String, Object> r = ok("");
                r.put("history", me.history);
                return r;
            }
            case "1027":
                return languageSamples();
            case "1029": {
                if (me == null) return notLoggedIn();
                int coins = toInt(str(p, "coins"));
                recordOrder(me, code, p, null);
                changeCoins(me, coins, "6", "Google Play: " + coins + " coins");
                return ok("Payment received: " + coins + " coins");
            }
            case "1030": {
                if (me == null) return notLoggedIn();
                int coins = toInt(str(p, "coins"));
                changeCoins(me, coins, "1", str(p, "descinfo").isEmpty() ? "Earned coins" : str(p, "descinfo"));
                return ok("You earned " + coins + " coins");
            }
            case "1041":
                return products();
            case "1042": {
                if (me == null) return notLoggedIn();
                Map<String, Object> r = ok("");
                r.put("deladsnew", "0");
                r.put("coins", String.valueOf(me.coins));
                r.put("coinsupdateindex", String.valueOf(me.updateIndex));
                r.put("vipendtime", me.vipEnd == null ? "" : time(me.vipEnd));
                r.put("vipStatus", me.vipEnd == null ? "-1" : me.vipEnd.after(new Date()) ? "1" : "0");
                return r;
            }
            case "1043": {
                if (me == null) return notLoggedIn();
                int coins = toInt(str(p, "consumecoins"));
                if (coins > me.coins) return fail("4", "Not enough coins");
                changeCoins(me, -coins, "0", str(p, "descinfo").isEmpty() ? "Spent coins" : str(p, "descinfo"));
                Map<String, Object> r = ok("Coins spent");
                r.put("coins", String.valueOf(me.coins));
                return r;
            }
            case "1044": {
                if (me == null) return notLoggedIn();
                int months = toInt(str(p, "month"));
                recordOrder(me, code, p, null);
                extendVip(me, months, "16");
                return ok("VIP extended by " + months + " month(s)");
            }
            default:
                return fail("99", "Unknown request " + code + " " + cmd);
        }
    }

    private Map<String, Object> login(JsonObject p) {
        String authname = str(p, "authname").trim();
        Account a = byEmail(authname);
        if (a == null) return fail("2", "No account for " + authname);
        if (!a.password.equals(str(p, "authpassword"))) return fail("3", "Wrong password");
        return accountReply(a, "Login successful");
    }

    private Map<String, Object> register(JsonObject p) {
        String authname = str(p, "authname").trim();
        String pwd = str(p, "authpassword");
        if (byEmail(authname) != null) return fail("3", authname + " is already registered");
        Account a = newAccount("email", authname, pwd);
        a.email = authname;
        return accountReply(a, "Registered");
    }

    private Map<String, Object> thirdPartyLogin(JsonObject p) {
        String type = str(p, "authtype");
        String uid = str(p, "authpassword");
        Account a = null;
        for (Account x : accounts) {
            if (type.equals(x.authtype) && uid.equals(x.password)) {
                a = x;
            }
        }
        if (a == null) {
            a = newAccount(type, str(p, "authname"), uid);
            a.name = str(p, "name");
            String g = str(p, "sex").toLowerCase(Locale.ROOT);
            a.sex = g.startsWith("m") ? "1" : g.startsWith("f") ? "0" : "2";
            a.qq = str(p, "qq");
            a.telephone = str(p, "telephone");
            a.weixin = str(p, "weixin");
            a.email = str(p, "email");
            a.photo = str(p, "photo");
        }
        return accountReply(a, "Login successful");
    }

    private Account newAccount(String type, String authname, String password) {
        Account a = new Account();
        a.userid = String.valueOf(nextUserId++);
        a.sid = UUID.randomUUID().toString().replace("-", "");
        a.authtype = type;
        a.authname = authname;
        a.password = password;
        accounts.add(a);
        return a;
    }

    private Map<String, Object> accountReply(Account a, String desc) {
        Map<String, Object> r = ok(desc);
        r.put("userid", a.userid);
        r.put("sid", a.sid);
        r.put("name", a.name);
        r.put("sex", a.sex);
        r.put("qq", a.qq);
        r.put("weixin", a.weixin);
        r.put("telephone", a.telephone);
        r.put("email", a.email);
        r.put("photo", a.photo);
        return r;
    }

    private Account bySid(String userid, String sid) {
        for (Account a : accounts) {
            if (a.userid.equals(userid) && a.sid.equals(sid)) {
                return a;
            }
        }
        return null;
    }

    private Account byUserId(String userid) {
        for (Account a : accounts) {
            if (a.userid.equals(userid)) {
                return a;
            }
        }
        return null;
    }

    private Account byEmail(String email) {
        for (Account a : accounts) {
            if ("email".equals(a.authtype) && a.authname.equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    private void changeCoins(Account a, int delta, String type, String desc) {
        a.coins += delta;
        a.updateIndex++;
        addHistory(a, type, String.valueOf(Math.abs(delta)), desc, "T" + (nextTrade++));
    }

    private void addHistory(Account a, String type, String coins, String desc, String tradeno) {
        Map<String, String> h = new LinkedHashMap<>();
        h.put("type", type);
        h.put("coins", coins);
        h.put("description", desc);
        h.put("time", time(new Date()));
        h.put("tradeno", tradeno);
        a.history.add(0, h);
    }

    private void extendVip(Account a, int months, String type) {
        Calendar c = Calendar.getInstance();
        if (a.vipEnd != null && a.vipEnd.after(c.getTime())) {
            c.setTime(a.vipEnd);
        }
        c.add(Calendar.MONTH, months);
        a.vipEnd = c.getTime();
        a.updateIndex++;
        addHistory(a, type, "0", "VIP " + months + " month(s), until " + time(a.vipEnd), "T" + (nextTrade++));
    }

    /** Records an order; with a history type, also a history line of its fee. Returns its trade number. */
    private String recordOrder(Account a, String code, JsonObject p, String historyType) {
        Map<String, String> o = new LinkedHashMap<>();
        String tradeno = "T" + (nextTrade++);
        o.put("tradeno", tradeno);
        o.put("code", code);
        o.put("userid", a.userid);
        for (Map.Entry<String, JsonElement> e : p.entrySet()) {
            o.put(e.getKey(), str(p, e.getKey()));
        }
        orders.add(o);
        if (historyType != null) {
            addHistory(a, historyType, str(p, "fee"), "Order " + str(p, "descinfo"), tradeno);
        }
        return tradeno;
    }

    private void fillConfig(Map<String, Object> r) {
        String b = base();
        String[][] defaults = {
                {"RefreshTime", "30"}, {"prefixShareUrl", b + "share"}, {"GiftCardUrl", b + "giftcard"},
                {"RecommendCodeUrl", b + "recommend"}, {"StoreVerifyAd", "0"}, {"googleAdRewordCoins", "1"},
                {"googleAdRewordTime", "3"}, {"Help_en", b + "help"}, {"shareUrl_zh_hans", b + "share"},
                {"shareAudioUrl_zh_hans", b + "share"}, {"shareImage_zh_hans", b + "files/share.png"},
                {"OnlineMusicCount", "1"}, {"DemoLanguageVersion", "1"}, {"charge_version", "1"},
                {"AnchorDetailVersion", "1"}, {"RecordPrice", "10"}, {"LocalMusicPrice", "0"},
                {"FreeSaveTextSize", "1000"}, {"MaxTextSize", "20000"}, {"ChargeWhenSave", "0"},
                {"AboutContact1", "E-mail: support@texttomp3.example"}, {"AboutContact2", "Web: " + b + "help"},
                {"No3applyopen", "0"}, {"No3applytimespan", "120"},
        };
        for (String[] d : defaults) {
            if (!r.containsKey(d[0])) {
                r.put(d[0], d[1]);
            }
        }
    }

    private Map<String, Object> onlineMusics() {
        String[][] groups = {{"Calm", "calm.wav", "deep.wav"}, {"Bright", "bright.wav"}};
        List<Map<String, Object>> items = new ArrayList<>();
        int id = 1;
        for (String[] g : groups) {
            List<Map<String, String>> list = new ArrayList<>();
            for (int i = 1; i < g.length; i++) {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("id", "m" + (id++));
                m.put("name", g[i]);
                m.put("url", base() + "files/music/" + g[i]);
                m.put("score", "5");
                m.put("size", String.format(Locale.US, "%.1f", new File(filesDir, "music/" + g[i]).length() / 1024.0 / 1024.0));
                list.add(m);
            }
            Map<String, Object> group = new LinkedHashMap<>();
            group.put("name", g[0]);
            group.put("item", list);
            items.add(group);
        }
        Map<String, Object> r = ok("");
        r.put("items", items);
        return r;
    }

    private Map<String, Object> anchorDetail(String voice) {
        String[] v = voice.split("\\|");
        Map<String, String> anchor = new LinkedHashMap<>();
        anchor.put("name", v[0]);
        anchor.put("country", v[2]);
        anchor.put("character", v[3] + " voice");
        anchor.put("desc", v[0] + " reads " + v[2] + " texts in a clear " + v[3].toLowerCase(Locale.ROOT) + " voice.");
        anchor.put("price", PRICE_TIERS);
        anchor.put("url", base() + "files/samples/" + v[1] + ".wav");
        List<Map<String, String>> samples = new ArrayList<>();
        for (String kind : new String[]{"Story", "News"}) {
            Map<String, String> s = new LinkedHashMap<>();
            s.put("name", kind);
            s.put("desc", kind + " read by " + v[0]);
            s.put("url", base() + "files/samples/" + v[1] + "_" + kind.toLowerCase(Locale.ROOT) + ".wav");
            samples.add(s);
        }
        Map<String, Object> d = ok("");
        d.put("anchor", anchor);
        d.put("sample", samples);
        return d;
    }

    private Map<String, Object> anchors(JsonObject p) {
        String id = str(p, "anchorid");
        if (id.isEmpty()) {
            List<Map<String, Object>> all = new ArrayList<>();
            for (String v : VOICES) {
                all.add(anchorDetail(v));
            }
            Map<String, Object> r = ok("");
            r.put("anchors", all);
            return r;
        }
        for (String v : VOICES) {
            String[] f = v.split("\\|");
            if (f[0].equals(id) || f[1].equals(id)) {
                return anchorDetail(v);
            }
        }
        return fail("1", "Unknown anchor " + id);
    }

    private Map<String, Object> languageSamples() {
        String[][] samples = {{"Joanna", "A bedtime story"}, {"Matthew", "Morning news"}, {"Amy", "A short poem"},
                {"Brian", "Travel tips"}, {"Hans", "Ein Gedicht"}, {"Lea", "Une histoire"}};
        List<Map<String, String>> items = new ArrayList<>();
        int id = 1;
        for (String[] s : samples) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("id", String.valueOf(id++));
            m.put("anchorName", s[0].equals("Lea") ? "Léa" : s[0]);
            m.put("title", s[1]);
            m.put("url", base() + "files/samples/" + s[0] + "_demo.wav");
            items.add(m);
        }
        Map<String, Object> r = ok("");
        r.put("items", items);
        return r;
    }

    private Map<String, Object> products() {
        String[][] list = {
                {"t3_us_coins_100", "0", "0.99", "0.99", "100"}, {"t3_us_coins_500", "0", "4.99", "3.99", "500"},
                {"t3_us_coins_1200", "0", "9.99", "7.99", "1200"}, {"t3_us_coins_3000", "0", "19.99", "15.99", "3000"},
                {"t3_us_vip_12m", "1", "35.88", "24.99", "12"}, {"t3_us_vip_03m", "1", "8.99", "7.99", "3"},
                {"t3_us_vip_01m", "1", "2.99", "2.99", "1"},
        };
        List<Map<String, String>> product = new ArrayList<>();
        for (String[] p : list) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("productId", p[0]);
            m.put("productType", p[1]);
            m.put("price", p[2]);
            m.put("promotionPrice", p[3]);
            m.put("quantity", p[4]);
            product.add(m);
        }
        Map<String, Object> r = ok("");
        r.put("product", product);
        return r;
    }

    // ---- helpers ----

    private static Map<String, Object> ok(String desc) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "0");
        r.put("descinfo", desc);
        return r;
    }

    private static Map<String, Object> fail(String status, String desc) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", status);
        r.put("descinfo", desc);
        return r;
    }

    private static Map<String, Object> notLoggedIn() {
        return fail("10", "Please log in first");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int toInt(String s) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String time(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d);
    }

    /** Writes a 16 kHz mono 16-bit WAV of the given tones (a chord), fading in and out. */
    static void writeTone(File f, double[] freqs, int ms) throws IOException {
        f.getParentFile().mkdirs();
        int rate = 16000;
        int n = rate * ms / 1000;
        byte[] data = new byte[44 + n * 2];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * 2);
        for (int i = 0; i < n; i++) {
            double v = 0;
            for (double fr : freqs) {
                v += Math.sin(2 * Math.PI * fr * i / rate);
            }
            double env = Math.min(1.0, Math.min(i, n - i) / (rate * 0.05));
            b.putShort((short) (v / freqs.length * 8000 * env));
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }
}
