/*
 * Validates WireGuard-style config text and derives facts from it. check walks the lines and
 * requires one leading [Interface] section followed only by [Peer] sections. Each key must be on
 * its section's allow-list, and no key may repeat within a section. Failures throw Invalid
 * carrying a string resource id for the UI. routing classifies the AllowedIPs default routes, and
 * safeName cleans a display name.
 */
package app.lorririx.vpn;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ConfigRules {
    public static final String ALL = "all", IPV4 = "ipv4", SOME = "some";

    /**
     * Carries a string resource id instead of readable text, so callers can show a localized
     * message.
     */
    public static final class Invalid extends IllegalArgumentException {
        public final int text;

        public Invalid(int text) {
            super("invalid config: " + text);
            this.text = text;
        }
    }

    private ConfigRules() {
    }

    public static void check(String content) {
        check(content, false);
    }

    public static void check(String content, boolean fromServer) {
        // The limit is counted in UTF-8 bytes (128 KiB), not characters.
        if (content.getBytes(StandardCharsets.UTF_8).length > 131072)
            throw new Invalid(R.string.err_config_size);
        String active = "";
        boolean interfaceFirst = true;
        Set<String> seen = new HashSet<>();
        Map<String, Set<String>> allowed = Map.of(
            "Interface", Set.of("PrivateKey", "Address", "DNS", "MTU", "ListenPort"),
            "Peer", Set.of("PublicKey", "PresharedKey", "AllowedIPs", "Endpoint", "PersistentKeepalive"));
        for (String raw : content.split("\\n")) {
            // Everything after the first # on a line is a comment and is dropped before any
            // checks.
            String line = raw.split("#", 2)[0].trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("[")) {
                // The first header must be [Interface]; after it only [Peer] is accepted, any
                // number of times, so a second [Interface] or any other header fails.
                String section =
                    line.equals("[Interface]") && interfaceFirst ? "Interface"
                        : line.equals("[Peer]") && !interfaceFirst ? "Peer" : "";
                if (section.isEmpty()) throw new Invalid(R.string.err_config_sections);
                active = section;
                interfaceFirst = false;
                // Duplicate tracking restarts per section, so each [Peer] may use the same keys.
                seen.clear();
                continue;
            }
            String[] pair = line.split("=", 2);
            // A key-value line that appears before any section header is rejected.
            if (pair.length != 2 || active.isEmpty())
                throw new Invalid(R.string.err_config_format);
            // Keys are matched case-sensitively; the value is never inspected.
            String key = pair[0].trim();
            boolean regularKey = allowed.get(active).contains(key);
            // ExcludedApplications is accepted only in [Interface] and only when fromServer is set.
            boolean serverKey = fromServer && active.equals("Interface") &&
                key.equals("ExcludedApplications");
            if (!regularKey && !serverKey)
                throw new Invalid(R.string.err_config_unsupported);
            if (!seen.add(key)) throw new Invalid(R.string.err_config_duplicate);
        }
    }

    public static String routing(String content) {
        boolean ipv4 = false, ipv6 = false;
        for (String raw : content.split("\\n")) {
            String[] pair = raw.split("#", 2)[0].trim().split("=", 2);
            if (pair.length != 2 || !pair[0].trim().equals("AllowedIPs")) continue;
            for (String item : pair[1].split(",")) {
                String[] parts = item.trim().split("/", 2);
                if (parts.length != 2 || !parts[1].equals("0")) continue;
                if (parts[0].contains(":")) ipv6 = true;
                else ipv4 = true;
            }
        }
        if (ipv4 && ipv6) return ALL;
        if (ipv4) return IPV4;
        return SOME;
    }

    /**
     * Strips control characters and trims, substitutes "WireGuard" when nothing is left, and caps
     * the result at 64 UTF-16 characters.
     */
    public static String safeName(String raw) {
        String value = raw.replaceAll("\\p{Cntrl}", "").trim();
        return value.isEmpty() ? "WireGuard" : value.substring(0, Math.min(value.length(), 64));
    }
}
