package com.brilanor.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the account/controller server (https://bingwa-express-account.example, and
 * https://bingwa-account.example for update downloads), which also stands for the licence server
 * and therefore always refuses: no paid and no free access, no activation, nothing to pay.
 *
 * A local HTTPS server on port 443 of a free 127.x.y.z address, with the self-signed certificate in
 * stubs/server/server.p12. The JVM reaches it through -Djdk.net.hosts.file (this writes that file
 * at start, pointing both host names here) and trusts it through -Djavax.net.ssl.trustStore
 * (stubs/server/truststore.p12); both are set in pom.xml's stubs.argLine. Accounts, sessions,
 * snapshots, remote commands and their results live in memory; /be-codes and /updates/check answer
 * from stubs/server/be-codes.json and releases.json; stubs/server/remote-commands.json lists
 * commands queued at each start. As a JUnit rule it starts before each test and stops after it.
 */
public final class AccountServer extends ExternalResource {
    private static final Path DATA = Paths.get("stubs", "server");
    private static final String[] HOSTS = {"bingwa-express-account.example", "bingwa-account.example"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> resetTokens = new HashMap<>();
    private final Map<String, JSONObject> snapshots = new HashMap<>();
    private final Map<String, List<JSONObject>> commands = new HashMap<>();
    private final Map<String, JSONObject> results = new LinkedHashMap<>();
    private final Map<String, JSONObject> states = new HashMap<>();
    private final List<JSONObject> releases = new ArrayList<>();
    private final Map<String, byte[]> apks = new HashMap<>();
    private JSONObject beCodes;
    private int commandSerial;
    private HttpsServer server;
    private String address;

    @Override protected void before() throws Throwable { start(); }

    @Override protected void after() { stop(); }

    /** Binds a free loopback address and points the hosts file at it; data files load on the first start. */
    public synchronized void start() throws Exception {
        if (server != null) return;
        if (beCodes == null) loadData();
        bind();
    }

    private void loadData() throws Exception {
        beCodes = new JSONObject(read("be-codes.json"));
        JSONArray listed = new JSONObject(read("releases.json")).getJSONArray("releases");
        for (int i = 0; i < listed.length(); i++) {
            JSONObject release = listed.getJSONObject(i);
            String apk = release.optString("apk", "");
            addRelease(release, apk.isEmpty() ? null : Files.readAllBytes(DATA.resolve(apk)));
        }
        JSONArray queued = new JSONObject(read("remote-commands.json")).getJSONArray("commands");
        for (int i = 0; i < queued.length(); i++) {
            JSONObject command = queued.getJSONObject(i);
            queueCommand(command.getString("phone"), command.getString("type"), command.optJSONObject("payload"));
        }
    }

    private void bind() throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "stubserver".toCharArray();
        try (InputStream in = new FileInputStream(DATA.resolve("server.p12").toFile())) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        ssl.init(factory.getKeyManagers(), null, null);
        // Several JVMs on this machine may each run one: each binds its own 127.x.y.z.
        for (int attempt = 0; server == null; attempt++) {
            String candidate = "127." + (1 + RANDOM.nextInt(254)) + "." + RANDOM.nextInt(256) + "." + (1 + RANDOM.nextInt(254));
            try {
                server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(candidate), 443), 16);
                address = candidate;
            } catch (BindException taken) {
                if (attempt > 50) throw taken;
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        writeHosts(address + " " + String.join(" ", HOSTS) + "\n");
    }

    /** Stops it; the host names then resolve nowhere, as without a server. */
    public void stop() {
        HttpsServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running == null) return;
        // Outside the lock: stopping waits for the request in hand, which needs the lock.
        running.stop(0);
        try {
            writeHosts("");
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /** The JVM's hosts file: this machine's /etc/hosts, plus the given line. */
    private static void writeHosts(String line) throws IOException {
        String hostsFile = System.getProperty("jdk.net.hosts.file");
        if (hostsFile == null) throw new IllegalStateException("Run with pom.xml's stubs.argLine (jdk.net.hosts.file)");
        Path hosts = Paths.get(hostsFile);
        Files.createDirectories(hosts.toAbsolutePath().getParent());
        String system = Files.isReadable(Paths.get("/etc/hosts")) ? read(Paths.get("/etc/hosts")) : "127.0.0.1 localhost\n";
        Files.write(hosts, (system + "\n" + line).getBytes(StandardCharsets.UTF_8));
    }

    /** The loopback address that the host names point to while it runs. */
    public synchronized String address() { return address; }

    /** Queues a remote command for the account's phone and returns its id. */
    public synchronized String queueCommand(String phone, String type, JSONObject payload) {
        String id = "cmd-" + (++commandSerial);
        JSONObject command = new JSONObject();
        put(command, "id", id);
        put(command, "type", type);
        put(command, "payload", payload == null ? new JSONObject() : payload);
        commands.computeIfAbsent(phone, key -> new ArrayList<>()).add(command);
        return id;
    }

    /** The last result the app reported for the command ({commandId, status, result}), or null. */
    public synchronized JSONObject commandResult(String commandId) { return copy(results.get(commandId)); }

    /** The state the account's device last published, or null. */
    public synchronized JSONObject remoteState(String phone) { return copy(states.get(phone)); }

    /** The account kept for the phone ({phone, pin, questions, devices}), or null. */
    public synchronized JSONObject account(String phone) { return copy(accounts.get(phone)); }

    /** The snapshot the account last uploaded with PUT /sync, or null. */
    public synchronized JSONObject snapshot(String phone) { return copy(snapshots.get(phone)); }

    /** Publishes a release with the given APK; /updates/check offers it to older builds. */
    public synchronized JSONObject publishRelease(int versionCode, String versionName, String notes,
                                                  boolean mandatory, byte[] apk) {
        JSONObject release = new JSONObject();
        put(release, "versionCode", versionCode);
        put(release, "versionName", versionName);
        put(release, "releaseNotes", notes);
        put(release, "mandatory", mandatory);
        put(release, "channel", "production");
        return copy(addRelease(release, apk));
    }

    private JSONObject addRelease(JSONObject release, byte[] apk) {
        JSONObject copy = copy(release);
        copy.remove("apk");
        put(copy, "id", "r" + (releases.size() + 1));
        if (apk != null) {
            String path = "/updates/download/" + copy.optString("id") + ".apk";
            put(copy, "downloadPath", path);
            put(copy, "sha256", sha256(apk));
            apks.put(path, apk);
        }
        releases.add(copy);
        return copy;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            synchronized (this) { reply = answer(exchange, route, query(exchange), request); }
        } catch (Refusal refusal) {
            code = refusal.code;
            reply = error(refusal.getMessage());
        } catch (Exception error) {
            code = 400;
            reply = error("Bad request: " + error.getMessage());
        }
        byte[] bytes = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply instanceof byte[]
                ? "application/vnd.android.package-archive" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private Object answer(HttpExchange exchange, String route, Map<String, String> query, JSONObject request) throws Exception {
        switch (route) {
            case "POST /signup": {
                String phone = required(request, "phone");
                String pin = required(request, "pin");
                if (accounts.containsKey(phone)) throw new Refusal(409, "An account already exists for this phone number");
                JSONArray questions = request.optJSONArray("questions");
                JSONObject account = new JSONObject().put("phone", phone).put("pin", pin)
                        .put("questions", questions == null ? new JSONArray() : questions)
                        .put("devices", new JSONObject());
                accounts.put(phone, account);
                return signIn(account, request);
            }
            case "POST /login": {
                JSONObject account = accounts.get(request.optString("phone", ""));
                if (account == null || !account.getString("pin").equals(request.optString("pin", ""))) {
                    throw new Refusal(401, "Wrong phone number or PIN");
                }
                return signIn(account, request);
            }
            case "GET /forgot/questions":
                return new JSONObject().put("questions", questionTexts(existing(query.get("phone"))));
            case "POST /forgot/verify": {
                JSONObject account = existing(request.optString("phone", ""));
                checkAnswers(account, request.optJSONArray("answers"));
                String resetToken = UUID.randomUUID().toString();
                resetTokens.put(resetToken, account.getString("phone"));
                return new JSONObject().put("resetToken", resetToken);
            }
            case "POST /forgot/reset": {
                String phone = resetTokens.get(request.optString("resetToken", ""));
                if (phone == null || !phone.equals(request.optString("phone", ""))) throw new Refusal(403, "The reset has expired. Answer the questions again.");
                resetTokens.remove(request.optString("resetToken", ""));
                accounts.get(phone).put("pin", required(request, "newPin"));
                return new JSONObject().put("message", "PIN reset");
            }
            default: break;
        }
        if (route.startsWith("GET /updates/download/")) {
            signedIn(exchange);
            byte[] apk = apks.get(exchange.getRequestURI().getPath());
            if (apk == null) throw new Refusal(404, "No such release");
            return apk;
        }
        JSONObject account = signedIn(exchange);
        String phone = account.getString("phone");
        switch (route) {
            case "GET /me": return me(account);
            case "GET /account/questions": return new JSONObject().put("questions", questionTexts(account));
            case "POST /account/change-pin":
                checkAnswers(account, request.optJSONArray("answers"));
                account.put("pin", required(request, "newPin"));
                return new JSONObject().put("message", "PIN changed");
            case "GET /subscription/instructions":
            case "GET /subscription/offline-kit":
                throw new Refusal(403, "No subscription is offered for this account");
            case "POST /subscription/activate":
            case "POST /subscription/offline-activate":
                throw new Refusal(403, "Subscription activation was refused");
            case "PUT /sync": {
                JSONObject snapshot = request.optJSONObject("snapshot");
                if (snapshot == null) snapshots.remove(phone); else snapshots.put(phone, snapshot);
                return new JSONObject().put("stored", snapshot != null);
            }
            case "GET /sync": {
                JSONObject snapshot = snapshots.get(phone);
                return snapshot == null ? new JSONObject() : new JSONObject().put("snapshot", snapshot);
            }
            case "GET /be-codes": return beCodes;
            case "GET /updates/check": {
                int current = Integer.parseInt(query.getOrDefault("versionCode", "0"));
                JSONObject newest = null;
                for (JSONObject release : releases) {
                    if (release.optString("channel").equals(query.get("channel")) && release.optInt("versionCode") > current
                            && (newest == null || release.optInt("versionCode") > newest.optInt("versionCode"))) newest = release;
                }
                JSONObject reply = new JSONObject().put("releaseRevision", releases.size()).put("updateAvailable", newest != null);
                return newest == null ? reply : reply.put("release", newest);
            }
            case "GET /remote/commands": {
                int limit = Math.max(1, Math.min(25, Integer.parseInt(query.getOrDefault("limit", "10"))));
                List<JSONObject> pending = commands.getOrDefault(phone, new ArrayList<>());
                return new JSONObject().put("commands", new JSONArray(pending.subList(0, Math.min(limit, pending.size()))));
            }
            case "POST /remote/command-result": {
                String id = required(request, "commandId");
                commands.getOrDefault(phone, new ArrayList<>()).removeIf(command -> id.equals(command.optString("id")));
                results.put(id, request);
                return new JSONObject();
            }
            case "PUT /remote/state":
                states.put(phone, request.optJSONObject("state"));
                return new JSONObject();
            default:
                throw new Refusal(404, "Unknown endpoint " + route);
        }
    }

    private JSONObject signIn(JSONObject account, JSONObject request) throws Exception {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account.getString("phone"));
        account.getJSONObject("devices").put(request.optString("deviceId", ""), request.optString("deviceName", ""));
        return me(account).put("token", token);
    }

    /** The licence side always refuses: no subscription, no free access. */
    private JSONObject me(JSONObject account) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject access = new JSONObject().put("accountEnabled", true).put("deviceEnabled", true)
                .put("freeAccessEnabled", false).put("freeAccessUntil", 0L)
                .put("reason", "SUBSCRIPTION_REQUIRED").put("serverTime", now);
        return new JSONObject().put("phone", account.getString("phone"))
                .put("subscriptionExpiresAt", 0L).put("subscriptionPlan", "").put("serverTime", now)
                .put("beCatalogVersion", beCodes.optLong("catalogVersion", 0L))
                .put("releaseRevision", releases.size()).put("access", access);
    }

    private JSONObject signedIn(HttpExchange exchange) throws Refusal {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String phone = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
        if (phone == null || !accounts.containsKey(phone)) throw new Refusal(401, "Session expired. Sign in again.");
        return accounts.get(phone);
    }

    private JSONObject existing(String phone) throws Refusal {
        JSONObject account = accounts.get(phone == null ? "" : phone);
        if (account == null) throw new Refusal(404, "No account for this phone number");
        return account;
    }

    private static JSONArray questionTexts(JSONObject account) {
        JSONArray questions = account.optJSONArray("questions");
        JSONArray texts = new JSONArray();
        for (int i = 0; questions != null && i < questions.length(); i++) {
            JSONObject question = questions.optJSONObject(i);
            texts.put(question == null ? questions.optString(i) : question.optString("question"));
        }
        return texts;
    }

    /** Answers come in the questions' order, as strings or as objects with "answer". */
    private static void checkAnswers(JSONObject account, JSONArray answers) throws Refusal {
        JSONArray questions = account.optJSONArray("questions");
        boolean right = questions != null && questions.length() > 0 && answers != null && answers.length() == questions.length();
        for (int i = 0; right && i < questions.length(); i++) {
            JSONObject question = questions.optJSONObject(i);
            JSONObject given = answers.optJSONObject(i);
            String expected = question == null ? "" : question.optString("answer");
            String answer = given == null ? answers.optString(i) : given.optString("answer");
            right = !expected.trim().isEmpty() && expected.trim().equalsIgnoreCase(answer.trim());
        }
        if (!right) throw new Refusal(403, "The security answers do not match");
    }

    private static String required(JSONObject request, String key) throws Refusal {
        String value = request.optString(key, "").trim();
        if (value.isEmpty()) throw new Refusal(400, key + " is required");
        return value;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String read(String name) throws IOException { return read(DATA.resolve(name)); }

    private static String read(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return hex.toString();
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static JSONObject error(String message) {
        JSONObject error = new JSONObject();
        put(error, "error", message);
        return error;
    }

    private static JSONObject copy(JSONObject value) {
        try {
            return value == null ? null : new JSONObject(value.toString());
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** An error status with the message the app shows. */
    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
