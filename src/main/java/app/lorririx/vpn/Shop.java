package app.lorririx.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/** HTTP client for the payment API: which plans and methods exist, open a payment, follow it.
 *  The transport is replaceable through {@link #http}. */
final class Shop {
    private Shop() {}

    /**
     * These values go out unchanged as the order's "type" field.
     */
    static final int WECHAT = 1, ALIPAY = 2;
    /** Runs each submitted task on its own new daemon thread. */
    static Executor background = r -> {
        final Thread t = new Thread(r); t.setDaemon(true); t.start();
    };

    /** One day in milliseconds. */
    static final long FOLLOW_FOR = 86_400_000L;

    /**
     * Returns the status code as decimal text at [0] and the body at [1]. call() parses [0] with
     * Integer.parseInt. A body that is not a JSON object becomes Refused("down", code).
     */
    interface Http { String[] call(String method, String url, String body) throws Exception; }

    /**
     * Every request below goes through this field, so assigning another Http replaces the
     * transport for all of them.
     */
    static Http http = Shop::request;

    /** A plan as the server describes it: a name, its data and device caps, and the prices
     *  per period. The first period, if any are listed, must be one month. The texts are
     *  kept for display after stripping control characters. A malformed answer is refused
     *  whole rather than guessed at. */
    static final class Plan {
        final String id, name, data, devices, price;
        final boolean renew;
        final List<Period> periods;
        Plan(JSONObject p) throws Exception {
            id = p.getString("id"); name = clean(p.getString("name"));
            data = clean(p.getString("data")); devices = clean(p.getString("devices"));
            price = clean(p.getString("price")); renew = p.optBoolean("renew", true);
            // Checked after cleaning, so a text made only of control characters or spaces is
            // refused as empty.
            if (!id.matches("[a-z0-9_-]{1,20}") || name.isEmpty() || data.isEmpty()
                || devices.isEmpty() || price.isEmpty()) throw new IllegalArgumentException("plan");
            final List<Period> ps = new ArrayList<>();
            final JSONArray pa = p.optJSONArray("periods");
            // At most 12 periods are read. Later entries are ignored, not refused.
            for (int i = 0; pa != null && i < pa.length() && i < 12; i++) {
                final JSONObject q = pa.getJSONObject(i);
                final int months = q.getInt("months"), off = q.optInt("off", 0);
                final String qPrice = clean(q.getString("price"));
                // Exactly one one-month period is allowed, and it must come first. Months [1,3,12]
                // pass; [3,1] and [1,1] are refused.
                if (months < 1 || months > 12 || off < 0 || off > 99 || qPrice.isEmpty()
                    || (i == 0) != (months == 1)) throw new IllegalArgumentException("period");
                // "full" falls back to the price. The saving text is kept only when a discount is
                // given.
                ps.add(new Period(months, off, clean(q.optString("label", "")), qPrice,
                    clean(q.optString("full", qPrice)), off > 0 ? clean(q.optString("save", "")) : ""));
            }
            // With no periods listed, the plan price becomes a single one-month period, so periods
            // is never empty and period() may take index 0.
            if (ps.isEmpty()) ps.add(new Period(1, 0, "", price, price, ""));
            periods = Collections.unmodifiableList(ps);
        }
        /** The period of the given length, or the first one when none matches. */
        Period period(int months) {
            for (final Period q : periods) if (q.months == months) return q;
            return periods.get(0);
        }
    }

    /** One period a plan may be taken for, with its price, the undiscounted price and the
     *  saving text shown when it carries a discount. */
    static final class Period {
        final int months, off;
        final String label, price, full, save;
        Period(int months, int off, String label, String price, String full, String save) {
            this.months = months; this.off = off; this.label = label; this.price = price;
            this.full = full; this.save = save;
        }
    }
    /** What the server sells, and which ways of paying it takes, as one reading. */
    static final class Plans {
        final List<Plan> plans; final boolean alipay, wechat, bank;
        Plans(List<Plan> plans, boolean alipay, boolean wechat, boolean bank) {
            this.plans = Collections.unmodifiableList(plans);
            this.alipay = alipay; this.wechat = wechat; this.bank = bank;
        }
    }
    /** The payment url and the token that follows it, checked shape-wise before any of it
     *  is shown or persisted. */
    static final class Order {
        final String url, token;
        Order(String url, String token) { this.url = url; this.token = token; }
    }

    /** What the server says about a payment it started; code is empty while nothing was
     *  issued. */
    static final class Status {
        final String state, code, payId; final boolean renew; final long expires;
        Status(JSONObject p) throws Exception {
            state = p.getString("state");
            code = Account.normalize(p.optString("code", ""));
            payId = p.optString("payId", "");
            renew = p.optBoolean("renew");
            // Zero when the server sends no expiry.
            expires = p.optLong("expires", 0);
        }
    }

