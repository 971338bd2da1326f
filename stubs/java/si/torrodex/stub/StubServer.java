/*
 * Stand-in for the app's servers on 127.0.0.1:443, reached through the hosts file and trust store
 * settings (README): the account calls of the sign-in service (a plain stand-in), the upload API
 * and the records API, kept in memory, and the update host's release manifest and APK. Reports, levels and clips are worked out from the audio and
 * the track that the app uploaded.
 */
package si.torrodex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    private static final String COOKIE = "hearken_session";
    /** email → {id, email, password} */
    final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    /** session token → account id */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** recording id → {owner, record, audio, mime, track} */
    public final Map<String, JSONObject> recordings = new ConcurrentHashMap<>();
    final Map<String, byte[]> audio = new ConcurrentHashMap<>();
    /** upload id → {owner, plan, parts: {number → bytes}} */
    final Map<String, JSONObject> uploads = new ConcurrentHashMap<>();
    final Map<String, Map<Integer, byte[]>> parts = new ConcurrentHashMap<>();
    /** Every request as "METHOD path?query", in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public int partSize = 131_072;
    /** The next upload of this part number fails once with 500, as a connection cut midway would. */
    public volatile int failPart;
    private static final int LOUD = 8_000;
    private HttpsServer server;

    public static StubServer start() throws Exception {
        StubServer stub = new StubServer();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("hisleep.stubKeys", "target/stub/server.p12"))) {
            keys.load(input, "hisleep".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "hisleep".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        stub.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        stub.server.setHttpsConfigurator(new HttpsConfigurator(context));
        stub.server.setExecutor(Executors.newFixedThreadPool(4));
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String method = exchange.getRequestMethod();
            requests.add(method + " " + path + (query == null ? "" : "?" + query));
            byte[] body = exchange.getRequestBody().readAllBytes();
            String account = account(exchange);
            if (path.startsWith("/downloads/")) {
                download(exchange, path.substring("/downloads/".length()));
            } else if (path.equals("/__torrodex_account/register") || path.equals("/__torrodex_account/login")) {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                signIn(exchange, path.endsWith("register"), request.optString("email"), request.optString("password"));
            } else if (account == null) {
                json(exchange, 401, new JSONObject().put("error", "unauthorized"));
            } else if (path.equals("/__torrodex_account/me")) {
                json(exchange, 200, new JSONObject().put("user", user(account)));
            } else if (path.equals("/signout-with-chatgpt")) {
                sessions.values().remove(account);
                json(exchange, 200, new JSONObject());
            } else if (path.startsWith("/api/uploads")) {
                upload(exchange, account, method, path.substring("/api/uploads".length()), query, body);
            } else if (path.startsWith("/api/recordings")) {
                records(exchange, account, method, path.substring("/api/recordings".length()), query, body);
            } else {
                json(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (Exception error) {
            try {
                json(exchange, 500, new JSONObject().put("error", String.valueOf(error)));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The update host: the release manifest, worked out from the APK it holds, and the APK itself.
     */
    private void download(HttpExchange exchange, String name) throws Exception {
        File[] held = new File(System.getProperty("hisleep.downloads", "target/stub/downloads"))
                .listFiles((folder, file) -> file.endsWith(".apk"));
        if (name.equals("hisleep-release.json") && held != null && held.length > 0) {
            File apk = held[0];
            Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
            String badging = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            aapt.waitFor();
            byte[] data = Files.readAllBytes(apk.toPath());
            StringBuilder sha = new StringBuilder();
            for (byte item : MessageDigest.getInstance("SHA-256").digest(data)) sha.append(String.format("%02x", item & 0xff));
            JSONObject release = new JSONObject().put("packageName", PackageParserShadow.value(badging, "package: name"))
                    .put("versionCode", Long.parseLong(PackageParserShadow.value(badging, "versionCode")))
                    .put("versionName", PackageParserShadow.value(badging, "versionName"))
                    .put("minSdk", Integer.parseInt(PackageParserShadow.value(badging, "sdkVersion:")))
                    .put("size", data.length).put("sha256", sha)
                    .put("url", "https://updates.example/downloads/" + apk.getName());
            json(exchange, 200, new JSONObject().put("version", 1).put("releases", new JSONObject().put("hisleep", release)));
            return;
        }
        for (File apk : held == null ? new File[0] : held) {
            if (apk.getName().equals(name)) {
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
                return;
            }
        }
        json(exchange, 404, new JSONObject().put("error", "not found"));
    }

    private void upload(HttpExchange exchange, String account, String method, String rest, String query, byte[] body)
            throws Exception {
        if (rest.isEmpty() && method.equals("POST")) {
            JSONObject plan = new JSONObject(new String(body, StandardCharsets.UTF_8));
            String id = plan.getString("id");
            JSONObject held = recordings.get(id);
            if (held != null) {
                if (held.getString("owner").equals(account)) json(exchange, 200, new JSONObject().put("record", held.get("record")));
                else json(exchange, 404, new JSONObject().put("error", "not found"));
                return;
            }
            JSONObject open = uploads.get(id);
            if (open == null || !open.getString("owner").equals(account)
                    || open.getJSONObject("plan").getLong("bytes") != plan.getLong("bytes")) {
                open = new JSONObject().put("owner", account).put("plan", plan).put("partSize", partSize);
                uploads.put(id, open);
                parts.put(id, new ConcurrentHashMap<>());
            }
            JSONArray received = new JSONArray();
            for (Map.Entry<Integer, byte[]> part : new TreeMap<>(parts.get(id)).entrySet()) {
                received.put(new JSONObject().put("part_number", part.getKey()).put("bytes", part.getValue().length));
            }
            json(exchange, 200, new JSONObject().put("id", id).put("partSize", open.getInt("partSize")).put("parts", received));
            return;
        }
        String id = rest.substring(1);
        JSONObject open = uploads.get(id);
        if (open == null || !open.getString("owner").equals(account)) {
            json(exchange, 404, new JSONObject().put("error", "not found"));
        } else if (method.equals("PUT") && query != null && query.matches("part=[0-9]+")) {
            if (failPart == Integer.parseInt(query.substring(5))) {
                failPart = 0;
                json(exchange, 500, new JSONObject().put("error", "cut off"));
                return;
            }
            parts.get(id).put(Integer.parseInt(query.substring(5)), body);
            json(exchange, 200, new JSONObject());
        } else if (method.equals("POST")) {
            JSONObject plan = open.getJSONObject("plan");
            long bytes = plan.getLong("bytes");
            int size = open.getInt("partSize");
            Map<Integer, byte[]> held = parts.get(id);
            java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
            for (int number = 1; number <= (bytes + size - 1) / size; number++) {
                if (!held.containsKey(number)) {
                    json(exchange, 400, new JSONObject().put("error", "part " + number + " missing"));
                    return;
                }
                joined.write(held.get(number));
            }
            if (joined.size() != bytes) {
                json(exchange, 400, new JSONObject().put("error", "size differs"));
                return;
            }
            JSONObject record = new JSONObject().put("id", id).put("recorded_at", plan.getString("recordedAt"))
                    .put("duration", plan.getDouble("duration")).put("status", "ready").put("revision", 1)
                    .put("timing", plan.getJSONObject("timing"));
            recordings.put(id, new JSONObject().put("owner", account).put("record", record)
                    .put("mime", plan.getString("mime")).put("track", new JSONArray()));
            audio.put(id, joined.toByteArray());
            uploads.remove(id);
            parts.remove(id);
            json(exchange, 200, new JSONObject().put("record", record));
        } else {
            json(exchange, 405, new JSONObject().put("error", "method"));
        }
    }

    private void records(HttpExchange exchange, String account, String method, String rest, String query, byte[] body)
            throws Exception {
        if (rest.isEmpty()) {
            JSONArray list = new JSONArray();
            for (JSONObject held : recordings.values()) {
                if (held.getString("owner").equals(account)) list.put(held.getJSONObject("record"));
            }
            json(exchange, 200, new JSONObject().put("records", list));
            return;
        }
        String[] parts = rest.substring(1).split("/", 2);
        JSONObject held = recordings.get(parts[0]);
        if (held == null || !held.getString("owner").equals(account)) {
            json(exchange, 404, new JSONObject().put("error", "not found"));
            return;
        }
        JSONObject record = held.getJSONObject("record");
        JSONArray track = held.getJSONArray("track");
        String part = parts.length > 1 ? parts[1] : "";
        if (part.equals("track") && method.equals("PUT")) {
            held.put("track", new JSONArray(new String(body, StandardCharsets.UTF_8)));
            record.put("revision", record.getInt("revision") + 1);
            json(exchange, 200, new JSONObject().put("record", record));
        } else if (part.isEmpty()) {
            JSONObject full = new JSONObject(record.toString()).put("diarization", new JSONObject()
                    .put("soundModel", "amplitude-" + LOUD)
                    .put("sleepSound", new JSONObject().put("events", loudSpans(track))));
            json(exchange, 200, new JSONObject().put("record", full));
        } else if (part.equals("sleep-levels-cache")) {
            json(exchange, 200, new JSONObject().put("bins", levels(track)));
        } else if (part.equals("audio")) {
            Map<String, Double> clip = new HashMap<>();
            for (String pair : String.valueOf(query).split("&")) {
                String[] item = pair.split("=", 2);
                if (item.length == 2) clip.put(item[0], Double.parseDouble(item[1]));
            }
            byte[] data = audio.get(record.getString("id"));
            double duration = record.getDouble("duration");
            int from = frame(data.length, clip.getOrDefault("clipStart", 0d) / duration);
            int to = frame(data.length, (clip.getOrDefault("clipStart", 0d) + clip.getOrDefault("clipLength", 0d)) / duration);
            send(exchange, 200, held.getString("mime"), Arrays.copyOfRange(data, from, Math.max(from, to)));
        } else {
            json(exchange, 404, new JSONObject().put("error", "not found"));
        }
    }

    /** The byte offset at that share of the audio, on a 16-bit sample. */
    private static int frame(int length, double share) {
        return (int) Math.min(length, Math.max(0, Math.round(share * length / 2) * 2));
    }

    /** The spans of the track where the amplitude stays at or above LOUD. */
    private static JSONArray loudSpans(JSONArray track) throws Exception {
        JSONArray events = new JSONArray();
        double start = -1;
        int peak = 0;
        for (int index = 0; index <= track.length(); index++) {
            boolean loud = index < track.length() && track.getJSONArray(index).getInt(1) >= LOUD;
            if (loud) {
                if (start < 0) start = track.getJSONArray(index).getDouble(0);
                peak = Math.max(peak, track.getJSONArray(index).getInt(1));
            } else if (start >= 0) {
                double end = index < track.length() ? track.getJSONArray(index).getDouble(0)
                        : track.getJSONArray(index - 1).getDouble(0) + 1;
                events.put(new JSONObject().put("start", start).put("end", end).put("label", "响声")
                        .put("evidence", "峰值 " + peak));
                start = -1;
                peak = 0;
            }
        }
        return events;
    }

    /** One bin a minute: the mean amplitude of the track in that minute. */
    private static JSONArray levels(JSONArray track) throws Exception {
        Map<Integer, long[]> minutes = new TreeMap<>();
        for (int index = 0; index < track.length(); index++) {
            long[] sum = minutes.computeIfAbsent((int) (track.getJSONArray(index).getDouble(0) / 60), key -> new long[2]);
            sum[0] += track.getJSONArray(index).getInt(1);
            sum[1]++;
        }
        JSONArray bins = new JSONArray();
        int last = minutes.isEmpty() ? -1 : ((TreeMap<Integer, long[]>) minutes).lastKey();
        for (int minute = 0; minute <= last; minute++) {
            long[] sum = minutes.get(minute);
            bins.put(sum == null ? 0 : sum[0] / sum[1]);
        }
        return bins;
    }

    private void signIn(HttpExchange exchange, boolean register, String email, String password) throws Exception {
        String error = null;
        JSONObject found = accounts.get(email.toLowerCase());
        if (register) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) error = "请输入有效邮箱。";
            else if (password.length() < 8 || password.length() > 128) error = "密码需为 8–128 个字符。";
            else if (found != null) error = "该邮箱已注册，请直接登录。";
            else {
                found = new JSONObject().put("id", UUID.randomUUID().toString()).put("email", email).put("password", password);
                accounts.put(email.toLowerCase(), found);
            }
        } else if (found == null || !found.getString("password").equals(password)) {
            error = "邮箱或密码不正确。";
        }
        if (error != null) {
            json(exchange, 400, new JSONObject().put("error", error));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, found.getString("id"));
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly; Secure");
        json(exchange, 200, new JSONObject().put("user", user(found.getString("id"))));
    }

    private JSONObject user(String id) throws Exception {
        for (JSONObject item : accounts.values()) {
            if (item.getString("id").equals(id)) return new JSONObject().put("id", id).put("email", item.getString("email"));
        }
        throw new IllegalStateException("no account " + id);
    }

    /** The signed-in account's id, from the session cookie, or null. */
    private String account(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String pair : header.split(";")) {
            String[] parts = pair.trim().split("=", 2);
            if (parts.length == 2 && parts[0].equals(COOKIE)) return sessions.get(parts[1]);
        }
        return null;
    }

    static void json(HttpExchange exchange, int status, JSONObject value) throws Exception {
        send(exchange, status, "application/json", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] data) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(data);
        }
    }
}
