package app.lorririx.vpn;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds xray configs: a VLESS/REALITY outbound to the chosen server with a password-protected
 * local socks inbound, and for the tunnel a tun inbound with traffic stats and, when an asset
 * directory is given, China split routing. Every value is validated to the shape it may take.
 */
final class StealthConfig {
    private StealthConfig() {}

    /** Address of the tun's resolver; direct traffic to it is blocked. */
    static final String FAKE_DNS = "10.111.0.1";
    /** Domestic resolvers, used only for geosite:cn names and routed direct. */
    static final String[] CHINA_DNS = {"223.5.5.5", "119.29.29.29"};
    /** Resolvers reached through the proxy. */
    static final String[] WORLD_DNS = {"1.1.1.1", "8.8.8.8"};

    /** A profile with only the local socks inbound. */
    static JSONObject socks(ServerCatalog.Server s, String id, int port, String user,
                            String pass) throws Exception {
        return base(s, id).put("inbounds", new JSONArray().put(socksInbound(port, user, pass)));
    }

    /**
     * The tunnel's config. Its tun inbound is handed an already-open descriptor
     * (xray.tun.fd) and sits beside the local socks inbound.
     *
     * {@code policy.system} turns on the outbound byte counters, and the loopback metrics
     * listener on metricsPort is where they are read.
     */
    static JSONObject tun(ServerCatalog.Server s, String id, int tunFd, int socksPort,
                          String user, String pass, int metricsPort, String asset) throws Exception {
        // A negative descriptor can never be an open one.
        if (tunFd < 0) throw new IllegalArgumentException("tun");
        if (metricsPort < 1024 || metricsPort > 65535) throw new IllegalArgumentException("metrics");
        final JSONObject tunInbound = new JSONObject()
            .put("tag", "tun").put("protocol", "tun")
            .put("settings", new JSONObject().put("name", "xray0").put("mtu", 1500));
        // The descriptor number is passed to xray as text in its environment.
        final JSONObject env = new JSONObject().put("xray.tun.fd", String.valueOf(tunFd));
        final JSONObject config = base(s, id)
            .put("env", env)
            .put("inbounds", new JSONArray().put(tunInbound).put(socksInbound(socksPort, user, pass)));
        config.put("stats", new JSONObject())
              .put("policy", new JSONObject().put("system", new JSONObject()
                  .put("statsOutboundUplink", true)
                  .put("statsOutboundDownlink", true)))
              .put("metrics", new JSONObject().put("tag", "metrics")
                  .put("listen", "127.0.0.1:" + metricsPort));
        // With an asset directory the geo data is available, so domestic traffic and names
        // can be split off; without one the config stays as built above.
        if (asset != null) { env.put("xray.location.asset", asset); chinaSplit(config, tunInbound); }
        return config;
    }

