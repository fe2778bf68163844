/*
 * Drives MainActivity end to end under Robolectric as a user would: buttons are found by their
 * exact text and clicked, dialogs are filled through their EditTexts, and after each step Host
 * runs the services that were started and advances the main looper. The local provider server
 * starts once per class. Before each test, host.restart() drops ConnectionService and
 * VpnController as a process restart would, and after each test the catalog override is cleared,
 * so every test begins from the bundled servers.json. Assertions read the joined texts of the view
 * tree, toasts, notifications 17 and 18, and files the app wrote.
 */
package app.lorririx.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ProviderServer;

/** Each job of the app, started from MainActivity or the services as a user would. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * One Host per test instance, and JUnit makes a new instance for each test, so running
     * services never carry over between tests.
     */
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void servers() throws Exception {
        ProviderServer.start();
    }

    @Before
    public void newProcess() throws Exception {
        host.restart();
    }

    @After
    public void bundledCatalog() {
        ServerCatalog.override = null;
    }

    static ServerCatalog catalog(String from, String to) throws Exception {
        String text = new String(Files.readAllBytes(new File("src/main/assets/servers.json").toPath()),
                StandardCharsets.UTF_8);
        // Fails at once if the text to replace is missing, instead of quietly returning the
        // bundled catalog unchanged.
        assertTrue(text.contains(from));
        return ServerCatalog.parse(text.replace(from, to));
    }

    private MainActivity open() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The stand-in server publishes a newer version: the user answers "Later" once.
        if (host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5)) {
            // Answering Later records the version, so later opens in the same test do not stop on
            // the notice again.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            host.run();
        }
        return activity;
    }

    private static void views(View view, List<View> all) {
        // Pre-order walk: the root comes first, then each child subtree in child order.
        all.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), all);
    }

    private static String screen(View root) {
        List<View> all = new ArrayList<>();
        views(root, all);
        StringBuilder texts = new StringBuilder();
        // Buttons are TextViews too, so button labels are included, and a multi-line label appears
        // with its own newline inside.
        for (View view : all) if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
        return texts.toString();
    }

    private String screen(MainActivity activity) throws Exception {
        // Runs the host first so service changes reach the controller before the one-second
        // redraw.
        host.run();
        // The Connect page is rebuilt each second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen(activity.getWindow().getDecorView());
    }

    private static void tap(View root, String text) {
        List<View> all = new ArrayList<>();
        views(root, all);
        // Only a button whose whole text matches is clicked, and only the first one; multi-line
        // labels need their full text.
        for (View view : all)
            if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
                view.performClick();
                return;
            }
        throw new AssertionError("no button " + text + " in\n" + screen(root));
    }

    private void tap(MainActivity activity, String text) throws Exception {
        // Running the host before lets pending redraws land, and running it after starts any
        // service the click asked for.
        host.run();
        tap(activity.getWindow().getDecorView(), text);
        host.run();
    }

    /** With the access code set, selects the server on the Servers tab and presses the power button. */
    private MainActivity connect(String code, String server) throws Exception {
        Account.setCode(app, code);
        MainActivity activity = open();
        tap(activity, "Servers");
        tap(activity, server);
        power(activity);
        return activity;
    }

    private void power(MainActivity activity) throws Exception {
        List<View> all = new ArrayList<>();
        views(activity.getWindow().getDecorView(), all);
        for (View view : all)
            if ("Power".contentEquals(String.valueOf(view.getContentDescription()))) view.performClick();
        // The user grants the VPN permission when Android asks.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // When consent was already given, no request is started, asked is null, and nothing needs
        // answering.
        if (asked != null) shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        host.run();
    }

    /** Fills the latest dialog's fields in order and presses its positive button. */
    private void answer(String... fields) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<View> all = new ArrayList<>();
        views(dialog.getWindow().getDecorView(), all);
        int next = 0;
        // The number of values must match the dialog's EditTexts; answer() with no values only
        // confirms a dialog that has no fields.
        for (View view : all) if (view instanceof EditText) ((EditText) view).setText(fields[next++]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void opensOnConnectAndListsTheCatalogByCountry() throws Exception {
        MainActivity activity = open();
        assertTrue(screen(activity).contains("Not connected"));
        tap(activity, "Servers");
        String servers = screen(activity);
        // Each string has to appear as written in the joined screen text, so the last one also
        // checks that the coming-soon note directly follows the United States heading.
        for (String line : new String[] {"🇰🇷 South Korea", "Seoul 1 · Seoul", "Busan 1 · Busan", "🇯🇵 Japan",
                "Tokyo 1 · Tokyo", "🇺🇸 United States\nComing soon"})
            assertTrue(line, servers.contains(line));
    }

    @Test
    public void connectsOverWireGuardAndDisconnectsFromTheNotification() throws Exception {
        MainActivity activity = connect("ABCDEFGHJK", "Tokyo 1 · Tokyo");
        VpnController controller = VpnController.get(app);
        // Waits up to 20 s for a server reply and received traffic.
        assertTrue(host.until(() -> controller.handshake > 0 && controller.received > 0, 20));
        String connected = screen(activity);
        assertTrue(connected, connected.contains("Connected over WireGuard\nSelected: Tokyo 1 · Tokyo"));
        assertTrue(connected.contains("Last reply") && connected.contains("All traffic"));
        assertTrue(connected.contains("of 100GB left"));
        assertTrue(host.until(() -> "VPN: Protected over WireGuard".equals(
                notification(17).extras.getString(Notification.EXTRA_TITLE)), 5));
        // Exactly one profile is stored, and its bytes must not contain the text PrivateKey.
        File[] profiles = new File(app.getNoBackupFilesDir(), "profiles").listFiles();
        assertEquals(1, profiles.length);
        assertFalse(new String(Files.readAllBytes(profiles[0].toPath()), StandardCharsets.ISO_8859_1).contains("PrivateKey"));

        // Replays the first action of notification 17 as a tap would, by starting the intent saved
        // in its PendingIntent.
        app.startService(shadowOf(notification(17).actions[0].actionIntent).getSavedIntent());
        assertTrue(host.until(() -> !controller.running && !host.isRunning(ConnectionService.class), 10));
        assertTrue(screen(activity).contains("Not connected"));
    }

    @Test
    public void unreachableServerShowsWhyAndStopsTheService() throws Exception {
        // An apiPort of 1 makes the connection fail, which must show the reason and stop the
        // service.
        ServerCatalog.override = catalog("\"apiPort\": 47103", "\"apiPort\": 1");
        MainActivity activity = connect("ABCDEFGHJK", "Tokyo 1 · Tokyo");
        assertTrue(host.until(() -> !VpnController.get(app).error.isEmpty() && !host.isRunning(ConnectionService.class), 15));
        assertTrue(screen(activity).contains("The server cannot be reached."));
    }

    @Test
    public void stealthConnectsThroughTheCoreAndIsPickedUpAfterTheProcessRestarts() throws Exception {
        MainActivity activity = connect("ABCDEFGHJK", "Seoul 1 · Seoul");
        VpnController first = VpnController.get(app);
        assertTrue(host.until(() -> first.running && !first.busy, 30));
        assertEquals(VpnController.STEALTH, first.mode);
        assertTrue(XrayCore.running());
        assertTrue(screen(activity).contains("Connected over Stealth"));

        // StealthVpnService survives this restart, so the reopened app has to find the stealth
        // connection and its server again.
        host.restart();
        MainActivity reopened = open();
        VpnController again = VpnController.get(app);
        assertTrue(host.until(() -> again.running && VpnController.STEALTH.equals(again.mode), 10));
        assertEquals("kr-seoul-1", again.active.server);
        assertTrue(screen(reopened).contains("Connected over Stealth"));

        // Pressing power in the reopened app must stop both services and the core.
        power(reopened);
        assertTrue(host.until(() -> !again.running && !host.isRunning(StealthVpnService.class)
                && !host.isRunning(ConnectionService.class), 20));
        assertFalse(XrayCore.running());
    }

    @Test
    public void failedStealthStartFallsBackToWireGuard() throws Exception {
        // With this port set to 1 the stealth start fails, and the connection must come up over
        // WireGuard with the core stopped.
        ServerCatalog.override = catalog("\"port\": 47141", "\"port\": 1");
        connect("ABCDEFGHJK", "Seoul 1 · Seoul");
        VpnController controller = VpnController.get(app);
        assertTrue(host.until(() -> controller.handshake > 0, 30));
        assertEquals(VpnController.WIREGUARD, controller.mode);
        assertFalse(XrayCore.running());
    }

    @Test
    public void autoServerMovesOnWhenTheFirstServerFails() throws Exception {
        // The test relies on this port belonging to the first server the automatic choice tries;
        // it then has to connect to Busan.
        ServerCatalog.override = catalog("\"apiPort\": 47101", "\"apiPort\": 1");
        MainActivity activity = connect("ABCDEFGHJK", "Automatic · South Korea\nTries the servers in South Korea in order");
        VpnController controller = VpnController.get(app);
        assertTrue(host.until(() -> controller.handshake > 0 && !controller.busy, 30));
        assertEquals("kr-busan-1", controller.active.server);
        assertTrue(screen(activity).contains("Selected: Automatic · South Korea"));
    }

    @Test
    public void ownConfigsAreImportedConnectedRenamedAndDeleted() throws Exception {
        MainActivity activity = open();
        tap(activity, "Servers");
        tap(activity, "Add config");
        // An extra [Interface] before the config is refused with the rules message.
        answer("Home", "[Interface]\n" + RulesTest.CONFIG);
        assertEquals("The config was not saved: The config needs one [Interface] first, then [Peer] sections.",
                ShadowToast.getTextOfLatestToast());
        tap(activity, "Add config");
        answer("Home", RulesTest.CONFIG);
        assertEquals("Config saved.", ShadowToast.getTextOfLatestToast());

        // The saved profile is listed under imported servers with its routing line as the second
        // line of the button.
        tap(activity, "Home\nAll IPv4 traffic");
        power(activity);
        VpnController controller = VpnController.get(app);
        assertTrue(host.until(() -> controller.running && !controller.busy, 10));
        assertEquals("Home", controller.active.name);
        // The profile runs, but no handshake has arrived yet.
        assertTrue(screen(activity).contains("Waiting for the server's reply"));
        tap(activity, "Servers");
        // Deleting the active profile is refused, and answer() only confirms the dialog.
        tap(activity, "Delete");
        answer();
        assertEquals("Disconnect before deleting this profile.", ShadowToast.getTextOfLatestToast());
        tap(activity, "Connect");
        power(activity);
        assertTrue(host.until(() -> !controller.running && !controller.busy, 10));

        tap(activity, "Servers");
        tap(activity, "Rename");
        answer("Office");
        assertTrue(screen(activity).contains("Office\nAll IPv4 traffic"));
        tap(activity, "Delete");
        answer();
        assertFalse(screen(activity).contains("Office"));
        assertTrue(new ProfileStore(app).load().isEmpty());
    }

    @Test
    public void accessCodeIsNeededThenEnteredAndShownWithTheAccount() throws Exception {
        MainActivity activity = open();
        tap(activity, "Servers");
        tap(activity, "Tokyo 1 · Tokyo");
        power(activity);
        // Without an access code the connection fails with an error and the service stops.
        assertTrue(host.until(() -> !VpnController.get(app).error.isEmpty() && !host.isRunning(ConnectionService.class), 15));
        assertTrue(screen(activity).contains("An access code is required."));

        tap(activity, "Settings");
        tap(activity, "Access code");
        // "hello" is rejected; the next entry is accepted and shown in its formatted form.
        answer("hello");
        assertEquals("That is not a valid access code.", ShadowToast.getTextOfLatestToast());
        tap(activity, "Access code");
        answer("pl-abcde fghjk");
        assertTrue(screen(activity).contains("PL-ABCDE-FGHJK"));

        tap(activity, "Connect");
        power(activity);
        VpnController controller = VpnController.get(app);
        assertTrue(host.until(() -> controller.running && !controller.busy, 15));
        tap(activity, "Settings");
        String settings = screen(activity);
        // The account line is read after a successful connection.
        assertTrue(settings, settings.contains("Valid until") && settings.contains("87.5GB of 100GB left"));
        assertFalse(settings.contains("access code is required"));
    }

    @Test
    public void refusedAccountCheckDisconnectsAndPostsNotice18() throws Exception {
        MainActivity activity = connect("NEARFU2222", "Tokyo 1 · Tokyo");
        VpnController controller = VpnController.get(app);
        assertTrue(host.until(() -> controller.running && !controller.busy, 15));

        // A copy of the provider data marks this code blocked, and the provider.data property
        // points the server at that copy; the finally block clears the property so later tests see
        // the normal data.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/provider.json").toPath()),
                StandardCharsets.UTF_8));
        data.getJSONObject("codes").getJSONObject("NEARFU2222").put("blocked", true);
        File blocked = File.createTempFile("provider", ".json");
        Files.write(blocked.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("provider.data", blocked.getPath());
        try {
            // The check runs each minute while the data budget is nearly used.
            assertTrue(host.until(() -> !controller.running && !host.isRunning(ConnectionService.class), 90));
        } finally {
            System.clearProperty("provider.data");
        }
        assertEquals("This access code is blocked.", notification(18).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(screen(activity).contains("This access code is blocked."));
    }

    @Test
    public void buyingOpensThePaymentPageFollowsTheOrderAndStoresTheNewCode() throws Exception {
        // An unreachable shop makes loading the plans fail; clearing the override before Retry
        // lets the next attempt reach the real shop.
        ServerCatalog.override = catalog("\"shop\": \"http://127.0.0.1:47080\"", "\"shop\": \"http://127.0.0.1:1\"");
        MainActivity activity = open();
        tap(activity, "Settings");
        tap(activity, "Buy or renew access");
        assertTrue(host.until(() -> screen(activity.getWindow().getDecorView()).contains("could not be loaded"), 10));
        ServerCatalog.override = null;
        tap(activity, "Retry");
        assertTrue(host.until(() -> screen(activity.getWindow().getDecorView()).contains("Basic"), 10));
        String plans = screen(activity);
        assertTrue(plans, plans.contains("300 GB a month data, 8 devices"));
        // Tapping a discounted period gives its full two-line label.
        tap(activity, "3 months · ¥81\n10% off save ¥9 · Full price ¥90");
        assertTrue(screen(activity).contains("Bank transfer is coming soon."));
        tap(activity, "WeChat Pay");
        assertTrue(screen(activity).contains("Total ¥81"));
        tap(activity, "Pay");
        // A token appears once the order is remembered.
        assertTrue(host.until(() -> !Shop.token(app).isEmpty(), 10));
        // The order is stored on the shop's thread just before the page is opened on the main one.
        assertTrue(host.until(() -> Intent.ACTION_VIEW.equals(shadowOf(activity).peekNextStartedActivity().getAction()), 5));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Shop.url(app), page.getDataString());
        assertTrue(screen(activity).contains("Waiting for payment"));
        // Stop waiting must clear the token.
        tap(activity, "Stop waiting");
        assertEquals("", Shop.token(app));

        tap(activity, "Buy or renew access");
        assertTrue(host.until(() -> screen(activity.getWindow().getDecorView()).contains("Basic"), 10));
        tap(activity, "1 months · ¥60");
        tap(activity, "Alipay");
        tap(activity, "Pay");
        assertTrue(host.until(() -> !Shop.token(app).isEmpty(), 10));
        Shop.Http shop = Shop.http;
        // Only a test marks an order paid.
        Shop.http = (method, url, body) -> url.contains("/api/pay/status/")
                ? new String[] {"200", "{\"state\":\"paid\",\"code\":\"MANYDAYS22\"}"} : shop.call(method, url, body);
        try {
            assertTrue(host.until(() -> Account.code(app).equals("MANYDAYS22"), 15));
        } finally {
            Shop.http = shop;
        }
        // The new code is shown formatted, and the order token is gone.
        assertTrue(screen(activity).contains("Your access code: PL-MANYD-AYS22"));
        assertEquals("", Shop.token(app));
    }

    @Test
    public void updateNoticeOffersTheDownloadPageAtMostOnceADay() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 1.1.0 is available.", shadowOf(notice).getMessage().toString());
        // Download opens the page, and the following check reads the link the activity started.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        assertEquals("https://127.0.0.1/d/AVGRkub90inRidzLOSy_uF8cxKheuhLH9mVqdkMCIFw?lang=en",
                shadowOf(first).getNextStartedActivity().getDataString());

        // Download did not record the version, so a new activity offers it again.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != notice, 10));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run();
        // After Later, a third activity brings no new dialog within two seconds.
        Robolectric.buildActivity(MainActivity.class).setup();
        host.until(() -> false, 2);
        assertEquals(again, ShadowAlertDialog.getLatestAlertDialog());
        // A day later the same version is due again.
        assertNotEquals("", Updates.due(app, "1.0.0", System.currentTimeMillis() + Updates.DAY));
    }
}
