/*
 * Registers this device's WireGuard public key with a catalog server over HTTPS and turns the
 * reply into a stored Profile. prepare reuses the private key of an earlier profile for that
 * server, so the server sees the same public key, and falls back to that profile when the network
 * or the server fails but it still matches the catalog. Every request trusts only the certificate
 * carried in the catalog entry, caps the reply at 8192 bytes, and sends the catalog API key as a
 * bearer token. Refusals naming a problem Account knows become Refused and are recorded through
 * Account; all other errors become Failure carrying a string resource id.
 */
package app.lorririx.vpn;

import android.content.Context;

import com.wireguard.config.Config;
import com.wireguard.config.Peer;
import com.wireguard.crypto.KeyPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

final class Provisioner {
    /**
     * Protocol version sent with each registration.
     */
    static final int API = 2;
    static final String UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

    private Provisioner() {}

    static Profile prepare(Context context, ServerCatalog.Server server) throws Exception {
        ProfileStore store = new ProfileStore(context);
        // The id is derived from the server id, so each catalog server maps to exactly one stored
        // profile.
        String id = profileId(server.id);
        Profile old = store.findOrNull(id);
        KeyPair key = old == null ? new KeyPair()
                : new KeyPair(parse(old.config).getInterface().getKeyPair().getPrivateKey());
        JSONObject body;
        try {
            // With a usable old profile to fall back on, the connect timeout is 6 s instead of 10
            // s.
            body = register(server, key.getPublicKey().toBase64(), Account.code(context),
                    usable(old, server) ? 6_000 : 10_000);
        } catch (Refused failure) {
            Account.refused(context, failure.problem, failure.resets);
            throw failure;
        } catch (SSLException failure) {
            if (usable(old, server)) return old;
            throw new Failure(R.string.err_cert);
        } catch (IOException failure) {
            if (usable(old, server)) return old;
            throw new Failure(R.string.err_unreachable);
        } catch (Failure failure) {
            if (usable(old, server)) return old;
            throw failure;
        }
        Profile profile = ProfileStore.parse(config(key.getPrivateKey().toBase64(), body,
                        server, context.getPackageName()),
                server.name("en"), id, server.id, stealthId(body, server));
        // The profile is saved before account and update state are recorded, so a failed save
        // records nothing.
        store.save(profile);
        Account.accepted(context, body);
        Updates.heard(context, body, server.host);
        return profile;
    }

    /**
     * Fetches app update info; any non-200 reply is ignored silently.
     */
    static void latest(Context context, ServerCatalog.Server server) throws Exception {
        HttpsURLConnection connection = open(server, "/v1/app", 8_000);
        try {
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) return;
            try (InputStream stream = connection.getInputStream()) {
                Updates.heard(context, new JSONObject(read(stream)), server.host);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Re-registers the existing key only to refresh account and update state; nothing is saved,
     * and there is no fallback on errors other than Refused.
     */
    static void check(Context context, ServerCatalog.Server server) throws Exception {
        Profile old = new ProfileStore(context).findOrNull(profileId(server.id));
        if (old == null) return;
        KeyPair key = new KeyPair(parse(old.config).getInterface().getKeyPair().getPrivateKey());
        JSONObject body;
        try {
            body = register(server, key.getPublicKey().toBase64(), Account.code(context), 10_000);
        } catch (Refused failure) {
            Account.refused(context, failure.problem, failure.resets);
            throw failure;
        }
        Account.accepted(context, body);
        Updates.heard(context, body, server.host);
    }

    static String stealthId(JSONObject body, ServerCatalog.Server server) throws Failure {
        String value = body.optString("stealthId", "");
        // A stealth id is kept only when the catalog entry has stealth; a value that is present
        // but not a UUID is treated as a bad answer.
        if (server.stealth == null || value.isEmpty()) return "";
        if (!value.matches(UUID)) throw new Failure(R.string.err_bad_answer);
        return value;
    }

    /**
     * First 6 bytes of SHA-256("catalog:" + id) as lowercase hex, giving "pl" + 12 hex, the
     * pattern ProfileStore requires.
     */
    static String profileId(String server) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(("catalog:" + server).getBytes(StandardCharsets.UTF_8));
        StringBuilder id = new StringBuilder("pl");
        for (int i = 0; i < 6; i++) id.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
        return id.toString();
    }

    static String config(String privateKey, JSONObject body, ServerCatalog.Server server,
                                 String lorriRixPackage) throws Failure {
        // The reply must repeat the catalog's server key and port, so the server's answer cannot
        // point the tunnel at another peer.
        if (!server.serverPublicKey.equals(body.optString("serverPublicKey"))
                || body.optInt("endpointPort", -1) != server.wgPort)
            throw new Failure(R.string.err_mismatch);

        String address = body.optString("address");
        String dns = body.optString("dns");
        // Keepalive defaults to 25 s when absent and must fit 0..65535.
        int keepalive = body.optInt("persistentKeepalive", 25);
        // Only a single IPv4 /32 address is accepted, and DNS is limited to hex digits, dots,
        // colons, commas and spaces, so no value can inject extra lines into the config text.
        if (!address.matches("\\d{1,3}(\\.\\d{1,3}){3}/32")
                || !dns.matches("[0-9A-Fa-f.:, ]{7,120}")
                || keepalive < 0 || keepalive > 65_535)
            throw new Failure(R.string.err_bad_answer);
        // The app's own package is kept outside the tunnel.
        if (!lorriRixPackage.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+"))
            throw new Failure(R.string.err_bad_answer);

        // All traffic is routed through the tunnel; only the endpoint and key come from the
        // catalog, the rest from the checked reply.
        return "[Interface]\n"
                + "PrivateKey = " + privateKey + "\n"
                + "Address = " + address + "\n"
                + "DNS = " + dns + "\n"
                + "ExcludedApplications = " + lorriRixPackage + "\n\n"
                + "[Peer]\n"
                + "PublicKey = " + server.serverPublicKey + "\n"
                + "AllowedIPs = 0.0.0.0/0, ::/0\n"
                + "Endpoint = " + server.endpoint() + "\n"
                + "PersistentKeepalive = " + keepalive + "\n";
    }

    /**
     * A stored profile counts as usable only if its first peer still has the catalog's key and
     * endpoint; any parse error means not usable.
     */
    private static boolean usable(Profile profile, ServerCatalog.Server server) {
        if (profile == null) return false;
        try {
            Peer peer = parse(profile.config).getPeers().get(0);
            return peer.getPublicKey().toBase64().equals(server.serverPublicKey)
                    && peer.getEndpoint().isPresent()
                    && peer.getEndpoint().get().toString().equals(server.endpoint());
        } catch (Exception ignored) {
            return false;
        }
    }

    private static Config parse(String config) throws Exception {
        return Config.parse(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
    }

    private static HttpsURLConnection open(ServerCatalog.Server server, String path, int timeout) throws Exception {
        // A fresh key store holding only the catalog certificate, so no system CA is trusted for
        // this server.
        KeyStore anchors = KeyStore.getInstance(KeyStore.getDefaultType());
        anchors.load(null, null);
        anchors.setCertificateEntry("server", CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(
                        server.apiCert.getBytes(StandardCharsets.US_ASCII))));
        TrustManagerFactory manager = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        manager.init(anchors);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, manager.getTrustManagers(), null);

        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                "https", server.host, server.apiPort, path).openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        connection.setConnectTimeout(timeout);
        // Reads always time out after 15 s; only the connect timeout varies per call.
        connection.setReadTimeout(15_000);
        // Redirects are not followed, so the bearer token is only sent to this host.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Authorization", "Bearer " + server.apiKey);
        return connection;
    }

