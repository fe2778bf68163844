/*
 * Supplies the app's server list: a test override if set, else the bundled servers.json asset
 * parsed once and cached, else a fallback with three countries and no servers. parse checks every
 * field as it builds Server and Stealth objects, so any bad value makes the whole file fail and
 * load falls back. names and pick store and resolve per-language labels, find and in query the
 * parsed servers, and countryName and flag turn two-letter codes into display text.
 */
package app.lorririx.vpn;

import android.content.Context;

import com.wireguard.crypto.Key;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** The server list bundled with the app. */
public final class ServerCatalog {
  /** Replaces the bundled catalog when set. */
  static ServerCatalog override;

  /**
   * Cached result of the first load; only read and written inside the synchronized load.
   */
  private static ServerCatalog bundled;

  public static final class Server {
    public final String id, country, host;
    // Display labels per language; see pick().
    private final Map<String, String> names, cities;
    public final int wgPort, apiPort, priority;
    public final String serverPublicKey, apiKey, apiCert;
    public final Stealth stealth;

    Server(JSONObject json) throws Exception {
      id = json.getString("id");
      country = json.getString("country");
      host = json.getString("host");
      // The name is required, but the city is optional, so cities may be empty and city() then
      // returns "".
      names = names(json.get("name"), true);
      cities = names(json.opt("city"), false);
      wgPort = json.getInt("wgPort");
      apiPort = json.getInt("apiPort");
      Object raw = json.opt("priority");
      // opt gives null for a missing key; any other value must be an Integer from 0 to 1000, so
      // JSON null, a string or a decimal such as 5.0 is rejected rather than converted.
      if (raw != null && (!(raw instanceof Integer)
              || ((int) raw) < 0 || ((int) raw) > 1000)) {
        throw new IllegalArgumentException("priority " + id);
      }
      // Missing priority defaults to 100; lower values sort first in in() and in failover.
      priority = raw == null ? 100 : ((int) raw);
      serverPublicKey = json.getString("serverPublicKey");
      apiKey = json.getString("apiKey");
      apiCert = json.getString("apiCert");
      // Validate shipped data eagerly.
      boolean ok = id.matches("[a-z0-9-]{1,32}")
          && country.matches("[A-Z]{2}")
          && host.matches("[A-Za-z0-9.-]{1,253}");
      // The &= checks do not short-circuit, so every check runs before the single throw below.
      for (String city : cities.values()) ok &= city.length() <= 32;
      ok &= wgPort >= 1 && wgPort <= 65535;
      ok &= apiPort >= 1 && apiPort <= 65535;
      ok &= apiKey.matches("[A-Za-z0-9_-]{16,128}");
      if (!ok) throw new IllegalArgumentException("server " + id);
      // The parsed key is discarded; the call is there so a malformed key makes construction
      // throw.
      Key.fromBase64(serverPublicKey);
      // The certificate is parsed only so that text that is not a readable X.509 certificate
      // throws here instead of at connect time.
      CertificateFactory.getInstance("X.509").generateCertificate(
          new ByteArrayInputStream(apiCert.getBytes(StandardCharsets.US_ASCII)));
      JSONObject stealthJson = json.optJSONObject("stealth");
      stealth = stealthJson == null ? null : new Stealth(stealthJson);
    }

    public String endpoint() {
      return host + ":" + wgPort;
    }

    public String name(String language) {
      return pick(names, language);
    }

    public String city(String language) {
      return pick(cities, language);
    }
  }

  /** Reality parameters; optional per server. */
  public static final class Stealth {
    public final int port;
    public final String publicKey, shortId, serverName, fingerprint, flow;

    Stealth(JSONObject json) throws Exception {
      port = json.getInt("port");
      publicKey = json.getString("publicKey");
      // The empty default passes the check below, which takes 0 to 8 hex byte pairs, for example
      // "" or "a1b2".
      shortId = json.optString("shortId", "");
      serverName = json.getString("serverName");
      fingerprint = json.optString("fingerprint", "chrome");
      flow = json.optString("flow", "xtls-rprx-vision");
      // publicKey must be 43 characters, which is 32 bytes in unpadded URL-safe base64; serverName
      // needs at least one dot and labels that start and end with a letter or digit.
      boolean ok = port >= 1 && port <= 65535
          && publicKey.matches("[A-Za-z0-9_-]{43}")
          && shortId.matches("([0-9a-f]{2}){0,8}")
          && serverName.matches(
              "[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]"
                  + "([A-Za-z0-9-]*[A-Za-z0-9])?)+")
          && fingerprint.matches("chrome|firefox|safari|ios|android|edge")
          && flow.equals("xtls-rprx-vision");
      if (!ok) throw new IllegalArgumentException("stealth");
    }
  }

  public final List<String> countries;
  public final List<Server> servers;

  /** Shop link; empty when none. */
  public final String shop;