    /** Adds sniffing, split DNS and routing: geosite:cn names are resolved by CHINA_DNS and
     *  go direct, the rest is resolved by WORLD_DNS and goes through the proxy. */
    private static void chinaSplit(JSONObject config, JSONObject tunInbound) throws Exception {
        // Sniff destinations for routing only, so domain rules can match.
        tunInbound.put("sniffing", new JSONObject()
            .put("enabled", true)
            .put("destOverride", new JSONArray().put("http").put("tls").put("quic"))
            .put("routeOnly", true));
        // The domestic resolvers come first and are limited to geosite:cn names. skipFallback
        // keeps them out of every other lookup, which goes to WORLD_DNS.
        final JSONArray servers = new JSONArray();
        for (String ip : CHINA_DNS)
            servers.put(new JSONObject().put("address", ip)
                .put("domains", new JSONArray().put("geosite:cn"))
                .put("skipFallback", true).put("tag", "dns-direct"));
        for (String ip : WORLD_DNS)
            servers.put(new JSONObject().put("address", ip).put("tag", "dns-proxy"));
        // Only IPv4 answers are requested. The resolver's own tag is dns-proxy, so its queries
        // match the proxy rule below.
        config.put("dns", new JSONObject()
            .put("servers", servers)
            .put("queryStrategy", "UseIPv4")
            .put("tag", "dns-proxy"));
        // The first matching rule wins, so order matters. Socks traffic always goes through the
        // proxy. Tun DNS on port 53 reaches dns-out before the FAKE_DNS block rule is checked.
        final JSONArray rules = new JSONArray()
            .put(new JSONObject().put("inboundTag", new JSONArray().put("socks"))
                .put("outboundTag", "proxy"))
            .put(new JSONObject().put("inboundTag", new JSONArray().put("tun")).put("port", "53")
                .put("outboundTag", "dns-out"))
            .put(new JSONObject().put("ip", new JSONArray().put(FAKE_DNS)).put("outboundTag", "block"))
            // DNS queries are routed by the tag of the resolver that sent them.
            .put(new JSONObject().put("inboundTag", new JSONArray().put("dns-direct"))
                .put("outboundTag", "direct"))
            .put(new JSONObject().put("inboundTag", new JSONArray().put("dns-proxy"))
                .put("outboundTag", "proxy"))
            .put(new JSONObject().put("ip", new JSONArray().put("geoip:private")).put("outboundTag", "direct"))
            .put(new JSONObject().put("domain", new JSONArray().put("geosite:cn")).put("outboundTag", "direct"))
            .put(new JSONObject().put("ip", new JSONArray().put("geoip:cn")).put("outboundTag", "direct"));
        // AsIs matches domain rules on sniffed names without resolving them first.
        config.put("routing", new JSONObject()
            .put("domainStrategy", "AsIs").put("rules", rules));
        // The dns outbound hijacks A and AAAA queries into xray's resolver and passes other
        // query types on; its own connections are dialed through the proxy.
        config.getJSONArray("outbounds")
            .put(new JSONObject().put("tag", "direct").put("protocol", "freedom"))
            .put(new JSONObject().put("tag", "block").put("protocol", "blackhole"))
            .put(new JSONObject().put("tag", "dns-out").put("protocol", "dns")
                .put("settings", new JSONObject().put("network", "tcp")
                    .put("address", WORLD_DNS[0]).put("port", 53)
                    .put("rules", new JSONArray()
                        .put(new JSONObject().put("action", "hijack").put("qType", "1,28"))
                        .put(new JSONObject().put("action", "direct"))))
                .put("streamSettings", new JSONObject()
                    .put("sockopt", new JSONObject().put("dialerProxy", "proxy"))));
    }

    /** The part shared by both profiles: log settings and the single "proxy" outbound, a
     *  VLESS connection over REALITY to the server. */
    private static JSONObject base(ServerCatalog.Server s, String id) throws Exception {
        final ServerCatalog.Stealth st = s.stealth;
        // The id must be a lowercase hyphenated UUID.
        if (st == null || !id.matches(Provisioner.UUID))
            throw new IllegalArgumentException("stealth");

        final JSONObject user = new JSONObject()
            .put("id", id).put("encryption", "none").put("flow", st.flow);
        final JSONObject vnext = new JSONObject()
            .put("address", s.host).put("port", st.port).put("users", new JSONArray().put(user));
        final JSONObject reality = new JSONObject()
            .put("serverName", st.serverName).put("fingerprint", st.fingerprint)
            .put("password", st.publicKey).put("shortId", st.shortId).put("spiderX", "/");
        final JSONObject outbound = new JSONObject()
            .put("tag", "proxy").put("protocol", "vless")
            .put("settings", new JSONObject().put("vnext", new JSONArray().put(vnext)))
            .put("streamSettings", new JSONObject()
                .put("network", "tcp").put("security", "reality").put("realitySettings", reality));

        // An access value of "none" turns the access log off.
        return new JSONObject()
            .put("log", new JSONObject().put("loglevel", "warning").put("access", "none"))
            .put("outbounds", new JSONArray().put(outbound));
    }

    /** The local SOCKS inbound. Listens only on loopback, and a password account keeps any
     *  other local process from using it. */
    private static JSONObject socksInbound(int port, String user, String pass) throws Exception {
        // Alphanumeric ASCII of at most 64 characters also fits Socks5.connect, which sends each
        // length as one byte.
        if (port < 1024 || port > 65535 || !user.matches("[A-Za-z0-9]{8,64}")
            || !pass.matches("[A-Za-z0-9]{16,64}")) throw new IllegalArgumentException("socks");
        // UDP is enabled, and the relay address given to clients is loopback.
        return new JSONObject().put("tag", "socks").put("listen", "127.0.0.1").put("port", port)
            .put("protocol", "socks")
            .put("settings", new JSONObject().put("auth", "password")
                .put("accounts", new JSONArray()
                    .put(new JSONObject().put("user", user).put("pass", pass)))
                .put("udp", true).put("ip", "127.0.0.1"));
    }
}
