/*
 * Remembers an Android update advertised in a JSON "tags" object and decides when to offer it,
 * persisting everything in the private "update" preferences. heard stores the version and page
 * only when both pass their checks; due compares the stored version with the running one through
 * newer and hides a version already asked about within a day, which asked records.
 */
package app.lorririx.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONObject;

final class Updates {
    static final long DAY = 86_400_000L;

    private Updates() {
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("update", Context.MODE_PRIVATE);
    }

    static void heard(Context context, JSONObject tags, String client) {
        JSONObject published = tags.optJSONObject("update");
        if (published == null) return;
        String version = published.optString("android", ""), page = published.optString("page", "");
        // Accepts 2 to 4 dot-separated groups of 1 to 4 digits, such as "1.2.3".
        if (!version.matches("\\d{1,4}(\\.\\d{1,4}){1,3}") || !trusted(page, client)) return;
        store(context).edit().putString("latest", version).putString("page", page).apply();
    }

    static boolean trusted(String page, String client) {
        Uri url = Uri.parse(page);
        // Only an https page on the client's host, with no query or fragment and a path of "/d/"
        // plus 43 URL-safe characters, is accepted.
        return "https".equals(url.getScheme()) && client.equalsIgnoreCase(url.getHost())
                && url.getQuery() == null && url.getFragment() == null
                && url.getPath() != null && url.getPath().matches("/d/[A-Za-z0-9_-]{43}");
    }

    static boolean newer(String remote, String current) {
        // Text from the first character that is not a digit or dot is dropped, so "1.10-beta"
        // compares as "1.10".
        String[] first = remote.split("[^0-9.]", 2)[0].split("\\.");
        String[] second = current.split("[^0-9.]", 2)[0].split("\\.");
        for (int i = 0; i < Math.max(first.length, second.length); i++) {
            long a = i < first.length && !first[i].isEmpty() ? Long.parseLong(first[i]) : 0;
            long b = i < second.length && !second[i].isEmpty() ? Long.parseLong(second[i]) : 0;
            // Missing or empty parts count as 0: "1.10" beats "1.9", while "1.0" and "1" are equal
            // and give false.
            if (a != b) return a > b;
        }
        return false;
    }

    static String due(Context context, String current, long now) {
        SharedPreferences memory = store(context);
        String latest = memory.getString("latest", "");
        if (latest.isEmpty() || !newer(latest, current)) return "";
        // The same version is offered again once DAY milliseconds have passed since it was asked.
        return latest.equals(memory.getString("asked", ""))
                && now - memory.getLong("askedAt", 0) < DAY ? "" : latest;
    }

    static void asked(Context context, String version, long now) {
        store(context).edit().putString("asked", version).putLong("askedAt", now).apply();
    }

    static String page(Context context, String language) {
        String page = store(context).getString("page", "");
        // Appending a query is sound because trusted rejects pages that already carry one.
        return page.isEmpty() ? "" : page + "?lang=" + language;
    }
}