    static final class Refused extends Exception {
        /** The server's error word, or "down" when no readable answer came back. */
        final String error; final int status;
        Refused(String error, int status) { super(error); this.error = error; this.status = status; }
    }

    /** The server's published plans and methods. */
    static Plans plans(String base, String lang) throws Exception {
        final JSONObject r = call("GET", base + "/api/pay/plans?lang="
            + URLEncoder.encode(lang, "UTF-8"), null);
        final JSONArray pa = r.getJSONArray("plans");
        final List<Plan> plans = new ArrayList<>();
        // At most 20 plans are read. One malformed plan throws and refuses the whole list.
        for (int i = 0; i < pa.length() && i < 20; i++) plans.add(new Plan(pa.getJSONObject(i)));
        final JSONObject m = r.optJSONObject("methods");
        // Without a methods object, the two app payment methods count as offered and bank does
        // not.
        return new Plans(plans,
            (m != null ? m : new JSONObject()).optBoolean("alipay", true),
            (m != null ? m : new JSONObject()).optBoolean("wechat", true),
            (m != null ? m : new JSONObject()).optBoolean("bank", false));
    }

    /** Open a payment for a plan, a method and a period. */
    static Order order(String base, String plan, int method, String access, String lang,
                       int months) throws Exception {
        final JSONObject r = call("POST", base + "/api/pay/order",
            new JSONObject().put("plan", plan).put("type", method).put("code", access)
                .put("lang", lang).put("months", months).toString());
        final String url = r.getString("url"), token = r.getString("token");
        // A malformed answer is as useless as a failed one: nothing is shown or stored
        // that the server did not unmistakably send.
        if (!url.matches("https?://[^\\s]{1,2000}") || !token.matches("[A-Za-z0-9_-]{32}"))
            throw new Refused("down", 200);
        return new Order(url, token);
    }

    static Status status(String base, String id) throws Exception {
        return new Status(call("GET", base + "/api/pay/status/" + id, null));
    }

    private static JSONObject call(String method, String url, String body) throws Exception {
        final String[] m = http.call(method, url, body);
        // Non-JSON yields "down" with the real status. JSON with a non-200 status yields the
        // server's error word, or "down" when it gave none.
        final int code = Integer.parseInt(m[0]);
        final JSONObject j;
        try { j = new JSONObject(m[1]); } catch (Exception junk) {
            throw new Refused("down", code);        // not a JSON answer
        }
        if (code != 200) throw new Refused(j.optString("error", "down"), code);
        return j;
    }

    private static String[] request(String method, String url, String body) throws Exception {
        final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connecting waits at most 10 s, and each read waits at most 15 s.
            c.setConnectTimeout(10_000); c.setReadTimeout(15_000);
            c.setRequestMethod(method); c.setUseCaches(false);
            c.setRequestProperty("Accept", "application/json");
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            final int code = c.getResponseCode();
            // Statuses of 400 and above arrive on the error stream, which may be null. The body
            // then is "" and call() turns it into "down".
            final InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            return new String[] {
                String.valueOf(code), in == null ? "" : read(in)
            };
        } finally { c.disconnect(); }
    }

    private static String read(InputStream in) throws Exception {
        try (in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) != -1; ) {
                // Cap the answer so a runaway response cannot exhaust memory.
                if (out.size() + n > 256 * 1024) throw new IllegalStateException("answer too large");
                out.write(b, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String clean(String s) {
        // Removes ASCII control characters (0-31 and 127) and then trims, so " Pro\n " becomes
        // "Pro".
        return s.replaceAll("\\p{Cntrl}", "").trim();
    }

    /** The one saved order and the moment it was remembered, in private preferences. */
    private static SharedPreferences store(Context c) {
        return c.getSharedPreferences("shop", Context.MODE_PRIVATE);
    }

    /**
     * All three keys are saved in one edit so they are stored together. apply() writes in the
     * background.
     */
    static void remember(Context c, Order o, long now) {
        store(c).edit().putString("token", o.token).putString("url", o.url)
            .putLong("at", now).apply();
    }

    /**
     * "" and 0 mean no order is saved.
     */
    static String token(Context c) { return store(c).getString("token", ""); }
    static String url(Context c) { return store(c).getString("url", ""); }
    static long at(Context c) { return store(c).getLong("at", 0); }

    /** Drops the saved order. */
    static void forget(Context c) { store(c).edit().clear().apply(); }
}