  /** One value or a per-language map; empty when absent. Values are
      stripped of control characters and trimmed. */
  private static Map<String, String> names(
      Object value, boolean required) throws Exception {
    Map<String, String> all = new HashMap<>();
    if (value instanceof JSONObject) {
      JSONObject json = (JSONObject) value;
      for (Iterator<String> keys = json.keys(); keys.hasNext();) {
        String lang = keys.next();
        if (!lang.matches("[a-z]{2}")) {
          throw new IllegalArgumentException("language " + lang);
        }
        // Control characters are removed before trimming, so "Seoul\n" is stored as "Seoul".
        all.put(lang, json.getString(lang).replaceAll("\\p{Cntrl}", "").trim());
      }
    } else if (value instanceof String) {
      // A plain string is stored under the empty key, which pick tries after the requested
      // language and English.
      all.put("", ((String) value).replaceAll("\\p{Cntrl}", "").trim());
    } else if (value != null && value != JSONObject.NULL) {
      throw new IllegalArgumentException("name");
    }
    // A required name must be present and pass the name rules.
    if (required) {
      for (Map.Entry<String, String> entry : all.entrySet()) {
        // Required values are replaced by what ConfigRules.safeName returns for them.
        entry.setValue(ConfigRules.safeName(entry.getValue()));
      }
      // This runs after the loop, so a missing or null name, which leaves the map empty, is
      // rejected.
      if (all.isEmpty()) throw new IllegalArgumentException("name");
    }
    return all;
  }

  /** Falls back to English, then the unlabelled value, then any value. */
  private static String pick(Map<String, String> all, String language) {
    // With {ko, en} labels and language "ja", "ja" is missing, so the English value is returned;
    // empty values are skipped like missing ones.
    for (String key : new String[] {language, "en", ""}) {
      String value = all.get(key);
      if (value != null && !value.isEmpty()) return value;
    }
    if (all.isEmpty()) return "";
    // HashMap order is not defined, so which remaining value is returned is not fixed.
    return all.values().iterator().next();
  }

  private ServerCatalog(List<String> countries, List<Server> servers,
      String shop) {
    this.countries = Collections.unmodifiableList(countries);
    this.servers = Collections.unmodifiableList(servers);
    this.shop = shop;
  }

  public static synchronized ServerCatalog load(Context context) {
    // An override is returned as is and never cached in bundled.
    if (override != null) return override;
    if (bundled == null) {
      try (InputStream input = context.getAssets().open("servers.json")) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = input.read(buffer)) != -1;) {
          bytes.write(buffer, 0, n);
        }
        // The whole asset is buffered before decoding, so UTF-8 sequences split across reads
        // decode correctly.
        bundled = parse(bytes.toString(StandardCharsets.UTF_8.name()));
      } catch (Exception failure) {
        // Fall back to an empty catalog.
        bundled = new ServerCatalog(
            new ArrayList<>(List.of("KR", "JP", "US")),
            new ArrayList<>(), "");
      }
    }
    return bundled;
  }

  public static ServerCatalog parse(String text) throws Exception {
    JSONObject root = new JSONObject(text);
    List<String> countries = new ArrayList<>();
    List<Server> servers = new ArrayList<>();
    Set<String> ids = new HashSet<>();
    JSONArray array = root.optJSONArray("countries");
    // The countries array is optional; repeats are dropped and first-seen order is kept.
    for (int i = 0; array != null && i < array.length(); i++) {
      String country = array.getString(i);
      if (!country.matches("[A-Z]{2}")) {
        throw new IllegalArgumentException("country " + country);
      }
      if (!countries.contains(country)) countries.add(country);
    }
    array = root.optJSONArray("servers");
    for (int i = 0; array != null && i < array.length(); i++) {
      Server server = new Server(array.getJSONObject(i));
      // Server ids must be unique.
      if (!ids.add(server.id)) {
        throw new IllegalArgumentException("duplicate server " + server.id);
      }
      // Countries that only servers name are appended after the listed ones, so every server's
      // country appears in the list.
      if (!countries.contains(server.country)) {
        countries.add(server.country);
      }
      servers.add(server);
    }
    String shop = root.optString("shop", "");
    // The shop must be an https host with an optional port and no path, or http to one of the two
    // listed addresses.
    if (!shop.isEmpty() && !shop.matches(
        "https://[A-Za-z0-9.-]{1,253}(:[0-9]{1,5})?"
            + "|http://(10\\.0\\.2\\.2|127\\.0\\.0\\.1)(:[0-9]{1,5})?")) {
      throw new IllegalArgumentException("shop");
    }
    return new ServerCatalog(countries, servers, shop);
  }

  /**
   * Linear scan; returns null for an unknown id.
   */
  public Server find(String id) {
    for (Server server : servers) if (server.id.equals(id)) return server;
    return null;
  }

  public List<Server> in(String country) {
    List<Server> chosen = new ArrayList<>();
    for (Server server : servers) if (server.country.equals(country)) {
      chosen.add(server);
    }
    // List.sort is stable, so servers with equal priority keep their catalog order.
    chosen.sort(Comparator.comparingInt(one -> one.priority));
    return chosen;
  }

  public static String countryName(Context context, String code) {
    try {
      // Looks up a string resource named like country_kr; a missing field throws
      // NoSuchFieldException and the raw code is returned.
      int id = R.string.class.getField("country_" + code.toLowerCase(Locale.ROOT))
          .getInt(null);
      return context.getString(id);
    } catch (ReflectiveOperationException failure) {
      return code;
    }
  }

  public static String flag(String code) {
    // Maps each letter to a regional indicator symbol: for "KR", K gives 0x1F1E6 + 10 = 0x1F1F0
    // and R gives 0x1F1F7. The code needs at least two characters and assumes uppercase letters,
    // as parse enforces.
    int first = 0x1F1E6 + code.charAt(0) - 'A';
    int second = 0x1F1E6 + code.charAt(1) - 'A';
    return new String(Character.toChars(first))
        + new String(Character.toChars(second));
  }

}
