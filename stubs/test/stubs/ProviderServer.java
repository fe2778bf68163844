/*
 * Stand-in for the VPN provider's servers, as one program on loopback. For each server in the
 * app's assets/servers.json it serves the registration API over HTTPS with the key of the
 * catalog's certificate (POST /v1/register, GET /v1/app), the WireGuard port over UDP (it answers
 * a datagram carrying a key it registered with the server's public key), and the Stealth port
 * (TLS; GET /generate_204 answers 204, standing in for the web behind the tunnel); and the
 * payment API at the catalog's shop address, whose orders always stay unpaid. Access codes,
 * plans and the published app version come from stubs/provider.json (or the file that the
 * system property provider.data names), read on each request.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProviderServer {
    static final File CATALOG = new File("src/main/assets/servers.json");
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** code to the public keys registered with it, across all servers */
    private static final Map<String, Set<String>> devices = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> orders = new ConcurrentHashMap<>();

    private ProviderServer() {}

    /** Starts every server once per process; later calls, from other class loaders too, do nothing. */
    public static synchronized void start() throws Exception {
        if (System.getProperty("provider.started") != null) return;
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) {
            key.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(key, "changeit".toCharArray());
        tls.init(keys.getKeyManagers(), null, null);
        JSONObject catalog = new JSONObject(new String(Files.readAllBytes(CATALOG.toPath()), StandardCharsets.UTF_8));
        JSONArray servers = catalog.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            Map<String, JSONObject> registered = new ConcurrentHashMap<>();
            HttpsServer api = HttpsServer.create(new InetSocketAddress(LOOPBACK, server.getInt("apiPort")), 50);
            api.setHttpsConfigurator(new HttpsConfigurator(tls));
            api.createContext("/v1/", exchange -> api(exchange, server, registered));
            api.start();
            wireGuard(server, registered);
            JSONObject stealth = server.optJSONObject("stealth");
            if (stealth != null) web(tls.getServerSocketFactory().createServerSocket(stealth.getInt("port"), 50, LOOPBACK));
        }
        URI shop = URI.create(catalog.getString("shop"));
        HttpServer pay = HttpServer.create(new InetSocketAddress(LOOPBACK, shop.getPort()), 50);
        pay.createContext("/api/pay/", ProviderServer::pay);
        pay.start();
        System.setProperty("provider.started", "yes");
    }

    private static JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("provider.data", "stubs/provider.json")).toPath()), StandardCharsets.UTF_8));
    }

    private static synchronized void api(HttpExchange exchange, JSONObject server, Map<String, JSONObject> registered) {
        handle(exchange, () -> {
            JSONObject data = data();
            if (!("Bearer " + server.getString("apiKey")).equals(exchange.getRequestHeaders().getFirst("Authorization")))
                return answer(401, "unauthorized");
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/v1/app") && exchange.getRequestMethod().equals("GET"))
                return new Object[] {200, new JSONObject().put("update", data.getJSONObject("update"))};
            if (!path.equals("/v1/register") || !exchange.getRequestMethod().equals("POST"))
                return answer(404, "not_found");
            JSONObject request = new JSONObject(body(exchange));
            String publicKey = request.getString("publicKey");
            if (!publicKey.matches("[A-Za-z0-9+/]{43}=")) return answer(400, "bad_key");
            String code = request.optString("code", "");
            JSONObject account = data.getJSONObject("codes").optJSONObject(code);
            long now = System.currentTimeMillis() / 1000;
            if (code.isEmpty()) return answer(403, "code_required");
            if (account == null) return answer(403, "bad_code");
            if (account.getLong("expires") > 0 && account.getLong("expires") < now) return answer(403, "expired");
            if (account.optBoolean("blocked")) return answer(403, "blocked");
            Set<String> keys = devices.computeIfAbsent(code, c -> ConcurrentHashMap.newKeySet());
            if (!keys.contains(publicKey) && keys.size() >= account.getInt("devices"))
                return answer(403, "device_limit");
            if (account.getLong("dataCap") > 0 && account.getLong("dataUsed") >= account.getLong("dataCap"))
                return new Object[] {403, new JSONObject().put("error", "data_limit")
                        .put("dataResets", account.getLong("dataResets"))};
            keys.add(publicKey);
            JSONObject peer = registered.get(publicKey);
            if (peer == null) {
                int n = registered.size();
                peer = new JSONObject().put("address", "10.66." + (n / 250) + "." + (n % 250 + 2) + "/32")
                        .put("stealthId", UUID.randomUUID().toString());
                registered.put(publicKey, peer);
            }
            JSONObject reply = new JSONObject()
                    .put("serverPublicKey", server.getString("serverPublicKey"))
                    .put("endpointPort", server.getInt("wgPort"))
                    .put("address", peer.getString("address"))
                    .put("dns", "1.1.1.1, 8.8.8.8")
                    .put("persistentKeepalive", 25)
                    .put("update", data.getJSONObject("update"));
            for (String figure : new String[] {"expires", "dataCap", "dataUsed", "dataResets"})
                reply.put(figure, account.getLong(figure));
            if (server.has("stealth")) reply.put("stealthId", peer.getString("stealthId"));
            return new Object[] {200, reply};
        });
    }

    private static void pay(HttpExchange exchange) {
        handle(exchange, () -> {
            JSONObject data = data();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/pay/plans"))
                return new Object[] {200, new JSONObject().put("plans", data.getJSONArray("plans"))
                        .put("methods", data.getJSONObject("methods"))};
            if (path.equals("/api/pay/order") && exchange.getRequestMethod().equals("POST")) {
                JSONObject order = new JSONObject(body(exchange));
                JSONObject plan = null;
                JSONArray plans = data.getJSONArray("plans");
                for (int i = 0; i < plans.length(); i++)
                    if (plans.getJSONObject(i).getString("id").equals(order.optString("plan"))) plan = plans.getJSONObject(i);
                if (plan == null) return answer(400, "bad_plan");
                int type = order.optInt("type");
                JSONObject methods = data.getJSONObject("methods");
                if (!(type == 1 && methods.optBoolean("wechat")) && !(type == 2 && methods.optBoolean("alipay")))
                    return answer(400, "bad_method");
                boolean months = order.optInt("months") == 1 && !plan.has("periods");
                JSONArray periods = plan.optJSONArray("periods");
                for (int i = 0; periods != null && i < periods.length(); i++)
                    months |= periods.getJSONObject(i).getInt("months") == order.optInt("months");
                if (!months) return answer(400, "bad_months");
                String token = token();
                orders.put(token, order);
                String host = exchange.getRequestHeaders().getFirst("Host");
                return new Object[] {200, new JSONObject().put("url", "http://" + host + "/pay/" + token).put("token", token)};
            }
            if (path.startsWith("/api/pay/status/")) {
                if (!orders.containsKey(path.substring(16))) return answer(404, "unknown_order");
                return new Object[] {200, new JSONObject().put("state", "unpaid")};
            }
            return answer(404, "not_found");
        });
    }

    private static String token() {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 32; i++) token.append(letters.charAt(RANDOM.nextInt(letters.length())));
        return token.toString();
    }

    private interface Reply { Object[] make() throws Exception; }

    private static Object[] answer(int status, String error) {
        return new Object[] {status, "{\"error\":\"" + error + "\"}"};
    }

    private static void handle(HttpExchange exchange, Reply reply) {
        try {
            Object[] made;
            try {
                made = reply.make();
            } catch (Exception bad) {
                made = answer(400, "bad_request");
            }
            byte[] body = made[1].toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders((int) made[0], body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    private static String body(HttpExchange exchange) throws Exception {
        return new String(exchange.getRequestBody().readNBytes(16384), StandardCharsets.UTF_8);
    }

    private static void wireGuard(JSONObject server, Map<String, JSONObject> registered) throws Exception {
        DatagramSocket socket = new DatagramSocket(server.getInt("wgPort"), LOOPBACK);
        byte[] answer = server.getString("serverPublicKey").getBytes(StandardCharsets.US_ASCII);
        daemon(() -> {
            byte[] buffer = new byte[512];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // A datagram is answered, whoever sends it, when its text equals a registered
                // public key. A WireGuard server answers only a Noise handshake initiation that
                // proves the peer's private key, never plain key text.
                if (registered.containsKey(new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII)))
                    socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            }
        });
    }

    private static void web(ServerSocket server) {
        daemon(() -> {
            while (true) {
                Socket client = server.accept();
                daemon(() -> {
                    try (client) {
                        client.setSoTimeout(10_000);
                        ByteArrayOutputStream line = new ByteArrayOutputStream();
                        InputStream in = client.getInputStream();
                        for (int b; (b = in.read()) > 0 && b != '\n' && line.size() < 8192;) line.write(b);
                        String status = line.toString("US-ASCII").startsWith("GET /generate_204 ")
                                ? "204 No Content" : "404 Not Found";
                        OutputStream out = client.getOutputStream();
                        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                                .getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }
                });
            }
        });
    }

    private interface Loop { void run() throws Exception; }

    private static void daemon(Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
