/*
 * Builds the app's whole interface in code and drives it: a tab row switches one scrolling page
 * between Connect, Servers, Settings and a buy flow, and show() redraws that page from scratch out
 * of VpnController's fields, the "selection" preferences, ProfileStore, Account and Shop.
 * Connecting asks Android for VPN consent, then sends a START intent to ConnectionService, and
 * stopping sends STOP. Network work (plans, orders, order status, the startup version check) runs
 * on Shop.background and returns to the main thread through runOnUiThread before any field or view
 * is touched. Two handler runnables repeat: refresh redraws Connect each second while the activity
 * is resumed, and follower polls a saved order every 5 s until it is settled.
 */
package app.lorririx.vpn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The launcher. Views are built in code: a row of tabs (Connect, Servers, Settings) over one
 * scrolling page, and the buy flow as a fourth page behind Settings. The Connect page is rebuilt
 * every second from VpnController's fields while the activity is visible.
 */
public final class MainActivity extends Activity {
    /**
     * Page ids for show(); any value other than the first three draws the buy page.
     */
    static final int CONNECT = 0, SERVERS = 1, SETTINGS = 2, BUY = 3;
    /**
     * Request code for the VPN consent screen; onActivityResult ignores every other code, and the
     * notification permission asked with code 2 comes back through a different callback.
     */
    private static final int VPN_PERMISSION = 1;
    /**
     * ARGB colours: INK for normal text, ALERT for errors, refusals and low data.
     */
    private static final int INK = 0xFF212121, ALERT = 0xFFC62828;
    /**
     * Main-looper handler that carries both refresh and follower; onDestroy drops every callback
     * still queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds "server" (a catalog id or "auto:" plus a country), "profile" (an imported profile id)
     * and "label"; an empty label means nothing is chosen, and power() then refuses to connect.
     */
    private SharedPreferences selection;
    private LinearLayout page;
    /**
     * The page last drawn: refresh redraws only when it is CONNECT, enterCode redraws it, and
     * settle redraws only when it is BUY.
     */
    private int tab;
    /**
     * Connected state seen on the previous refresh tick, so offerUpdate runs once per change from
     * not connected to connected rather than every second.
     */
    private boolean wasConnected;
    /**
     * Kept so a second update dialog is not stacked on one that is still showing.
     */
    private AlertDialog updateDialog;
    // The buy flow: each step is set once the one before it is chosen.
    private Shop.Plans plans;
    private Shop.Plan plan;
    private Shop.Period period;
    /**
     * 0 means no payment method picked yet; otherwise it holds the chosen Shop constant.
     */
    private int method;
    /**
     * buyError is drawn in red on the buy page and cleared on each new step; a non-null buyResult
     * takes over the whole buy page until the user taps done.
     */
    private String buyError, buyResult;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            VpnController controller = VpnController.get(MainActivity.this);
            // Busy counts as not connected, so the update check waits until a connection has
            // finished coming up.
            boolean connected = controller.running && !controller.busy;
            // The registration reply may have published a new version.
            if (connected && !wasConnected) offerUpdate();
            wasConnected = connected;
            // Other pages are left alone so they are not torn down and rebuilt under the user
            // every second.
            if (tab == CONNECT) show(CONNECT);
            // Re-posts itself; onPause removes it and onResume posts it again, so the loop runs
            // only while the activity is in front.
            handler.postDelayed(this, 1000);
        }
    };

    /** Asks the shop about the saved order until it ends or Shop.FOLLOW_FOR has passed. */
    private final Runnable follower = new Runnable() {
        @Override
        public void run() {
            // The shop address comes from the catalog each time; an empty token means no saved
            // order, and returning without re-posting ends the polling.
            String token = Shop.token(MainActivity.this), shop = ServerCatalog.load(MainActivity.this).shop;
            if (token.isEmpty()) return;
            // Shop.at is when the order was remembered; once FOLLOW_FOR has passed, the order is
            // dropped and the buy page shows that it expired.
            if (System.currentTimeMillis() - Shop.at(MainActivity.this) > Shop.FOLLOW_FOR) {
                Shop.forget(MainActivity.this);
                buyResult = getString(R.string.buy_expired);
                show(BUY);
                return;
            }
            // The status call runs off the main thread; its result or its failure goes to settle
            // on the main thread, which alone decides whether to poll again, so each run schedules
            // at most one next run.
            Shop.background.execute(() -> {
                try {
                    Shop.Status status = Shop.status(shop, token);
                    runOnUiThread(() -> settle(status, null));
                } catch (Exception failure) {
                    runOnUiThread(() -> settle(null, failure));
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        selection = getSharedPreferences("selection", MODE_PRIVATE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs = new LinearLayout(this);
        int[] names = {R.string.tab_connect, R.string.tab_servers, R.string.tab_settings};
        // One button per tab; width 0 with weight 1 gives the three an equal share of the row, and
        // -2 is WRAP_CONTENT.
        for (int i = 0; i < names.length; i++) {
            final int which = i;
            Button button = new Button(this);
            button.setText(names[i]);
            // which is a final copy of i, so each listener keeps its own tab index.
            button.setOnClickListener(v -> show(which));
            tabs.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
        }
        root.addView(tabs);
        ScrollView scroll = new ScrollView(this);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // Padding is in pixels, not dp.
        page.setPadding(32, 16, 32, 16);
        scroll.addView(page);
        // Height 0 with weight 1 lets the scroll view fill whatever the tab row leaves, and -1 is
        // MATCH_PARENT.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        show(CONNECT);
        // Notifications 17 and 18 need this permission from Android 13 on.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 2);

        ServerCatalog catalog = ServerCatalog.load(this);
        // If the saved id is not in the catalog (nothing saved, or an automatic or imported
        // choice), the first catalog server is asked instead; with an empty catalog nothing is
        // asked.
        ServerCatalog.Server server = catalog.find(selection.getString("server", ""));
        if (server == null && !catalog.servers.isEmpty()) server = catalog.servers.get(0);
        if (server != null) {
            ServerCatalog.Server asked = server;
            Shop.background.execute(() -> {
                try {
                    // Any failure is ignored and offerUpdate still runs, so a version already
                    // known to Updates can still be offered.
                    Provisioner.latest(this, asked);
                } catch (Exception ignored) {
                }
                runOnUiThread(this::offerUpdate);
            });
        }
        // An order saved before the app restarted is followed again.
        handler.post(follower);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first refresh runs at once and then repeats every second.
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        // Only refresh stops here; follower keeps polling an order while the activity is in the
        // background.
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request != VPN_PERMISSION) return;
        // Consent granted starts the connection; a refusal or a cancelled screen only shows a
        // toast.
        if (result == RESULT_OK) connect();
        else toast(getString(R.string.vpn_permission_denied));
    }

    /**
     * Every page builder appends to page through text, heading and button, so clearing it first is
     * what keeps pages from piling up.
     */
    void show(int which) {
        tab = which;
        page.removeAllViews();
        if (which == CONNECT) connectPage();
        else if (which == SERVERS) serversPage();
        else if (which == SETTINGS) settingsPage();
        else buyPage();
    }

    private void connectPage() {
        VpnController controller = VpnController.get(this);
        heading(getString(R.string.subtitle_connect));
        // Running with no handshake yet (handshake <= 0) means the tunnel is up but the server has
        // not answered.
        boolean waiting = controller.running && controller.handshake <= 0;
        // Checks go in order busy, offline, waiting, connected; for example running=true,
        // busy=false, handshake=0 gives the waiting badge.
        text(getString(controller.busy ? R.string.badge_connecting : !controller.running ? R.string.badge_offline
                : waiting ? R.string.badge_waiting : R.string.badge_connected));
        // stage is a string resource id for the current step, with 0 meaning none, which shows the
        // generic working text. In stealth mode the connected line shows even while the handshake
        // is still 0.
        text(getString(controller.busy ? (controller.stage == 0 ? R.string.working : controller.stage)
                : !controller.running ? R.string.status_offline
                : VpnController.STEALTH.equals(controller.mode) ? R.string.connected_stealth
                : waiting ? R.string.reply_waiting : R.string.connected_wireguard));
        if (!controller.error.isEmpty()) text(controller.error).setTextColor(ALERT);
        String label = selection.getString("label", "");
        text(label.isEmpty() ? getString(R.string.choose_server) : getString(R.string.selected_server, label));
        if (Account.needsCode(this)) text(getString(R.string.code_start));
        account();
        // The button reads Disconnect while busy too, and power() then stops the attempt that is
        // under way.
        Button power = button(getString(controller.running || controller.busy ? R.string.disconnect_action
                : R.string.connect_action), v -> power());
        power.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_power, 0, 0, 0);
        power.setContentDescription(getString(R.string.power_description));
        Profile active = controller.active;
        // Time and traffic lines need a running tunnel and an active profile; otherwise the page
        // ends here.
        if (!controller.running || active == null) return;
        if (controller.handshake > 0)
            text(getString(R.string.last_reply_line,
                    DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(controller.handshake))));
        text(getString(R.string.sent, Formatter.formatShortFileSize(this, controller.sent)));
        text(getString(R.string.received, Formatter.formatShortFileSize(this, controller.received)));
        text(routing(active.routing));
    }

    private void power() {
        VpnController controller = VpnController.get(this);
        // A press while running or still connecting sends STOP, so it also cancels a connection
        // that is still coming up.
        if (controller.running || controller.busy) {
            startService(new Intent(this, ConnectionService.class).setAction(ConnectionService.STOP));
            return;
        }
        if (selection.getString("label", "").isEmpty()) {
            toast(getString(R.string.choose_server));
            return;
        }
        // prepare returns null when consent was already given; otherwise the returned screen is
        // shown and connect() waits for onActivityResult.
        Intent permission = VpnService.prepare(this);
        if (permission != null) startActivityForResult(permission, VPN_PERMISSION);
        else connect();
    }

    private void connect() {
        // Both extras are always sent; select() fills only one of server and profile and leaves
        // the other empty.
        startService(new Intent(this, ConnectionService.class).setAction(ConnectionService.START)
                .putExtra("server", selection.getString("server", ""))
                .putExtra("profile", selection.getString("profile", "")));
    }

    private void select(String server, String profile, String label) {
        // apply() writes in the background, but the values are visible to later reads at once, so
        // the redraw below already sees the new label.
        selection.edit().putString("server", server).putString("profile", profile).putString("label", label).apply();
        show(CONNECT);
    }

    private void serversPage() {
        String lang = getString(R.string.lang);
        heading(getString(R.string.subtitle_servers));
        text(getString(R.string.server_list_hint));
        List<Profile> saved = new ArrayList<>();
        // A store that cannot be read leaves saved empty and adds a red line, so the catalog
        // servers are still listed.
        try {
            saved = new ProfileStore(this).load();
        } catch (Exception failure) {
            text(getString(R.string.store_read_failed)).setTextColor(ALERT);
        }
        ServerCatalog catalog = ServerCatalog.load(this);
        for (String country : catalog.countries) {
            String name = ServerCatalog.countryName(this, country);
            heading(ServerCatalog.flag(country) + " " + name);
            List<ServerCatalog.Server> servers = catalog.in(country);
            // A country with no servers gets a coming-soon note and no buttons.
            if (servers.isEmpty()) {
                text(getString(R.string.coming_soon) + "\n" + getString(R.string.coming_soon_detail));
                continue;
            }
            String auto = getString(R.string.auto_server) + " · " + name;
            button(auto + "\n" + getString(R.string.auto_server_detail, name),
                    v -> select("auto:" + country, "", auto));
            for (ServerCatalog.Server server : servers) {
                String label = server.name(lang) + " · " + server.city(lang);
                button(label, v -> select(server.id, "", label));
                // Profiles registered on this catalog server are listed under it, each with a
                // delete button; every saved profile is checked for every server.
                for (Profile profile : saved) {
                    if (!profile.server.equals(server.id)) continue;
                    text(getString(R.string.registered_here));
                    button(getString(R.string.delete_server), v -> delete(profile));
                }
            }
        }
        heading(getString(R.string.imported_servers));
        for (Profile profile : saved) {
            // Only profiles with no server, or one the catalog no longer has, appear as imported
            // entries.
            if (!profile.server.isEmpty() && catalog.find(profile.server) != null) continue;
            // Imported profiles are selected by profile id with an empty server.
            button(profile.name + "\n" + routing(profile.routing), v -> select("", profile.id, profile.name));
            button(getString(R.string.rename), v -> rename(profile));
            button(getString(R.string.delete), v -> delete(profile));
        }
        button(getString(R.string.import_button), v -> importConfig());
    }

    private void importConfig() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // Fields are added in this order, name then config, and the dialog test fills them in that
        // order.
        EditText name = field(form, R.string.my_server), config = field(form, R.string.config_check);
        config.setMinLines(6);
        new AlertDialog.Builder(this).setTitle(R.string.import_button).setView(form)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    try {
                        // Import passes null as the id, whereas rename passes the existing one.
                        new ProfileStore(this).save(ProfileStore.parse(config.getText().toString(),
                                name.getText().toString(), null));
                        toast(getString(R.string.import_saved));
                    } catch (ConfigRules.Invalid invalid) {
                        // Invalid carries a string resource id; any other failure shows its
                        // message, and String.valueOf turns a null message into the text "null".
                        toast(getString(R.string.import_failed, getString(invalid.text)));
                    } catch (Exception failure) {
                        toast(getString(R.string.import_failed, String.valueOf(failure.getMessage())));
                    }
                    // The Servers page is redrawn on success and on failure alike.
                    show(SERVERS);
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void rename(Profile profile) {
        LinearLayout form = new LinearLayout(this);
        EditText name = field(form, R.string.rename_title);
        name.setText(profile.name);
        new AlertDialog.Builder(this).setTitle(R.string.rename_title).setView(form)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    try {
                        // The stored config is parsed again with the new name and the same id.
                        new ProfileStore(this).save(ProfileStore.parse(profile.config,
                                name.getText().toString(), profile.id));
                    } catch (Exception failure) {
                        toast(getString(R.string.rename_failed));
                    }
                    show(SERVERS);
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void delete(Profile profile) {
        new AlertDialog.Builder(this).setMessage(getString(R.string.delete_confirm, profile.name))
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    Profile active = VpnController.get(this).active;
                    // Profiles are matched by id; refusing here returns before show(SERVERS), so
                    // the page stays as it is.
                    if (active != null && active.id.equals(profile.id)) {
                        toast(getString(R.string.disconnect_before_delete));
                        return;
                    }
                    try {
                        new ProfileStore(this).delete(profile);
                        // Clearing a deleted selected profile goes through select(), which draws
                        // Connect, but the show(SERVERS) below then replaces it; a selected
                        // catalog server is not touched because only the profile id is compared.
                        if (profile.id.equals(selection.getString("profile", ""))) select("", "", "");
                    } catch (Exception failure) {
                        toast(getString(R.string.delete_failed));
                    }
                    show(SERVERS);
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void settingsPage() {
        heading(getString(R.string.subtitle_settings));
        heading(getString(R.string.code_title));
        String code = Account.code(this);
        text(code.isEmpty() ? getString(R.string.code_none) : Account.format(code));
        button(getString(code.isEmpty() ? R.string.code_title : R.string.code_change), v -> enterCode());
        account();
        // Starting the flow drops cached plans and old errors, but buyResult is kept and still
        // shows first.
        button(getString(R.string.buy_button), v -> {
            plans = null;
            buyError = null;
            show(BUY);
            // With an order token saved, the buy page shows the waiting screen, so plans are
            // fetched only when there is none.
            if (Shop.token(this).isEmpty()) loadPlans();
        });
        // Each pair is a title resource id and a body resource id.
        int[][] notes = {{R.string.how_title, R.string.how_body}, {R.string.scope_title, R.string.scope_body},
                {R.string.privacy_title, R.string.privacy_body}};
        for (int[] note : notes) {
            heading(getString(note[0]));
            text(getString(note[1]));
        }
        text(getString(R.string.about_body));
        text(getString(R.string.features_line));
        text(getString(R.string.licenses));
    }

    /** Expiry, data left (marked when low) and the server's last refusal. */
    private void account() {
        long expires = Account.expires(this);
        // A positive value is an expiry time, 0 means no end, and a negative value prints nothing.
        if (expires > 0) text(getString(R.string.account_until, Account.date(this, expires)));
        else if (expires == 0) text(getString(R.string.account_no_end));
        String data = Account.dataLine(this);
        if (!data.isEmpty()) text(data).setTextColor(Account.dataLow(this) ? ALERT : INK);
        String problem = Account.problem(this);
        if (!problem.isEmpty()) text(Account.text(this, problem)).setTextColor(ALERT);
    }

    private void enterCode() {
        LinearLayout form = new LinearLayout(this);
        EditText input = field(form, R.string.code_title);
        new AlertDialog.Builder(this).setTitle(R.string.code_title).setMessage(R.string.code_body).setView(form)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    // normalize returns an empty string for input it rejects, which shows the
                    // format toast and keeps the old code; the tests enter "pl-abcde fghjk" and
                    // then see PL-ABCDE-FGHJK.
                    String code = Account.normalize(input.getText().toString());
                    if (code.isEmpty()) toast(getString(R.string.code_format));
                    else Account.setCode(this, code);
                    // Redraws whichever page was showing when the dialog was opened.
                    show(tab);
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void loadPlans() {
        String shop = ServerCatalog.load(this).shop, lang = getString(R.string.lang);
        // plans and buyError are set only inside runOnUiThread, and either outcome redraws through
        // show(BUY).
        Shop.background.execute(() -> {
            try {
                Shop.Plans loaded = Shop.plans(shop, lang);
                runOnUiThread(() -> {
                    plans = loaded;
                    show(BUY);
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    buyError = getString(R.string.buy_plans_failed);
                    show(BUY);
                });
            }
        });
    }

    private void buyPage() {
        // The first branch that fits decides the page: result, waiting order, plans loading or
        // failed, period choice, method choice, review. For example, a saved token shows the
        // waiting screen whatever plans holds.
        heading(getString(R.string.buy_title));
        if (buyResult != null) {
            text(buyResult);
            button(getString(R.string.buy_done), v -> {
                buyResult = null;
                show(SETTINGS);
            });
        } else if (!Shop.token(this).isEmpty()) {
            heading(getString(R.string.buy_waiting_title));
            text(getString(R.string.buy_waiting_body));
            if (buyError != null) text(buyError).setTextColor(ALERT);
            button(getString(R.string.buy_reopen), v -> browse(Shop.url(this)));
            // Forgetting the token also ends polling, because follower returns on an empty token.
            button(getString(R.string.buy_stop), v -> {
                Shop.forget(this);
                show(SETTINGS);
            });
        } else if (plans == null) {
            // plans null with no error means the request is still under way.
            text(buyError == null ? getString(R.string.buy_plans_loading) : buyError);
            // Retry clears the error first, so the redraw shows the loading line before loadPlans
            // starts.
            if (buyError != null) button(getString(R.string.buy_retry), v -> {
                buyError = null;
                show(BUY);
                loadPlans();
            });
        } else if (period == null) {
            for (Shop.Plan offered : plans.plans) {
                heading(offered.name);
                text(getString(R.string.buy_subtitle, offered.data, offered.devices));
                for (Shop.Period each : offered.periods) {
                    String line = periodName(each) + " · " + each.price;
                    // A discount adds a second line; a discounted period gives a button such as "3
                    // months · ¥81\n10% off save ¥9 · Full price ¥90".
                    if (each.off > 0) line += "\n" + getString(R.string.buy_discount, each.off, each.save)
                            + " · " + getString(R.string.buy_full, each.full);
                    button(line, v -> {
                        plan = offered;
                        period = each;
                        // Resetting method to 0 makes the next draw show the method choice.
                        method = 0;
                        show(BUY);
                    });
                }
            }
        } else if (method == 0) {
            heading(plan.name);
            // Only methods the plans allow get buttons; bank transfer is text only.
            if (plans.wechat) button(getString(R.string.buy_wechat), v -> pick(Shop.WECHAT));
            if (plans.alipay) button(getString(R.string.buy_alipay), v -> pick(Shop.ALIPAY));
            if (plans.bank) text(getString(R.string.buy_bank_soon));
            button(getString(R.string.cancel), v -> pick(-1));
        } else {
            heading(getString(R.string.buy_review));
            text(plan.name + " · " + periodName(period) + " · "
                    + getString(method == Shop.WECHAT ? R.string.buy_wechat : R.string.buy_alipay));
            text(getString(R.string.buy_total, period.price));
            text(getString(R.string.buy_exact));
            if (buyError != null) text(buyError).setTextColor(ALERT);
            // With an access code saved, the button reads as a renewal, and order() sends that
            // code.
            boolean renew = !Account.code(this).isEmpty();
            button(getString(renew ? R.string.buy_open_renew : R.string.buy_open), v -> order());
            button(getString(R.string.cancel), v -> pick(-1));
        }
    }

    private String periodName(Shop.Period period) {
        // An empty label falls back to the localized month count, for example "1 months" for
        // months=1.
        return period.label.isEmpty() ? getString(R.string.buy_period, period.months) : period.label;
    }

    /** A method for the chosen period, or -1 to go back to the plans. */
    private void pick(int chosen) {
        // Example: pick(-1) gives max(-1, 0) = 0 and clears period, so the plans list shows again;
        // a real method moves on to the review.
        method = Math.max(chosen, 0);
        if (chosen < 0) period = null;
        buyError = null;
        show(BUY);
    }

    private void order() {
        // Everything the request needs is copied on the main thread, so fields changed while it
        // runs do not alter it.
        String shop = ServerCatalog.load(this).shop, code = Account.code(this), lang = getString(R.string.lang);
        String id = plan.id;
        int type = method, months = period.months;
        Shop.background.execute(() -> {
            try {
                Shop.Order order = Shop.order(shop, id, type, code, lang, months);
                // Stored with the current time, so FOLLOW_FOR is counted from this order.
                Shop.remember(this, order, System.currentTimeMillis());
                runOnUiThread(() -> {
                    // period is cleared, and since a token now exists the redraw shows the waiting
                    // screen.
                    period = null;
                    buyError = null;
                    browse(order.url);
                    show(BUY);
                    // Removing any queued poll first keeps two poll loops from running at once.
                    handler.removeCallbacks(follower);
                    handler.postDelayed(follower, 5000);
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    buyError = shopError(failure);
                    show(BUY);
                });
            }
        });
    }

    /** Stores what a paid order brought, ends an expired one, or asks again in 5 s. */
    private void settle(Shop.Status status, Exception failure) {
        if (status != null && status.state.equals("paid")) {
            // A renewal with a known expiry records that expiry; otherwise a new code is stored,
            // and a paid order carrying neither only shows a notice.
            if (status.renew && status.expires > 0) {
                Account.accepted(this, status.expires);
                buyResult = getString(R.string.buy_renewed, Account.date(this, status.expires)) + "\n"
                        + getString(R.string.buy_renew_note);
            } else if (!status.code.isEmpty()) {
                Account.setCode(this, status.code);
                buyResult = getString(R.string.buy_new_code, Account.format(status.code)) + "\n"
                        + getString(R.string.buy_new_note);
            } else {
                buyResult = getString(R.string.buy_unknown_code);
            }
            // The token is forgotten so follower stops at its next run.
            Shop.forget(this);
        } else if (status != null && status.state.equals("expired")) {
            buyResult = getString(R.string.buy_expired);
            Shop.forget(this);
        } else {
            // Any other state, or a failed call, counts as still pending: the error is shown only
            // for a failure, polling resumes in 5 s, and the page is redrawn only while the buy
            // tab is open.
            buyError = failure == null ? null : shopError(failure);
            handler.postDelayed(follower, 5000);
            if (tab == BUY) show(BUY);
            return;
        }
        show(BUY);
    }

    private String shopError(Exception failure) {
        // Only a Refused reply whose error is "busy" gets the busy text; every other failure reads
        // as the shop being down.
        return getString(failure instanceof Shop.Refused && "busy".equals(((Shop.Refused) failure).error)
                ? R.string.buy_err_busy : R.string.buy_err_down);
    }

    private void browse(String url) {
        try {
            // With no app to open the link, the user gets a toast.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException none) {
            toast(getString(R.string.buy_no_browser));
        }
    }

    /** Offers the published version, at most once a day, with its download page. */
    private void offerUpdate() {
        String current;
        try {
            // If the installed version cannot be read, no update is offered.
            current = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception unknown) {
            return;
        }
        // due returns the version to offer or an empty string; the once-a-day rule lives in
        // Updates.
        String version = Updates.due(this, current, System.currentTimeMillis());
        // Nothing is shown while the activity is closing or while an earlier update dialog is
        // still open.
        if (version.isEmpty() || isFinishing() || (updateDialog != null && updateDialog.isShowing())) return;
        updateDialog = new AlertDialog.Builder(this).setTitle(R.string.update_title)
                .setMessage(getString(R.string.update_body, version))
                .setPositiveButton(R.string.update_download, (dialog, which) -> {
                    String page = Updates.page(this, getString(R.string.lang));
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
                    } catch (ActivityNotFoundException none) {
                        // With no browser, the download link goes to the clipboard, labelled with
                        // the version.
                        getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(version, page));
                        toast(getString(R.string.update_copied));
                    }
                })
                .setNegativeButton(R.string.update_later,
                        (dialog, which) -> Updates.asked(this, version, System.currentTimeMillis()))
                .show();
    }

    private String routing(String routing) {
        // Any routing value other than ALL and IPV4 is described as routing only some traffic.
        return getString(ConfigRules.ALL.equals(routing) ? R.string.routing_all
                : ConfigRules.IPV4.equals(routing) ? R.string.routing_ipv4 : R.string.routing_some);
    }

    private TextView heading(String value) {
        TextView view = text(value);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        // Padding in pixels: 24 above and 8 below separate sections.
        view.setPadding(0, 24, 0, 8);
        return view;
    }

    /**
     * Every view goes straight into page, and the returned view lets callers change its colour.
     */
    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(INK);
        page.addView(view);
        return view;
    }

    private Button button(String value, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(value);
        // Labels keep their case, so they read exactly as given and the tests can find buttons by
        // their exact text.
        button.setAllCaps(false);
        button.setOnClickListener(click);
        page.addView(button);
        return button;
    }

    private EditText field(LinearLayout form, int hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        // Full width inside the dialog's form; the caller owns the form and passes it to the
        // dialog.
        form.addView(field, new LinearLayout.LayoutParams(-1, -2));
        return field;
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
