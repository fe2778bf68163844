/*
 * Keeps the VPN account state in the private "account" preferences store: the access code, its
 * expiry, data cap, usage, reset time and the last refusal reason. Typed codes are cleaned by
 * normalize, and setCode stores one and wipes the status of the previous code. Server replies then
 * land through accepted or refused. The other readers turn the stored state into user text, such
 * as the data-left line and localized error messages. Each getter reads the store afresh, so it
 * sees the last applied edit.
 */
package app.lorririx.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

final class Account {
    /**
     * Refusal reasons stored under "problem"; known checks a string against exactly these six
     * values.
     */
    static final String CODE_REQUIRED = "code_required";
    static final String BAD_CODE = "bad_code";
    static final String EXPIRED = "expired";
    static final String BLOCKED = "blocked";
    static final String DEVICE_LIMIT = "device_limit";
    static final String DATA_LIMIT = "data_limit";
    /**
     * Decimal gigabyte, used both for display and for the one-gigabyte floor in dataNearlyUsed.
     */
    static final long GB = 1_000_000_000L;
    /**
     * Allowed code characters; I, L, O, 0 and 1 are absent, so a code containing them is rejected.
     */
    static final String ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";

    private Account() {
    }

    private static SharedPreferences store(Context c) {
        return c.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    /**
     * Returns the bare 10-character code, or "" for null, overlong, wrong-length or
     * out-of-alphabet input; for example "pl-abcde-fghjk" loses its dashes, is upper-cased to
     * "PLABCDEFGHJK", drops the PL prefix and yields "ABCDEFGHJK".
     */
    static String normalize(String value) {
        // The 64-character limit is checked before whitespace and dashes are removed.
        if (value == null || value.length() > 64) return "";
        String s = value.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
        // Only a 12-character result drops the prefix, so a 10-character code that happens to
        // start with PL is kept whole.
        if (s.length() == 12 && s.startsWith("PL")) s = s.substring(2);
        if (s.length() != 10) return "";
        for (int i = 0; i < s.length(); i++)
            if (ALPHABET.indexOf(s.charAt(i)) < 0) return "";
        return s;
    }

    /**
     * Display form of a bare code: "ABCDEFGHJK" becomes "PL-ABCDE-FGHJK"; any other length is
     * returned unchanged.
     */
    static String format(String code) {
        return code.length() == 10 ? "PL-" + code.substring(0, 5) + "-" + code.substring(5) : code;
    }

    static String code(Context c) {
        return store(c).getString("code", "");
    }

    /**
     * -1 means no expiry is known, just as -1 from dataCap means no cap.
     */
    static long expires(Context c) {
        return store(c).getLong("expires", -1);
    }

    static long dataCap(Context c) {
        return store(c).getLong("dataCap", -1);
    }

    static long dataUsed(Context c) {
        return store(c).getLong("dataUsed", 0);
    }

    static long dataResets(Context c) {
        return store(c).getLong("dataResets", 0);
    }

    static String problem(Context c) {
        return store(c).getString("problem", "");
    }

    /**
     * True when no code is stored or the last refusal was about the code itself; refusals such as
     * expired or blocked do not ask for a new code.
     */
    static boolean needsCode(Context c) {
        String problem = problem(c);
        return code(c).isEmpty() || problem.equals(CODE_REQUIRED) || problem.equals(BAD_CODE);
    }

    /**
     * Storing a code resets every status field to the getters' defaults, so nothing from a
     * previous code carries over.
     */
    static void setCode(Context c, String code) {
        store(c).edit().putString("code", code).putString("problem", "").putLong("expires", -1)
            .putLong("dataCap", -1).putLong("dataUsed", 0).putLong("dataResets", 0).apply();
    }

    static void accepted(Context c, long expires) {
        accepted(c, expires, -1, 0, 0);
    }

    static void accepted(Context c, JSONObject status) {
        accepted(c, status.optLong("expires", -1), status.optLong("dataCap", -1),
            status.optLong("dataUsed", 0), status.optLong("dataResets", 0));
    }

    /**
     * A negative cap collapses to -1 and negative usage or reset values clamp to 0, matching the
     * defaults; any stored problem is cleared.
     */
    static void accepted(Context c, long expires, long cap, long used, long resets) {
        store(c).edit().putLong("expires", expires).putLong("dataCap", cap < 0 ? -1 : cap)
            .putLong("dataUsed", Math.max(0, used)).putLong("dataResets", Math.max(0, resets))
            .putString("problem", "").apply();
    }

    static void refused(Context c, String problem) {
        refused(c, problem, 0);
    }

    /**
     * Only a positive reset time overwrites the stored one, so the two-argument overload, which
     * passes 0, keeps the current value.
     */
    static void refused(Context c, String problem, long resets) {
        SharedPreferences.Editor editor = store(c).edit().putString("problem", problem);
        if (resets > 0) editor.putLong("dataResets", resets);
        editor.apply();
    }

    /**
     * Any reason not listed, DEVICE_LIMIT included, falls to the device-limit text.
     */
    static int message(String problem) {
        switch (problem) {
            case CODE_REQUIRED: return R.string.err_code_required;
            case BAD_CODE: return R.string.err_bad_code;
            case EXPIRED: return R.string.err_expired;
            case BLOCKED: return R.string.err_blocked;
            case DATA_LIMIT: return R.string.err_data_limit_nodate;
            default: return R.string.err_device_limit;
        }
    }

    static String text(Context c, String problem) {
        return text(c, problem, dataResets(c));
    }

    /**
     * A data-limit refusal with a known reset time gets the dated message; everything else uses
     * message's undated text.
     */
    static String text(Context c, String problem, long resets) {
        if (DATA_LIMIT.equals(problem) && resets > 0)
            return c.getString(R.string.err_data_limit, date(c, resets));
        return c.getString(message(problem));
    }

    static boolean known(String problem) {
        return problem.equals(CODE_REQUIRED) || problem.equals(BAD_CODE) ||
            problem.equals(EXPIRED) || problem.equals(BLOCKED) ||
            problem.equals(DEVICE_LIMIT) || problem.equals(DATA_LIMIT);
    }

    /**
     * Empty when there is no positive cap; remaining data floors at 0 when usage exceeds the cap,
     * and an unknown reset time shows a dash.
     */
    static String dataLine(Context c) {
        long cap = dataCap(c);
        long resets = dataResets(c);
        if (cap <= 0) return "";
        return c.getString(R.string.data_left,
            gigabytes(c, Math.max(0, cap - dataUsed(c))), gigabytes(c, cap),
            resets > 0 ? date(c, resets) : "—");
    }

    /**
     * True when under a tenth of the cap remains: with a 50 GB cap and 46 GB used, 4 GB is less
     * than 5 GB.
     */
    static boolean dataLow(Context c) {
        long cap = dataCap(c);
        return cap > 0 && cap - dataUsed(c) < cap / 10;
    }


    /**
     * Like dataLow but the threshold is at least 1 GB: a 5 GB cap with 0.8 GB left gives max(0.5
     * GB, 1 GB) = 1 GB, so this is true while dataLow is false.
     */
    static boolean dataNearlyUsed(Context c) {
        long cap = dataCap(c);
        return cap > 0 && cap - dataUsed(c) < Math.max(cap / 10, GB);
    }

    /**
     * Below 1 GB, whole megabytes come from integer division, so 999,999,999 bytes shows as 999MB;
     * at 1 GB and above, 1,250,000,000 bytes gives floor(12.5) / 10 = 1.2GB, formatted for the
     * locale.
     */
    static String gigabytes(Context c, long bytes) {
        NumberFormat format = NumberFormat.getNumberInstance(locale(c));
        format.setMinimumFractionDigits(0);
        if (bytes < GB) {
            format.setMaximumFractionDigits(0);
            return format.format(bytes / 1_000_000L) + "MB";
        }
        // Round down to one decimal place.
        format.setMaximumFractionDigits(1);
        return format.format(Math.floor((double) bytes / GB * 10) / 10) + "GB";
    }

    /**
     * Takes epoch seconds and converts them to the milliseconds that Date expects.
     */
    static String date(Context c, long seconds) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, locale(c))
            .format(new Date(seconds * 1000));
    }

    /**
     * The first locale of the current resource configuration, so numbers and dates follow the
     * user's language.
     */
    private static Locale locale(Context c) {
        return c.getResources().getConfiguration().getLocales().get(0);
    }
}
