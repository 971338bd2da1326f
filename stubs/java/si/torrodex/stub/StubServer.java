/*
 * Stand-in for the app's servers on 127.0.0.1:443, reached through the hosts file and trust store
 * settings (README): the account calls of the sign-in service (a plain stand-in), kept in memory.
 */
package si.torrodex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServer {
    private static final String COOKIE = "hearken_session";
    /** email → {id, email, password} */
    final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    /** session token → account id */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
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
            byte[] body = exchange.getRequestBody().readAllBytes();
            String account = account(exchange);
            if (path.equals("/__torrodex_account/register") || path.equals("/__torrodex_account/login")) {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                signIn(exchange, path.endsWith("register"), request.optString("email"), request.optString("password"));
            } else if (account == null) {
                json(exchange, 401, new JSONObject().put("error", "unauthorized"));
            } else if (path.equals("/__torrodex_account/me")) {
                json(exchange, 200, new JSONObject().put("user", user(account)));
            } else if (path.equals("/signout-with-chatgpt")) {
                sessions.values().remove(account);
                json(exchange, 200, new JSONObject());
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
