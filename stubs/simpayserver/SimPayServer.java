/*
 * Stand-in for the SimPay server, which can't be had: it does the server's work here on this
 * machine, for real, with its own state in memory (loaded from stubs/seed.json at start and on
 * reset()). What it answers is what the app asks for, as written down in shared/server-api.md.
 *
 *  - https://localhost:8443/simpay/api.php   POST {"fun": NAME, "params": {...}} (any path ending
 *                                            in /api.php); any path ending in jsonerror.php is logged
 *  - https://localhost:8443/simpay/web/...   projects.php, project.php, messages.php, sales.php,
 *                                            settings.php, wvexit.php (plain HTML for the WebViews)
 *  - http://localhost:8080/logos/<file>      project logos (stubs/logos/ and uploaded ones)
 *
 * TLS key: PKCS12 target/tls/server.p12 (password "simpay"), or system property simpay.keystore.
 * Paths are relative to the working directory (the project root when run by Maven).
 */
package simpayserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimPayServer {
    static final int HTTPS_PORT = 8443, HTTP_PORT = 8080;
    static final String LOGO_URL = "localhost:8080/logos/";   // pLogofile: host/path, no scheme
    static final Path SEED = Paths.get("stubs", "seed.json"), LOGOS = Paths.get("stubs", "logos");
    static final String EXIT = "/simpay/web/wvexit.php?success=true";

    static class User { int id; String name, password, pin, passhash; boolean byUser; }
    static class Project { int id; String name, company, desc, curLong, curShort, max, logo; }
    static class Account { int id, uId, pId; String key, validTill; long cents; }
    static class Message { int id, uId, pId; String type, created, subject, text; JSONObject attachment; boolean handed; }
    static class Tx { int pId, from, to, bonus; long cents; String time, comment, note; }

    /** A refused call: the reply gets a status other than "ok" and this message. */
    @SuppressWarnings("serial")
    static class Refused extends RuntimeException { Refused(String m) { super(m); } }

    private static SimPayServer running;

    private final Map<Integer, User> users = new TreeMap<>();
    private final Map<Integer, Project> projects = new TreeMap<>();
    private final Map<Integer, Account> accounts = new TreeMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Tx> transactions = new ArrayList<>();
    private final Set<String> collected = new HashSet<>();
    private final Map<String, byte[]> uploadedLogos = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int appVersion, minAppVersion;
    private HttpsServer https;
    private HttpServer http;
    private ExecutorService pool;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("SimPay stand-in server: https://localhost:" + HTTPS_PORT + "/simpay/api.php, web pages "
                + "https://localhost:" + HTTPS_PORT + "/simpay/web/, logos http://localhost:" + HTTP_PORT + "/logos/");
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM; later calls return the running one. */
    public static synchronized SimPayServer start() {
        if (running == null) {
            SimPayServer s = new SimPayServer();
            try {
                s.load();
                s.open();
            } catch (Exception e) {
                s.stop();
                throw new IllegalStateException("SimPay stand-in server could not start: " + e, e);
            }
            running = s;
        }
        return running;
    }

    /** Drops every change and loads stubs/seed.json again. */
    public synchronized void reset() {
        try {
            load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad " + SEED, e);
        }
    }

    public void stop() {
        if (https != null) https.stop(0);
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        synchronized (SimPayServer.class) {
            if (running == this) running = null;
        }
    }

    // ---- setup ----

    private synchronized void load() throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(SEED), StandardCharsets.UTF_8));
        users.clear(); projects.clear(); accounts.clear(); messages.clear();
        transactions.clear(); collected.clear(); uploadedLogos.clear();
        appVersion = seed.getInt("AppVersion");
        minAppVersion = seed.getInt("minAppVersion");
        JSONArray a = seed.getJSONArray("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User();
            u.id = o.getInt("uId"); u.name = o.getString("uName"); u.password = o.getString("password");
            u.pin = o.getString("PIN"); u.byUser = o.getBoolean("uNameByUser");
            u.passhash = passhash(u.id, u.password);
            users.put(u.id, u);
        }
        a = seed.getJSONArray("projects");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Project p = new Project();
            p.id = o.getInt("pId"); p.name = o.getString("pName"); p.company = o.getString("uCompany");
            p.desc = o.getString("pDescShort"); p.curLong = o.getString("pCurrencyLong");
            p.curShort = o.getString("pCurrencyShort"); p.max = o.getString("pMaxTransAmount"); p.logo = o.getString("logo");
            projects.put(p.id, p);
        }
        a = seed.getJSONArray("accounts");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Account c = new Account();
            c.id = o.getInt("aId"); c.uId = o.getInt("uId"); c.pId = o.getInt("pId"); c.key = o.getString("aKey");
            c.cents = cents(o.getString("aValue")); c.validTill = o.getString("aKeyValidTill");
            accounts.put(c.id, c);
        }
        a = seed.getJSONArray("messages");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Message m = new Message();
            m.id = o.getInt("mId"); m.uId = o.getInt("uId"); m.type = o.getString("mType"); m.created = o.getString("mCreated");
            m.subject = o.getString("mSubject"); m.text = o.getString("mText"); m.pId = o.isNull("pId") ? 0 : o.getInt("pId");
            if (o.has("aId")) m.attachment = attachment(accounts.get(o.getInt("aId")));
            messages.add(m);
        }
    }

    /** TLS with the stand-in's localhost key, for this server and for servers the tests craft. */
    public static SSLContext ssl() throws Exception {
        char[] pass = "simpay".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("simpay.keystore", "target/tls/server.p12")))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private void open() throws Exception {
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "simpay-server"); t.setDaemon(true); return t; });
        InetAddress lo = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(lo, HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl()));
        https.createContext("/", this::serveHttps);
        https.setExecutor(pool);
        http = HttpServer.create(new InetSocketAddress(lo, HTTP_PORT), 0);
        http.createContext("/", this::serveLogo);
        http.setExecutor(pool);
        https.start();
        http.start();
    }

    // ---- HTTP plumbing ----

    private void serveHttps(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.endsWith("/api.php")) {
                send(ex, 200, "application/json; charset=utf-8", api(text(body, ex.getRequestHeaders().getFirst("Content-Type"))));
            } else if (path.endsWith("jsonerror.php")) {
                System.out.println("[SimPayServer] JSON error report from the app:\n" + text(body, null));
                send(ex, 200, "text/plain", "ok");
            } else if (path.startsWith("/simpay/web/")) {
                web(ex, path.substring("/simpay/web/".length()), body);
            } else {
                send(ex, 404, "text/html; charset=utf-8", page("Not found", "<p>Not found.</p>"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "server error: " + e);
        } finally {
            ex.close();
        }
    }

    private void serveLogo(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), name = path.startsWith("/logos/") ? path.substring(7) : "";
            byte[] data = null;
            if (name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*")) {
                synchronized (this) { data = uploadedLogos.get(name); }
                if (data == null && Files.isRegularFile(LOGOS.resolve(name))) data = Files.readAllBytes(LOGOS.resolve(name));
            }
            if (data == null) send(ex, 404, "text/plain", "no such logo");
            else send(ex, 200, name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg", data);
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) ex.getResponseBody().write(data);
    }

    /** The app and curl send UTF-8 without saying so; a body that is not UTF-8 is read as ISO-8859-1. */
    static String text(byte[] b, String contentType) {
        Matcher m = Pattern.compile("(?i)charset=\"?([\\w.:-]+)").matcher(contentType == null ? "" : contentType);
        if (m.find()) {
            try { return new String(b, m.group(1)); } catch (IOException e) { /* unknown charset: guess below */ }
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, StandardCharsets.ISO_8859_1);
        }
    }

    /** JSON with every non-ASCII character escaped, so the reader's charset does not matter. */
    static String ascii(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c < 0x80) b.append(c); else b.append(String.format("\\u%04x", (int) c));
        }
        return b.toString();
    }

    // ---- API ----

    private synchronized String api(String body) {
        JSONObject reply = new JSONObject();
        String fun = "?", user = "";
        try {
            reply.put("serverActive", "true").put("AppVersion", appVersion).put("minAppVersion", minAppVersion);
            try {
                JSONObject req = new JSONObject(body);
                fun = req.optString("fun");
                JSONObject p = req.optJSONObject("params");
                if (p == null) p = new JSONObject();
                user = p.optString("user");
                reply.put("result", call(fun, p));
                reply.put("status", "ok");
            } catch (Refused e) {
                reply.put("status", "error").put("message", e.getMessage());
            } catch (JSONException e) {
                reply.put("status", "error").put("message", "bad request: " + e.getMessage());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("[SimPayServer] " + fun + " (" + user + ") -> " + reply.optString("status") + " " + reply.optString("message"));
        return ascii(reply.toString());
    }

    private JSONObject call(String fun, JSONObject p) throws JSONException {
        if (fun.equals("createNew")) return createNew(p);
        if (fun.equals("login")) return login(p);
        User u = byName(p.optString("user"));
        if (u == null || !u.passhash.equals(p.optString("passhash"))) throw new Refused("access denied");
        switch (fun) {
            case "listProjects": return listProjects(u, p);
            case "listAllProjects": return listAllProjects(p);
            case "getProject": return getProject(u, p);
            case "getMessage": return getMessage(u);
            case "setUsername": checkPin(u, p); return setUsername(u, p.optString("username"));
            case "setPassword": checkPin(u, p); return setPassword(u, p.optString("password"));
            case "setPIN": checkPin(u, p); u.pin = p.optString("newPIN"); return new JSONObject().put("success", "true");
            case "openTransaction": return openTransaction(u, p.optString("code"));
            case "receiveQRCode": return receiveQRCode(u, p.optString("code"), p.optString("comment"), p.optInt("bonus"));
            default: throw new Refused("unknown function " + fun);
        }
    }

    static void checkPin(User u, JSONObject p) {
        if (!u.pin.equals(p.optString("PIN"))) throw new Refused("access denied");
    }

    private JSONObject createNew(JSONObject p) throws JSONException {
        String pin = p.optString("PIN");
        if (pin.length() < 4) throw new Refused("PIN too short");
        User u = new User();
        u.id = users.isEmpty() ? 1 : Collections.max(users.keySet()) + 1;
        do { u.name = "user" + (100000 + random.nextInt(900000)); } while (byName(u.name) != null);
        u.password = randomHex(8);
        u.passhash = passhash(u.id, u.password);
        u.pin = pin;
        users.put(u.id, u);
        return new JSONObject().put("user", new JSONObject().put("uName", u.name).put("uPassword", u.passhash));
    }

    /** errno "1": no such user; errno "2": wrong password. */
    private JSONObject login(JSONObject p) throws JSONException {
        User u = byName(p.optString("user"));
        if (u == null) return new JSONObject().put("success", "false").put("errno", "1");
        if (!u.password.equals(p.optString("password"))) return new JSONObject().put("success", "false").put("errno", "2");
        return new JSONObject().put("success", "true").put("user", u.name).put("passhash", u.passhash)
                .put("uNameGenerated", u.byUser ? 0 : 1);
    }

    private JSONObject listProjects(User u, JSONObject p) throws JSONException {
        JSONArray list = new JSONArray();
        List<Project> own = new ArrayList<>();
        for (Project pr : sortedProjects()) if (account(u.id, pr.id) != null) own.add(pr);
        for (Project pr : page(own, p)) {
            list.put(new JSONObject().put("pId", "" + pr.id).put("pName", pr.name).put("uCompany", pr.company)
                    .put("pCurrencyShort", pr.curShort).put("pLogofile", LOGO_URL + pr.logo)
                    .put("account", new JSONObject().put("aValue", money(account(u.id, pr.id).cents))));
        }
        return new JSONObject().put("projects", list);
    }

    private JSONObject listAllProjects(JSONObject p) throws JSONException {
        JSONArray list = new JSONArray();
        for (Project pr : page(sortedProjects(), p)) {
            list.put(new JSONObject().put("pId", "" + pr.id).put("pName", pr.name).put("uCompany", pr.company)
                    .put("pUsers", "" + members(pr.id)).put("pLogofile", LOGO_URL + pr.logo));
        }
        return new JSONObject().put("projects", list);
    }

    private JSONObject getProject(User u, JSONObject p) throws JSONException {
        JSONObject q = p.optJSONObject("project");
        Project pr = projects.get(q == null ? 0 : q.optInt("pId"));
        JSONObject project = new JSONObject(), account = new JSONObject();
        if (pr != null) {
            project.put("pId", "" + pr.id).put("pName", pr.name).put("pDescShort", pr.desc).put("pCurrencyLong", pr.curLong)
                    .put("pCurrencyShort", pr.curShort).put("pLogofile", LOGO_URL + pr.logo).put("pMaxTransAmount", pr.max)
                    .put("uCompany", pr.company).put("pUsers", "" + members(pr.id));
            Account a = account(u.id, pr.id);
            if (a != null) account.put("aId", "" + a.id).put("aKey", a.key).put("aValue", money(a.cents)).put("aKeyValidTill", a.validTill);
        }
        return new JSONObject().put("project", project).put("account", account);
    }

    /** Hands out the caller's oldest message not handed out yet, once. */
    private JSONObject getMessage(User u) throws JSONException {
        Message next = null;
        for (Message m : messages) {
            if (m.uId == u.id && !m.handed && (next == null || m.created.compareTo(next.created) < 0)) next = m;
        }
        JSONObject result = new JSONObject();
        if (next != null) {
            next.handed = true;
            JSONObject m = new JSONObject().put("mId", "" + next.id).put("mType", next.type).put("mCreated", next.created)
                    .put("mSubject", next.subject).put("mText", next.text).put("pId", next.pId > 0 ? "" + next.pId : JSONObject.NULL);
            if (next.attachment != null) m.put("mAttachment", next.attachment);
            result.put("message", m);
        }
        return result;
    }

    private JSONObject setUsername(User u, String name) throws JSONException {
        JSONArray errors = new JSONArray();
        if (u.byUser) {
            error(errors, 0, "the user name was set already and can't be changed");
        } else {
            if (name.length() < 4) error(errors, 1, "user name too short (at least 4 characters)");
            if (name.startsWith("-") || name.endsWith("-")) error(errors, 5, "user name starts or ends with a hyphen");
            if (name.startsWith(".") || name.endsWith(".")) error(errors, 6, "user name starts or ends with a dot");
            if (name.contains("--")) error(errors, 7, "user name has two hyphens in a row");
            if (name.contains("..")) error(errors, 8, "user name has two dots in a row");
            User other = byNameIgnoreCase(name);
            if (other != null && other != u) error(errors, 9, "user name already registered");
        }
        if (errors.length() > 0) return failed(errors);
        u.name = name;
        u.byUser = true;
        return new JSONObject().put("success", "true").put("user", new JSONObject().put("uName", name));
    }

    private JSONObject setPassword(User u, String pw) throws JSONException {
        JSONArray errors = new JSONArray();
        if (pw.length() < 5) error(errors, 41, "password too short (at least 5 characters)");
        if (!pw.matches("(?s).*\\p{L}.*")) error(errors, 42, "password has no letter");
        if (!pw.matches("(?s).*\\d.*")) error(errors, 43, "password has no digit");
        if (pw.toLowerCase(Locale.ROOT).contains(u.name.toLowerCase(Locale.ROOT))) error(errors, 44, "password contains the user name");
        if (errors.length() > 0) return failed(errors);
        u.password = pw;
        u.passhash = passhash(u.id, pw);
        return new JSONObject().put("success", "true").put("passhash", u.passhash);
    }

    static void error(JSONArray errors, int nr, String text) throws JSONException {
        errors.put(new JSONObject().put("nr", nr).put("messsage", text));   // sic: "messsage", as the app reads it
    }

    static JSONObject failed(JSONArray errors) throws JSONException {
        return new JSONObject().put("success", "false").put("user", new JSONObject().put("errors", errors));
    }

    // ---- payments ----

    /** The payer's app sends the code it shows: is it a code of the caller's that can be paid? */
    private JSONObject openTransaction(User u, String code) throws JSONException {
        Account from = payer(code);
        JSONArray errors = new JSONArray();
        if (from == null || from.uId != u.id) error(errors, 0, "invalid code");
        else {
            if (collected.contains(code)) error(errors, 1, "code already collected");
            if (from.cents < amount(code)) error(errors, 15, "balance too low");
        }
        if (errors.length() > 0) return new JSONObject().put("transaction", new JSONObject().put("errors", errors));
        return new JSONObject().put("transaction", transaction(from, code));
    }

    /** The collector's app sends the scanned code: moves the amount from the payer's account to the collector's. */
    private JSONObject receiveQRCode(User u, String code, String note, int bonus) throws JSONException {
        Account from = payer(code), to = null;
        JSONArray errors = new JSONArray();
        if (from == null) error(errors, 0, "invalid code");
        else {
            if (collected.contains(code)) error(errors, 1, "code already collected");
            if (from.cents < amount(code)) error(errors, 15, "balance too low");
            if (from.uId == u.id) error(errors, 16, "no receiver: payer and collector are the same user");
            else if ((to = account(u.id, from.pId)) == null) error(errors, 17, "collector has no account in this project");
        }
        if (errors.length() > 0) return new JSONObject().put("transaction", new JSONObject().put("errors", errors));
        Tx t = new Tx();
        t.pId = from.pId; t.from = from.id; t.to = to.id; t.cents = amount(code); t.comment = comment(code);
        t.note = note; t.bonus = bonus; t.time = now(0);
        from.cents -= t.cents;
        to.cents += t.cents;
        collected.add(code);
        transactions.add(t);
        return new JSONObject().put("transaction", transaction(from, code).put("tId", "" + transactions.size()));
    }

    private JSONObject transaction(Account from, String code) throws JSONException {
        Project pr = projects.get(from.pId);
        return new JSONObject().put("tValue", money(amount(code))).put("tComment", comment(code))
                .put("project", new JSONObject().put("pId", "" + pr.id).put("pName", pr.name).put("pCurrencyShort", pr.curShort));
    }

    /** aId#cents#yyMMddHHmmss#comment#CHECK: the payer's account if the check value is right, else null. */
    private Account payer(String code) {
        String[] f = fields(code);
        if (f == null) return null;
        Account a = accounts.get(Integer.parseInt(f[0]));
        if (a == null || Long.parseLong(f[1]) <= 0) return null;
        String text = code.substring(0, code.length() - 32);
        return checkValue(text, a.key, users.get(a.uId).pin).equalsIgnoreCase(code.substring(code.length() - 32)) ? a : null;
    }

    static String[] fields(String code) {
        if (code == null || code.length() < 33 || code.charAt(code.length() - 33) != '#') return null;
        String[] f = code.substring(0, code.length() - 33).split("#", 4);
        if (f.length != 4 || !f[0].matches("\\d{1,9}") || !f[1].matches("\\d{1,12}") || !f[2].matches("\\d{12}")) return null;
        return f;
    }

    static long amount(String code) { return Long.parseLong(fields(code)[1]); }

    static String comment(String code) { String c = fields(code)[3]; return c.isEmpty() ? "-" : c; }

    /** Last 32 upper-case hex chars of SHA-256(text (UTF-8) ++ AES(PIN)(Base64-decoded aKey)), like the app. */
    public static String checkValue(String text, String aKey, String pin) {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(pin.getBytes(StandardCharsets.UTF_8), 16), "AES"));
            byte[] enc = aes.doFinal(Base64.getMimeDecoder().decode(aKey));
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(text.getBytes(StandardCharsets.UTF_8));
            String hex = hex(sha.digest(enc)).toUpperCase(Locale.ROOT);
            return hex.substring(32);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- web pages ----

    private void web(HttpExchange ex, String name, byte[] body) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Map<String, byte[]> files = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (ex.getRequestMethod().equals("POST")) {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
            if (b.find()) multipart(body, b.group(1), q, files);
            else q.putAll(query(new String(body, StandardCharsets.UTF_8)));
        }
        String html = "text/html; charset=utf-8";
        synchronized (this) {
            if (name.equals("wvexit.php")) { send(ex, 200, html, page("SimPay", "<p>Done.</p>")); return; }
            User u = byName(q.getOrDefault("uName", ""));
            if (u == null || !u.passhash.equals(q.get("sid"))) { send(ex, 403, html, page("SimPay", "<p>access denied</p>")); return; }
            String m = q.getOrDefault("m", "");
            Project pr = projects.get(toInt(q.get("pId")));
            if (name.equals("projects.php") && m.equals("join")) {
                if (pr == null) { send(ex, 404, html, page("SimPay", "<p>No such project.</p>")); return; }
                if (account(u.id, pr.id) == null) {
                    Account a = newAccount(u, pr);
                    tell(u, pr, a, "You joined " + pr.name, "<p>Your account at " + esc(pr.name) + " is ready.</p>");
                }
                redirect(ex);
            } else if (name.equals("projects.php") && m.equals("new")) {
                newProject(ex, u, q, files);
            } else if (name.equals("project.php") && m.equals("show")) {
                if (pr == null) { send(ex, 404, html, page("SimPay", "<p>No such project.</p>")); return; }
                Account a = account(u.id, pr.id);
                send(ex, 200, html, page(pr.name, "<table>" + row("Company", pr.company) + row("Description", pr.desc)
                        + row("Currency", pr.curLong + " (" + pr.curShort + ")") + row("Max. amount per payment", pr.max)
                        + row("Members", "" + members(pr.id)) + row("Your balance", a == null ? "no account" : money(a.cents) + " " + pr.curShort)
                        + "</table><p><img src=\"http://" + LOGO_URL + esc(pr.logo) + "\" alt=\"logo\"></p>"));
            } else if (name.equals("messages.php") && m.equals("list")) {
                StringBuilder s = new StringBuilder("<table><tr><th>Date (UTC)</th><th>Subject</th><th>Text</th></tr>");
                for (Message msg : messages) {
                    if (msg.uId == u.id) s.append("<tr><td>").append(esc(msg.created)).append("</td><td>").append(esc(msg.subject))
                            .append("</td><td>").append(msg.text).append("</td></tr>");
                }
                send(ex, 200, html, page("Messages", s + "</table>"));
            } else if (name.equals("sales.php") && m.equals("list")) {
                StringBuilder s = new StringBuilder("<table><tr><th>Date (UTC)</th><th>Project</th><th>Amount</th><th>Comment</th><th>Note</th><th>Bonus</th></tr>");
                for (Tx t : transactions) {
                    Account from = accounts.get(t.from), to = accounts.get(t.to);
                    if (from.uId != u.id && to.uId != u.id) continue;
                    Project p = projects.get(t.pId);
                    s.append("<tr><td>").append(esc(t.time)).append("</td><td>").append(esc(p.name)).append("</td><td>")
                            .append(from.uId == u.id ? "-" : "+").append(money(t.cents)).append(' ').append(esc(p.curShort))
                            .append("</td><td>").append(esc(t.comment)).append("</td><td>").append(esc(t.note))
                            .append("</td><td>").append(t.bonus).append("</td></tr>");
                }
                send(ex, 200, html, page("Sales", s + "</table>"));
            } else if (name.equals("settings.php") && m.equals("edit")) {
                StringBuilder s = new StringBuilder("<table>" + row("User name", u.name)
                        + row("Name chosen by", u.byUser ? "you" : "SimPay (generated)") + "</table><h2>Accounts</h2><table>");
                for (Account a : accounts.values()) {
                    if (a.uId == u.id) s.append(row(projects.get(a.pId).name, money(a.cents) + " " + projects.get(a.pId).curShort));
                }
                send(ex, 200, html, page("Settings", s + "</table>"));
            } else {
                send(ex, 404, html, page("SimPay", "<p>Not found.</p>"));
            }
        }
    }

    /** GET: the form; POST: registers the project (logo upload), the creator gets an account. */
    private void newProject(HttpExchange ex, User u, Map<String, String> f, Map<String, byte[]> files) throws IOException {
        List<String> errors = new ArrayList<>();
        String max = f.getOrDefault("pMaxTransAmount", "").trim();
        if (ex.getRequestMethod().equals("POST")) {
            if (f.getOrDefault("pName", "").trim().isEmpty()) errors.add("The project needs a name.");
            else for (Project p : projects.values()) if (p.name.equalsIgnoreCase(f.get("pName").trim())) errors.add("That name is taken.");
            if (f.getOrDefault("uCompany", "").trim().isEmpty()) errors.add("The company is missing.");
            if (f.getOrDefault("pCurrencyShort", "").trim().isEmpty()) errors.add("The currency is missing.");
            if (!max.isEmpty() && !max.matches("\\d{1,7}([.,]\\d{1,2})?")) errors.add("The max. amount is not a number.");
            if (errors.isEmpty()) {
                Project p = new Project();
                p.id = projects.isEmpty() ? 1 : Collections.max(projects.keySet()) + 1;
                p.name = f.get("pName").trim(); p.company = f.get("uCompany").trim();
                p.desc = f.getOrDefault("pDescShort", "").trim(); p.curShort = f.get("pCurrencyShort").trim();
                p.curLong = f.getOrDefault("pCurrencyLong", "").trim().isEmpty() ? p.curShort : f.get("pCurrencyLong").trim();
                p.max = new BigDecimal(max.isEmpty() ? "0" : max.replace(',', '.')).setScale(2, RoundingMode.HALF_UP).toPlainString();
                p.logo = "default.png";
                byte[] logo = files.get("logo");
                if (logo != null && logo.length > 0) {
                    String ext = f.getOrDefault("logo", "").toLowerCase(Locale.ROOT).replaceAll(".*\\.", "");
                    p.logo = "p" + p.id + "." + (ext.matches("png|gif|jpe?g") ? ext : "png");
                    uploadedLogos.put(p.logo, logo);
                }
                projects.put(p.id, p);
                Account a = newAccount(u, p);
                tell(u, p, a, "Your project " + p.name, "<p>Your project " + esc(p.name) + " is registered.</p>");
                redirect(ex);
                return;
            }
        }
        StringBuilder s = new StringBuilder();
        for (String e : errors) s.append("<p><b>").append(esc(e)).append("</b></p>");
        s.append("<form method=\"post\" enctype=\"multipart/form-data\" action=\"projects.php?m=new&amp;wv=1&amp;uName=")
                .append(esc(enc(u.name))).append("&amp;sid=").append(esc(enc(u.passhash))).append("\">");
        String[][] inputs = {{"pName", "Name"}, {"uCompany", "Company"}, {"pDescShort", "Short description"},
                {"pCurrencyLong", "Currency"}, {"pCurrencyShort", "Currency, short (e.g. EUR)"}, {"pMaxTransAmount", "Max. amount per payment (0: none)"}};
        for (String[] in : inputs) {
            s.append("<p>").append(in[1]).append("<br><input name=\"").append(in[0]).append("\" value=\"")
                    .append(esc(f.getOrDefault(in[0], ""))).append("\"></p>");
        }
        s.append("<p>Logo<br><input type=\"file\" name=\"logo\" accept=\"image/*\"></p><p><input type=\"submit\" value=\"Register\"></p></form>");
        send(ex, errors.isEmpty() ? 200 : 400, "text/html; charset=utf-8", page("New project", s.toString()));
    }

    static void redirect(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Location", EXIT);
        ex.sendResponseHeaders(302, -1);
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>\n" + body + "\n</body></html>\n";
    }

    static String row(String k, String v) { return "<tr><th>" + esc(k) + "</th><td>" + esc(v) + "</td></tr>"; }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** multipart/form-data: text fields into fields; a file's bytes into files, its file name into fields. */
    static void multipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
            int start = pos + delim.length + 2, next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) return;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            Matcher n = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(head), fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (n.find()) {
                if (fn.find()) { fields.put(n.group(1), fn.group(1)); files.put(n.group(1), content); }
                else fields.put(n.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- state helpers ----

    private Account newAccount(User u, Project p) {
        Account a = new Account();
        a.id = accounts.isEmpty() ? 101 : Collections.max(accounts.keySet()) + 1;
        a.uId = u.id; a.pId = p.id; a.cents = 0; a.validTill = now(730);
        byte[] key = new byte[16];
        random.nextBytes(key);
        a.key = Base64.getEncoder().encodeToString(key);
        accounts.put(a.id, a);
        return a;
    }

    /** Queues a system message that carries the account to the user's app. */
    private void tell(User u, Project p, Account a, String subject, String text) {
        Message m = new Message();
        m.id = messages.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        m.uId = u.id; m.pId = p.id; m.type = "system"; m.created = now(0); m.subject = subject; m.text = text;
        m.attachment = attachment(a);
        messages.add(m);
    }

    private JSONObject attachment(Account a) {
        try {
            return new JSONObject()
                    .put("account", new JSONObject().put("pId", "" + a.pId).put("aId", "" + a.id).put("aKey", a.key).put("aKeyValidTill", a.validTill))
                    .put("project", new JSONObject().put("pName", projects.get(a.pId).name));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private User byName(String name) {
        for (User u : users.values()) if (u.name.equals(name)) return u;
        return null;
    }

    private User byNameIgnoreCase(String name) {
        for (User u : users.values()) if (u.name.equalsIgnoreCase(name)) return u;
        return null;
    }

    private Account account(int uId, int pId) {
        for (Account a : accounts.values()) if (a.uId == uId && a.pId == pId) return a;
        return null;
    }

    private int members(int pId) {
        int n = 0;
        for (Account a : accounts.values()) if (a.pId == pId) n++;
        return n;
    }

    private List<Project> sortedProjects() {
        List<Project> l = new ArrayList<>(projects.values());
        l.sort(Comparator.comparing((Project p) -> p.name, String.CASE_INSENSITIVE_ORDER).thenComparingInt(p -> p.id));
        return l;
    }

    static <T> List<T> page(List<T> l, JSONObject p) {
        int from = Math.min(Math.max(p.optInt("offset", 0), 0), l.size()), limit = p.optInt("limit", 0);
        return l.subList(from, limit > 0 ? Math.min(l.size(), from + limit) : l.size());
    }

    static String passhash(int uId, String password) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest((uId + ":" + password + ":simpay-stand-in").getBytes(StandardCharsets.UTF_8));
            return hex(h);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    static String money(long cents) { return String.format(Locale.ROOT, "%d.%02d", cents / 100, cents % 100); }

    static long cents(String value) { return new BigDecimal(value).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact(); }

    static int toInt(String s) { return s != null && s.matches("\\d{1,9}") ? Integer.parseInt(s) : 0; }

    static String now(int plusDays) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() + plusDays * 86400000L));
    }
}