    private static JSONObject register(ServerCatalog.Server server, String publicKey, String code, int timeout) throws Exception {
        HttpsURLConnection connection = open(server, "/v1/register", timeout);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            JSONObject request = new JSONObject()
                    .put("publicKey", publicKey)
                    .put("api", API);
            if (!code.isEmpty()) request.put("code", code);
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body);
            }

            int status = connection.getResponseCode();
            if (status == 429) throw new Failure(R.string.err_too_many);
            if (status == 503) throw new Failure(R.string.err_full);
            // A 403 is a Refused only when its "error" names a problem Account knows; otherwise it
            // falls through to the generic rejection carrying status 403.
            if (status == 403) {
                JSONObject refused = refusal(connection.getErrorStream());
                String problem = refused.optString("error", "");
                if (Account.known(problem))
                    throw new Refused(problem, refused.optLong("dataResets", 0));
            }
            if (status != HttpsURLConnection.HTTP_OK) throw new Failure(R.string.err_rejected, status);
            try (InputStream response = connection.getInputStream()) {
                return new JSONObject(read(response));
            } catch (JSONException failure) {
                throw new Failure(R.string.err_bad_answer);
            }
        } finally {
            connection.disconnect();
        }
    }

    static String problem(InputStream stream) {
        return refusal(stream).optString("error", "");
    }

    /**
     * Reads and closes an error body; null, oversized or non-JSON bodies all give an empty object.
     */
    static JSONObject refusal(InputStream stream) {
        if (stream == null) return new JSONObject();
        try (InputStream raw = stream) {
            return new JSONObject(read(raw));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static String read(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = stream.read(buffer)) != -1;) {
            // Reading stops with IOException once the body would pass 8192 bytes, which prepare
            // then handles like an unreachable server.
            if (output.size() + count > 8192) throw new IOException("response too large");
            output.write(buffer, 0, count);
        }
        return output.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Holds a string resource id and optional format arguments, resolved only when a Context is
     * available.
     */
    static class Failure extends Exception {
        final int text;
        final Object[] args;

        Failure(int text, Object... args) {
            super("registration failed: " + text);
            this.text = text;
            this.args = args;
        }

        String text(Context context) {
            if (args.length == 0) return context.getString(text);
            return context.getString(text, args);
        }
    }

    static final class Refused extends Failure {
        final String problem;
        final long resets;

        Refused(String problem) {
            this(problem, 0);
        }

        Refused(String problem, long resets) {
            // Account.message maps the problem to the resource id passed to Failure.
            super(Account.message(problem));
            this.problem = problem;
            this.resets = resets;
        }

        /**
         * Display text comes from Account, which also gets the data reset count.
         */
        @Override String text(Context context) {
            return Account.text(context, problem, resets);
        }
    }
}
