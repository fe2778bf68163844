/*
 * Runs Robolectric checks on the app's separate parts: stealth config checks, the core and its
 * SOCKS client, account figures, the shop client, update notices and the server catalog. A stub
 * provider server is started once before any test, and each test builds its objects from the
 * bundled catalog through ServerCatalog.load. Account and update state persists in the application
 * between calls, so each test makes its setter calls before the reads they affect. Shop.http is a
 * static hook that tests replace and must put back, and the core allows only one running instance,
 * so it is stopped in a finally block.
 */
package app.lorririx.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ProviderServer;

/** The rules of Stealth, the account, the shop, updates and the catalog. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    /**
     * A lowercase UUID; the test below shows that its uppercase form is refused with the message
     * "stealth".
     */
    private static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e";
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void servers() throws Exception {
        ProviderServer.start();
    }

    /**
     * Binding port 0 makes the OS pick a free port; the socket is closed at once so the number can
     * be given to code that binds it itself.
     */
    private static int port() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void stealthConfigChecksEveryValue() {
        ServerCatalog.Server seoul = ServerCatalog.load(app).find("kr-seoul-1");
        ServerCatalog.Server tokyo = ServerCatalog.load(app).find("jp-tokyo-1");
        // Each row holds the expected exception message and a marker that spoils one argument
        // while all others stay valid. For example, {"socks", "port"} passes 1023 as the SOCKS
        // port and expects "socks"; {"tun", "fd"} passes -1 as the descriptor; {"metrics",
        // "metrics"} passes 65536 as the metrics port.
        String[][] refused = {
            {"stealth", "x"}, {"stealth", ID.toUpperCase(Locale.ROOT)}, {"socks", "port"}, {"socks", "user"},
            {"socks", "pass"}, {"tun", "fd"}, {"metrics", "metrics"}};
        for (String[] bad : refused) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> StealthConfig.tun(seoul,
                    bad[0].equals("stealth") ? bad[1] : ID, bad[1].equals("fd") ? -1 : 3,
                    bad[1].equals("port") ? 1023 : 20000, bad[1].equals("user") ? "short" : "useruser",
                    bad[1].equals("pass") ? "password-password" : "passwordpassword",
                    bad[1].equals("metrics") ? 65536 : 20001, null));
            // The marker is the failure label, so a failing row names which value slipped through.
            assertEquals(bad[1], bad[0], e.getMessage());
        }
        // The same valid values are refused for the Tokyo entry, so the check depends on the
        // server as well as the arguments.
        assertThrows(IllegalArgumentException.class, () -> StealthConfig.socks(tokyo, ID, 20000, "useruser", "passwordpassword"));
    }

    @Test
    public void coreRelaysTheProbeRefusesWrongPasswordsAndCountsBytes() throws Exception {
        ServerCatalog.Server seoul = ServerCatalog.load(app).find("kr-seoul-1");
        // The directory must hold geoip.dat, and its path is the last argument to tun, where the
        // validation test above passed null.
        File geo = Geo.prepare(app);
        assertTrue(new File(geo, "geoip.dat").isFile());
        int socks = port(), metrics = port();
        XrayCore.run(StealthConfig.tun(seoul, ID, 3, socks, "useruser", "passwordpassword", metrics, geo.getPath())
                .toString());
        try {
            assertTrue(XrayCore.running());
            // While one core runs, a second run is refused, even with a different config on a
            // fresh port.
            assertThrows(IllegalStateException.class, () -> XrayCore.run(
                    StealthConfig.socks(seoul, ID, port(), "useruser", "passwordpassword").toString()));
            // A probe with the wrong password fails, and the metrics then report zero bytes in
            // both directions, so a refused handshake counts nothing.
            assertFalse(Socks5.probe(socks, "useruser", "wrongpassword123", 5000));
            assertArrayEquals(new long[] {0, 0}, StealthVpnService.serverBytes(metrics));
            assertTrue(Socks5.probe(socks, "useruser", "passwordpassword", 5000));
            long[] bytes = StealthVpnService.serverBytes(metrics);
            assertTrue(bytes[0] > 0 && bytes[1] > 0);
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the core running for later
            // tests.
            XrayCore.stop();
        }
        assertFalse(XrayCore.running());
        // Once the core is stopped, the metrics port no longer answers and serverBytes gives null.
        assertEquals(null, StealthVpnService.serverBytes(metrics));
    }

    @Test
    public void socksClientRefusesUnexpectedAnswers() throws Exception {
        // Each array is a whole canned server reply, read in SOCKS5 and username/password auth
        // terms. {5,0} picks the no-auth method, so "socks method" results. {5,2,1,1} accepts
        // method 2 but gives auth status 1, so "socks auth" results. The third reply passes auth,
        // then its connect reply has REP 4, so "socks connect 4" results. The fourth has REP 0 but
        // address type 9, so "socks address" results.
        byte[][] answers = {{5, 0}, {5, 2, 1, 1}, {5, 2, 1, 0, 5, 4, 0, 1}, {5, 2, 1, 0, 5, 0, 0, 9}};
        String[] errors = {"socks method", "socks auth", "socks connect 4", "socks address"};
        for (int i = 0; i < answers.length; i++) {
            try (ServerSocket server = new ServerSocket(0)) {
                byte[] answer = answers[i];
                // The peer sends everything at once, drains what the client wrote and holds the
                // socket open 200 ms so the client can finish parsing; its errors are ignored.
                Thread peer = new Thread(() -> {
                    try (Socket client = server.accept()) {
                        client.getOutputStream().write(answer);
                        client.getInputStream().read(new byte[64]);
                        Thread.sleep(200);
                    } catch (Exception ignored) {
                    }
                });
                peer.start();
                try (Socket socket = new Socket("127.0.0.1", server.getLocalPort())) {
                    IOException e = assertThrows(IOException.class,
                            () -> Socks5.connect(socket, "example.com", 443, "useruser", "passwordpassword"));
                    assertEquals(errors[i], e.getMessage());
                }
                // Joining before the next round keeps a slow peer from overlapping the next server
                // socket.
                peer.join();
            }
        }
    }

    @Test
    public void accessCodesAreNormalizedAndFormatted() {
        // The "pl-" prefix, spaces and hyphens are dropped and letters are uppercased.
        assertEquals("ABCDEFGHJK", Account.normalize("pl-abcde fghjk"));
        assertEquals("ABCDEFGHJK", Account.normalize("abcde-fghjk"));
        // A code containing I, one of nine letters, null input, or valid letters padded with 60
        // spaces all normalize to the empty string.
        assertEquals("", Account.normalize("ABCDEFGHJI"));
        assertEquals("", Account.normalize("ABCDEFGHJ"));
        assertEquals("", Account.normalize(null));
        assertEquals("", Account.normalize("ABCDEFGHJK" + " ".repeat(60)));
        // Ten characters become "PL-" plus two groups of five; any other input is returned
        // unchanged.
        assertEquals("PL-ABCDE-FGHJK", Account.format("ABCDEFGHJK"));
        assertEquals("ABC", Account.format("ABC"));
    }

    @Test
    public void accountFiguresThresholdsAndTexts() {
        // 5GB cap minus 4.2e9 bytes used gives the "800MB" left, which fits GB being 10^9 bytes.
        // At 84% used the data is nearly used but not low, at 91% it is low, and at 76% it is not
        // nearly used. A reset time of 0 shows as a dash.
        Account.accepted(app, 4102358400L, 5 * Account.GB, 4_200_000_000L, 0);
        assertTrue(Account.dataNearlyUsed(app));
        assertFalse(Account.dataLow(app));
        assertEquals("800MB of 5GB left, resets —", Account.dataLine(app));
        Account.accepted(app, 4102358400L, 50 * Account.GB, 45_500_000_000L, 4100000000L);
        assertTrue(Account.dataLow(app));
        Account.accepted(app, 4102358400L, 50 * Account.GB, 38_000_000_000L, 0);
        assertFalse(Account.dataNearlyUsed(app));
        // Figures are cut, not rounded: 999,999,999 bytes gives "999MB" and 1,999,999,999 bytes
        // gives "1.9GB".
        assertEquals("999MB", Account.gigabytes(app, 999_999_999));
        assertEquals("1.9GB", Account.gigabytes(app, 1_999_999_999));

        // An expiry refusal keeps the last cap, while a data-limit refusal stores its reset time,
        // which the text then quotes.
        Account.refused(app, Account.EXPIRED);
        assertEquals(50 * Account.GB, Account.dataCap(app));
        Account.refused(app, Account.DATA_LIMIT, 4100000000L);
        assertEquals(4100000000L, Account.dataResets(app));
        assertTrue(Account.text(app, Account.DATA_LIMIT).startsWith("The data limit is reached. It resets on "));
        // "data_limit" maps to the no-date text, and the unknown "other" falls back to the
        // device-limit text.
        String[] problems = {"code_required", "bad_code", "expired", "blocked", "data_limit", "device_limit", "other"};
        int[] texts = {R.string.err_code_required, R.string.err_bad_code, R.string.err_expired, R.string.err_blocked,
            R.string.err_data_limit_nodate, R.string.err_device_limit, R.string.err_device_limit};
        for (int i = 0; i < problems.length; i++) assertEquals(texts[i], Account.message(problems[i]));
        assertFalse(Account.known("other"));

        // Setting a code clears the stored cap (to -1) and the problem; a bad-code refusal then
        // makes a code needed again.
        Account.setCode(app, "ABCDEFGHJK");
        assertEquals(-1, Account.dataCap(app));
        assertEquals("", Account.problem(app));
        assertFalse(Account.needsCode(app));
        Account.refused(app, Account.BAD_CODE);
        assertTrue(Account.needsCode(app));
    }

    /**
     * Replaces the static transport so every request gets this fixed status and body, whatever its
     * method, URL or payload.
     */
    private static void answer(String status, String body) {
        Shop.http = (method, url, sent) -> new String[] {status, body};
    }

    @Test
    public void shopRefusesMalformedPlansAndOrdersAndMapsErrors() throws Exception {
        Shop.Http real = Shop.http;
        try {
            JSONObject plan = new JSONObject("{\"id\":\"basic\",\"name\":\"B\",\"data\":\"1\",\"devices\":\"1\",\"price\":\"1\"}");
            JSONArray periods = new JSONArray();
            // Months 1 to 12 plus 99 are sent, but only 12 periods are kept. period(7) finds its
            // match, while period(13) falls back to the one-month period.
            for (int months = 1; months <= 12; months++) periods.put(new JSONObject().put("months", months).put("price", "p"));
            periods.put(new JSONObject().put("months", 99).put("price", "p"));
            answer("200", new JSONObject().put("plans", new JSONArray().put(new JSONObject(plan.toString())
                    .put("periods", periods))).toString());
            Shop.Plans plans = Shop.plans("http://127.0.0.1:1", "en");
            assertEquals(12, plans.plans.get(0).periods.size());
            // The reply names no payment methods, so these are the flags the parser sets when none
            // are given.
            assertTrue(plans.alipay && plans.wechat && !plans.bank);
            assertEquals(7, plans.plans.get(0).period(7).months);
            assertEquals(1, plans.plans.get(0).period(13).months);

            // A list holding only a 3-month period, and a one-month period with a blank price,
            // each make the whole reply refused.
            String[] broken = {"{\"months\":3,\"price\":\"p\"}", "{\"months\":1,\"price\":\" \"}"};
            for (String period : broken) {
                answer("200", new JSONObject().put("plans", new JSONArray().put(new JSONObject(plan.toString())
                        .put("periods", new JSONArray().put(new JSONObject(period))))).toString());
                assertThrows(IllegalArgumentException.class, () -> Shop.plans("http://127.0.0.1:1", "en"));
            }
            // put changes plan itself; an id with a space and capitals is refused.
            answer("200", new JSONObject().put("plans", new JSONArray().put(plan.put("id", "Bad Id"))).toString());
            assertThrows(IllegalArgumentException.class, () -> Shop.plans("http://127.0.0.1:1", "en"));

            // A non-https URL with a 32-character token, and an https URL with a 31-character
            // token, are both turned into a "down" refusal despite status 200.
            String[][] orders = {{"javascript:alert(1)", "A".repeat(32)}, {"https://pay", "A".repeat(31)}};
            for (String[] order : orders) {
                answer("200", new JSONObject().put("url", order[0]).put("token", order[1]).toString());
                Shop.Refused refused = assertThrows(Shop.Refused.class, () -> Shop.order("http://x", "basic", 1, "", "en", 1));
                assertEquals("down", refused.error);
            }
            // A non-JSON body or a JSON body without an error field maps to "down", while an error
            // field is passed through; the HTTP status is kept in each case.
            String[][] errors = {{"502", "<html>", "down"}, {"409", "{\"error\":\"busy\"}", "busy"}, {"500", "{}", "down"}};
            for (String[] error : errors) {
                answer(error[0], error[1]);
                Shop.Refused refused = assertThrows(Shop.Refused.class, () -> Shop.status("http://x", "t"));
                assertEquals(error[2], refused.error);
                assertEquals(Integer.parseInt(error[0]), refused.status);
            }
        } finally {
            Shop.http = real;
        }
    }

    @Test
    public void updatesCompareVersionsTrustOnlyTheServersPageAndWaitADay() throws Exception {
        // Versions compare part by part as numbers, so 10 beats 9. A suffixed "2.0-beta" is not
        // newer than "2", and trailing zero parts count as equal.
        assertTrue(Updates.newer("1.10", "1.9.5"));
        assertFalse(Updates.newer("2.0-beta", "2"));
        assertFalse(Updates.newer("1.0", "1.0.0"));
        // Trusted only as https on the given host under /d/ with the full token. A different host,
        // http, a query, a fragment, another path or a token one character short is each refused.
        String page = "https://127.0.0.1/d/AVGRkub90inRidzLOSy_uF8cxKheuhLH9mVqdkMCIFw";
        assertTrue(Updates.trusted(page, "127.0.0.1"));
        for (String bad : new String[] {page.replace("127.0.0.1", "127.0.0.2"), page.replace("https", "http"),
                page + "?a=1", page + "#a", page.replace("/d/", "/e/"), page.substring(0, page.length() - 1)})
            assertFalse(bad, Updates.trusted(bad, "127.0.0.1"));

        // A five-part version is never offered, and a version equal to the installed one is not
        // offered either.
        Updates.heard(app, new JSONObject().put("update", new JSONObject().put("android", "1.1.0.0.1").put("page", page)), "127.0.0.1");
        assertEquals("", Updates.due(app, "1.0.0", 0));
        Updates.heard(app, new JSONObject().put("update", new JSONObject().put("android", "1.1.0").put("page", page)), "127.0.0.1");
        assertEquals("", Updates.due(app, "1.1.0", 0));
        long now = 1_800_000_000_000L;
        assertEquals("1.1.0", Updates.due(app, "1.0.0", now));
        // Asking records the time for this version; it is offered again after exactly one DAY, not
        // one millisecond sooner.
        Updates.asked(app, "1.1.0", now);
        assertEquals("", Updates.due(app, "1.0.0", now + Updates.DAY - 1));
        assertEquals("1.1.0", Updates.due(app, "1.0.0", now + Updates.DAY));
        // A newer version is offered at once despite the recent ask, so the wait applies per
        // version.
        Updates.heard(app, new JSONObject().put("update", new JSONObject().put("android", "1.2.0").put("page", page)), "127.0.0.1");
        assertEquals("1.2.0", Updates.due(app, "1.0.0", now + 1));
        assertEquals(page + "?lang=en", Updates.page(app, "en"));
    }

    @Test
    public void catalogRefusesMalformedEntries() throws Exception {
        // Countries keep catalog order, and a server name with no Korean entry is given as shown.
        ServerCatalog catalog = ServerCatalog.load(app);
        assertEquals(List.of("KR", "JP", "US"), catalog.countries);
        assertEquals("Seoul 1", catalog.find("kr-seoul-1").name("ko"));
        // Each pair is a text replacement made in the bundled catalog. A quoted, too-high or
        // fractional priority, a duplicate id, the other API address, a short shortId and a
        // lowercase country are each refused.
        String[][] broken = {{"\"priority\": 10", "\"priority\": \"10\""}, {"\"priority\": 20", "\"priority\": 1001"},
            {"\"priority\": 10", "\"priority\": 10.5"}, {"jp-tokyo-1", "kr-seoul-1"},
            {"http://127.0.0.1:47080", "http://10.1.2.3:47080"}, {"\"shortId\": \"a1b2c3d4\"", "\"shortId\": \"a1b\""},
            {"\"country\": \"JP\"", "\"country\": \"jp\""}};
        for (String[] change : broken)
            assertThrows(change[1], IllegalArgumentException.class, () -> JobsTest.catalog(change[0], change[1]));
        // With KR taken out of the countries list, KR is moved to the end rather than dropped.
        ServerCatalog moved = JobsTest.catalog("\"countries\": [\n    \"KR\",", "\"countries\": [");
        assertEquals(List.of("JP", "US", "KR"), moved.countries);
        assertEquals("XX", ServerCatalog.countryName(app, "XX"));
    }
}
