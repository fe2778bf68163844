/*
 * Stand-in for the Xray core (libXray), which no registry serves. It answers the JSON calls that
 * XrayCore makes: runXray opens the config's socks inbound with its password accounts and relays
 * every CONNECT to the proxy outbound's vnext address and port, and, for a tunnel config, serves
 * the proxy outbound's byte counters at the metrics listen address as GET /debug/vars; stopXray
 * closes all of it; getXrayState tells whether it runs. There is no VLESS, REALITY or tun
 * processing: the relay is plain TCP.
 */
package libXray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibXray {
    private static final List<Closeable> open = new ArrayList<>();
    private static final List<Thread> listeners = new ArrayList<>();
    private static final AtomicLong uplink = new AtomicLong(), downlink = new AtomicLong();
    private static boolean running;

    private LibXray() {}

    public static synchronized String invoke(String request) {
        JSONObject reply = new JSONObject();
        try {
            JSONObject call = new JSONObject(request);
            switch (call.getString("method")) {
                case "runXray":
                    run(new JSONObject(call.getJSONObject("payload").getString("xrayJson")));
                    break;
                case "stopXray":
                    stop();
                    break;
                case "getXrayState":
                    reply.put("data", new JSONObject().put("running", running));
                    break;
                default:
                    throw new IllegalArgumentException("unknown method " + call.getString("method"));
            }
            return reply.put("success", true).toString();
        } catch (Exception e) {
            return "{\"success\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
    }

    private static void run(JSONObject config) throws Exception {
        if (running) throw new IllegalStateException("already running");
        JSONObject vnext = null;
        JSONArray outbounds = config.getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            if ("proxy".equals(outbound.optString("tag")))
                vnext = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        }
        if (vnext == null) throw new IllegalArgumentException("no proxy outbound");
        String host = vnext.getString("address");
        int port = vnext.getInt("port");
        JSONObject env = config.optJSONObject("env");
        checkGeo(config, env == null ? null : env.optString("xray.location.asset", null));
        uplink.set(0);
        downlink.set(0);
        try {
            JSONArray inbounds = config.getJSONArray("inbounds");
            for (int i = 0; i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.getJSONObject(i);
                String protocol = inbound.getString("protocol");
                // Only socks and tun inbounds are accepted, and any other protocol, such as http
                // or dokodemo-door, fails the whole run. Xray itself serves those inbounds too.
                if (protocol.equals("socks")) socks(inbound, host, port);
                else if (protocol.equals("tun")) {
                    if (env == null || !env.optString("xray.tun.fd").matches("\\d+"))
                        throw new IllegalArgumentException("tun without xray.tun.fd");
                } else throw new IllegalArgumentException("inbound " + protocol);
            }
            JSONObject metrics = config.optJSONObject("metrics");
            if (metrics != null) metrics(metrics.getString("listen"));
        } catch (Exception e) {
            stop();
            throw e;
        }
        running = true;
    }

    /** Each geoip: or geosite: code a config names must be listed in that file of the asset folder. */
    private static void checkGeo(JSONObject config, String asset) throws IOException {
        Matcher named = Pattern.compile("\"(geoip|geosite):([A-Za-z0-9!_-]+)\"").matcher(config.toString());
        while (named.find()) {
            if (asset == null) throw new IllegalArgumentException("no asset folder for " + named.group());
            File file = new File(asset, named.group(1) + ".dat");
            if (!codes(Files.readAllBytes(file.toPath())).contains(named.group(2).toUpperCase()))
                throw new IllegalArgumentException("not in " + file + ": " + named.group(2));
        }
    }

    /** The country codes of a geoip or geosite list: field 1 of each entry in field 1. */
    private static Set<String> codes(byte[] data) throws IOException {
        Set<String> codes = new HashSet<>();
        DataInputStream list = new DataInputStream(new ByteArrayInputStream(data));
        while (list.available() > 0) {
            long tag = varint(list);
            byte[] entry = new byte[(int) varint(list)];
            list.readFully(entry);
            if (tag != (1 << 3 | 2)) continue;
            DataInputStream fields = new DataInputStream(new ByteArrayInputStream(entry));
            if (varint(fields) != (1 << 3 | 2)) throw new IOException("entry without a code");
            byte[] code = new byte[(int) varint(fields)];
            fields.readFully(code);
            codes.add(new String(code, StandardCharsets.UTF_8).toUpperCase());
        }
        return codes;
    }

    private static long varint(DataInputStream in) throws IOException {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (long) (b & 0x7f) << shift;
            if (b < 0x80) return value;
        }
    }

    private static void socks(JSONObject inbound, String host, int port) throws Exception {
        JSONObject settings = inbound.getJSONObject("settings");
        Set<String> accounts = new HashSet<>();
        JSONArray list = settings.optJSONArray("accounts");
        for (int i = 0; list != null && i < list.length(); i++)
            accounts.add(list.getJSONObject(i).getString("user") + "\0" + list.getJSONObject(i).getString("pass"));
        boolean password = "password".equals(settings.optString("auth"));
        ServerSocket server = listen(inbound.optString("listen", "127.0.0.1"), inbound.getInt("port"));
        serve(server, client -> {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            byte[] hello = read(in, 2);
            byte[] methods = read(in, hello[1] & 0xff);
            int method = password ? 2 : 0;
            boolean offered = false;
            for (byte m : methods) offered |= m == method;
            if (hello[0] != 5 || !offered) {
                out.write(new byte[] {5, (byte) 0xff});
                return;
            }
            out.write(new byte[] {5, (byte) method});
            if (password) {
                read(in, 1);
                String user = new String(read(in, read(in, 1)[0] & 0xff), StandardCharsets.US_ASCII);
                String pass = new String(read(in, read(in, 1)[0] & 0xff), StandardCharsets.US_ASCII);
                boolean ok = accounts.contains(user + "\0" + pass);
                out.write(new byte[] {1, (byte) (ok ? 0 : 1)});
                if (!ok) return;
            }
            byte[] request = read(in, 4);
            int skip = request[3] == 1 ? 4 : request[3] == 4 ? 16 : request[3] == 3 ? read(in, 1)[0] & 0xff : -1;
            // Only CONNECT (command 1) is relayed. BIND and UDP ASSOCIATE get reply 7, even when
            // the inbound's settings turn udp on, whereas Xray's socks inbound serves UDP
            // ASSOCIATE in that case.
            if (request[0] != 5 || request[1] != 1 || skip < 0) {
                out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            // The destination address and port the client asked for are read and dropped, so each
            // stream reaches the vnext host itself with no routing rules applied. Xray would carry
            // that destination through the proxy outbound to the site named.
            read(in, skip + 2);
            Socket upstream;
            try {
                upstream = new Socket(host, port);
            } catch (IOException refused) {
                out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            track(upstream);
            out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            Thread up = new Thread(() -> pipe(in, upstream, uplink));
            up.setDaemon(true);
            up.start();
            pipe(upstream.getInputStream(), client, downlink);
        });
    }

    private static void metrics(String listen) throws Exception {
        int colon = listen.lastIndexOf(':');
        ServerSocket server = listen(listen.substring(0, colon), Integer.parseInt(listen.substring(colon + 1)));
        serve(server, client -> {
            String line = new String(readLine(client.getInputStream()), StandardCharsets.US_ASCII);
            boolean found = line.startsWith("GET /debug/vars ");
            // Only the proxy outbound's two counters are given, and they count even when the
            // config sets no stats or policy. Xray's /debug/vars, built on Go's expvar, also
            // carries cmdline and memstats, and lists outbound traffic only when the policy turns
            // on statsOutboundUplink and statsOutboundDownlink.
            String body = !found ? "" : new JSONObject().put("stats", new JSONObject().put("outbound", new JSONObject()
                    .put("proxy", new JSONObject().put("downlink", downlink.get()).put("uplink", uplink.get()))))
                    .toString();
            String head = found ? "HTTP/1.0 200 OK" : "HTTP/1.0 404 Not Found";
            client.getOutputStream().write((head + "\r\nContent-Type: application/json\r\nContent-Length: "
                    + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII));
        });
    }

    private interface Handler { void handle(Socket client) throws Exception; }

    private static ServerSocket listen(String address, int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(address));
        track(server);
        return server;
    }

    private static void serve(ServerSocket server, Handler handler) {
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    if (server.isClosed()) {
                        client.close();
                        return;
                    }
                    track(client);
                    Thread worker = new Thread(() -> {
                        try (client) {
                            handler.handle(client);
                        } catch (Exception ignored) {
                        }
                    });
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        listeners.add(accept);
    }

    private static void pipe(InputStream in, Socket to, AtomicLong counter) {
        byte[] buffer = new byte[16384];
        try {
            for (int n; (n = in.read(buffer)) > 0;) {
                to.getOutputStream().write(buffer, 0, n);
                counter.addAndGet(n);
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private static byte[] read(InputStream in, int n) throws IOException {
        byte[] out = new byte[n];
        new DataInputStream(in).readFully(out);
        return out;
    }

    private static byte[] readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) > 0 && b != '\n' && line.size() < 8192;) line.write(b);
        return line.toByteArray();
    }

    private static synchronized void track(Closeable closeable) {
        open.add(closeable);
    }

    private static synchronized void stop() {
        for (Closeable closeable : open) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
        open.clear();
        // A listening socket is let go only once its accept thread has left accept().
        for (Thread listener : listeners) {
            try {
                listener.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        listeners.clear();
        running = false;
    }
}
