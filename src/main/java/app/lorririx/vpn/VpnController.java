/*
 * Keeps one process-wide VPN connection, either a WireGuard tunnel driven through GoBackend or a
 * separate Stealth service reached by intents whose ResultReceiver replies report up, failure,
 * counters and stops. Connect and disconnect mark the controller busy and queue their work on the
 * worker thread, which also re-attaches to a running Stealth service at start-up and polls tunnel
 * counters every two seconds. A second thread re-checks the account with the server and can
 * trigger a disconnect. State is kept in public volatile fields for other classes to read. When
 * teardown cannot be confirmed, cleanupPending is set and running stays true until a later cleanup
 * succeeds.
 */
package app.lorririx.vpn;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;
import com.wireguard.crypto.Key;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Owns the one live connection for the whole process. Connect and disconnect run on a
 *  single worker thread. */
public final class VpnController {
    public static final String WIREGUARD = "wireguard";
    public static final String STEALTH = "stealth";
    /**
     * Throttle for checkAccount: 10 minutes is 600000 ms between server checks in normal builds.
     */
    static final int CHECK_MINUTES = 10;

    private final Context context;
    /**
     * Runs restoreStealth, every connect and disconnect job and refresh in queue order, so they
     * never overlap one another.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Separate from the worker so a slow account request does not delay queued connect, disconnect
     * or refresh work.
     */
    private final ScheduledExecutorService checker = Executors.newSingleThreadScheduledExecutor();
    private GoBackend backend;
    private LiveTunnel tunnel;
    private ResultReceiver stealthReceiver;
    private volatile long lastCheck;
    /**
     * True from the moment a Stealth start is requested until a stop is confirmed, so
     * cleanupAttempt also stops a Stealth attempt whose mode was already cleared.
     */
    private boolean stealthPending;

    /**
     * busy covers a connect or disconnect job from queueing to its finally block; cleanupPending
     * means teardown failed and traffic may still flow.
     */
    public volatile boolean running, busy, cleanupPending, registering;
    public volatile String mode = "", error = "";
    public volatile Profile active;
    public volatile long handshake, sent, received;
    /**
     * String resource id of the current connect step, shown while busy; reset to 0 when the job
     * ends.
     */
    public volatile int stage;

    private static VpnController instance;

    public static synchronized VpnController get(Context context) {
        // Stores the application context, so the singleton does not keep the caller's context
        // alive.
        if (instance == null) instance = new VpnController(context.getApplicationContext());
        return instance;
    }

    private VpnController(Context context) {
        this.context = context;
        worker.execute(this::restoreStealth);
        // The first refresh runs 2 seconds after start, then 2 seconds after each run ends.
        worker.scheduleWithFixedDelay(this::refresh, 2, 2, TimeUnit.SECONDS);
        checker.scheduleWithFixedDelay(this::checkAccount, 1, 1, TimeUnit.MINUTES);
    }

    /** Checks the account with the server every CHECK_MINUTES while online, or every minute
     *  in debuggable builds or when the data budget is nearly used. */
    private void checkAccount() {
        Profile profile = active;
        // Checks only a settled, connected session that came from a server; saved profiles with an
        // empty server id are skipped.
        if (!running || busy || profile == null || profile.server.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Example: release build, budget not nearly used, last check 4 minutes ago gives 240000 <
        // 600000, so it returns; any of the three conditions failing lets the check run.
        if ((context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0
                && !Account.dataNearlyUsed(context) && now - lastCheck < CHECK_MINUTES * 60_000L) return;
        lastCheck = now;
        try {
            ServerCatalog.Server server = ServerCatalog.load(context).find(profile.server);
            if (server != null) Provisioner.check(context, server);
        } catch (Provisioner.Refused e) {
            // Re-reads the state after the network call, so a refusal is acted on only if the same
            // profile object is still connected and no other job has started.
            if (running && !busy && active == profile) {
                String text = e.text(context);
                // The error and service stop are applied only when disconnect's cleanup succeeds,
                // because done is skipped while cleanupPending is set.
                disconnect(() -> { error = text; ConnectionService.stopped(context, text); });
            }
        } catch (Exception ignored) { }
    }

    /** A server id, an empty id to use the saved profile, or {@code auto:<location>} for failover. */
    public synchronized void connect(String selection, String profileId, ConnectionService service) {
        // A request while a connection exists, is in progress or awaits cleanup is dropped; the
        // service is told to stop only if nothing is up and no cleanup is pending.
        if (busy || running || cleanupPending) {
            if (!running && !cleanupPending) service.stopSelf();
            return;
        }
        busy = true;
        // A non-empty selection means the server must provision a profile first; a saved profile
        // skips registering.
        registering = !selection.isEmpty();
        error = "";
        handshake = sent = received = 0;
        active = null;
        mode = "";
        worker.execute(() -> {
            try {
                // The location is the text after the five-character prefix, so "auto:eu" selects
                // the servers in "eu".
                if (selection.startsWith("auto:")) {
                    ServerFailover.connect(ServerCatalog.load(context).in(selection.substring(5)),
                            server -> {
                                try {
                                    // Failover waits for a handshake, so a server that never
                                    // answers counts as a failed attempt.
                                    connectOne(server.id, "", service, true);
                                } catch (Exception e) {
                                    // CleanupFailure passes through unchanged; any other failure
                                    // tears the attempt down before it is rethrown, and a failed
                                    // teardown is turned into CleanupFailure.
                                    if (e instanceof ServerFailover.CleanupFailure) throw e;
                                    try {
                                        cleanupAttempt();
                                    } catch (Exception cleanup) {
                                        throw new ServerFailover.CleanupFailure();
                                    }
                                    throw e;
                                }
                            });
                } else {
                    connectOne(selection, profileId, service, false);
                }
            } catch (Exception e) {
                // Stays false for a CleanupFailure or when this cleanup also fails.
                boolean clean = false;
                if (!(e instanceof ServerFailover.CleanupFailure)) {
                    try {
                        cleanupAttempt();
                        clean = true;
                    } catch (Exception cleanup) {
                        e = new ServerFailover.CleanupFailure();
                    }
                }
                if (!clean) {
                    // Never surface an apparently disconnected state while traffic might still flow.
                    cleanupPending = true;
                    running = true;
                }
                // Provisioner failures supply their own text, config rule violations a string
                // resource id, and every other failure the generic connect error.
                error = e instanceof Provisioner.Failure ? ((Provisioner.Failure) e).text(context)
                        : e instanceof ConfigRules.Invalid ? context.getString(((ConfigRules.Invalid) e).text)
                        : context.getString(R.string.err_connect);
                // After a clean teardown the service can stop; otherwise it stays and shows the
                // error.
                if (clean) service.stopSelf();
                else service.update(error);
            } finally {
                // Runs on success and failure alike, which allows the next connect or disconnect
                // request.
                busy = false;
                registering = false;
                stage = 0;
            }
        });
    }

    private void connectOne(String selectedServer, String profileId, ConnectionService service,
                            boolean waitForHandshake) throws Exception {
        // Counters are reset again because failover calls this once per server.
        registering = !selectedServer.isEmpty();
        handshake = sent = received = 0;
        Profile profile;
        if (!selectedServer.isEmpty()) {
            ServerCatalog.Server server = ServerCatalog.load(context).find(selectedServer);
            if (server == null) throw new Provisioner.Failure(R.string.err_server_gone);
            step(service, R.string.registering);
            profile = Provisioner.prepare(context, server);
            registering = false;
            // Provisioning counts as an account check, so checkAccount waits a full interval
            // before checking again.
            lastCheck = System.currentTimeMillis();
            // Stealth is tried only when the server offers it and the profile has a stealth id.
            // Setting mode first lets counter reports (ALIVE) through and makes cleanupAttempt
            // stop the service.
            if (server.stealth != null && !profile.stealthId.isEmpty()) {
                active = profile;
                mode = STEALTH;
                stealthPending = true;
                step(service, R.string.stealth_checking);
                // When Stealth reports up, the WireGuard path below is skipped entirely.
                if (startStealth(server.id, profile.id)) {
                    active = profile;
                    mode = STEALTH;
                    running = true;
                    service.update(context.getString(R.string.stealth_up));
                    return;
                }
                // Throws CleanupFailure if no stop is confirmed within 10 seconds, which ends this
                // attempt before WireGuard is tried.
                stopStealth();
                mode = "";
                step(service, R.string.wireguard_connecting);
            }
        } else {
            profile = new ProfileStore(context).find(profileId);
        }
        active = profile;
        step(service, R.string.tunnel_starting);
        // Created on first use and reused by later connects, refresh and cleanup.
        if (backend == null) backend = new GoBackend(context);
        tunnel = new LiveTunnel(profile.id);
        Config config = Config.parse(new ByteArrayInputStream(
                profile.config.getBytes(StandardCharsets.UTF_8)));
        // Taken before the tunnel comes up so only a handshake from this session is accepted
        // below.
        long startedAt = System.currentTimeMillis();
        backend.setState(tunnel, Tunnel.State.UP, config);
        running = backend.getState(tunnel) == Tunnel.State.UP;
        // The caller's catch block tears down the half-started tunnel.
        if (!running) throw new IllegalStateException();
        mode = WIREGUARD;
        service.update(context.getString(R.string.reply_waiting));
        // Without failover, handshake stays 0 until refresh reads it.
        if (!waitForHandshake) return;

        // Polls up to 15 times, one second apart, about 15 seconds in all. With startedAt 100000,
        // a handshake at 99500 passes and one at 98000 does not.
        for (int i = 0; i < 15; i++) {
            Statistics stats = backend.getStatistics(tunnel);
            long handshakeAt = 0;
            for (Key key : stats.peers()) {
                Statistics.PeerStats peer = stats.peer(key);
                if (peer != null) handshakeAt = Math.max(handshakeAt, peer.latestHandshakeEpochMillis());
            }
            if (handshakeAt >= startedAt - 1000) {
                handshake = handshakeAt;
                return;
            }
            Thread.sleep(1000);
        }
        throw new Provisioner.Failure(R.string.auto_server_no_reply);
    }

    /**
     * State is reset only after Stealth stop and tunnel shutdown are both confirmed; any exception
     * leaves the fields as they were for the caller to mark cleanupPending.
     */
    private void cleanupAttempt() throws Exception {
        if (stealthPending || STEALTH.equals(mode)) stopStealth();
        LiveTunnel old = tunnel;
        if (old != null) {
            backend.setState(old, Tunnel.State.DOWN, null);
            if (backend.getState(tunnel) != Tunnel.State.DOWN) throw new ServerFailover.CleanupFailure();
        }
        running = false;
        active = null;
        tunnel = null;
        mode = "";
        cleanupPending = false;
        handshake = sent = received = 0;
    }

    private void step(ConnectionService service, int text) {
        // Kept in stage as well as sent to the service, so readers of the controller see the
        // current step.
        stage = text;
        service.update(context.getString(text));
    }

    /** Asks the Stealth service to start and waits up to 45 seconds for it to report up or failed. */
    private boolean startStealth(String serverId, String expectedProfileId) throws Exception {
        // The array holds the result because the anonymous receiver can only capture effectively
        // final locals.
        CountDownLatch result = new CountDownLatch(1);
        boolean[] up = {false};
        // With a null Handler, replies run on whichever thread delivers them, not the worker. The
        // new receiver also replaces any receiver set by restoreStealth.
        stealthReceiver = new ResultReceiver(null) {
            @Override protected void onReceiveResult(int code, Bundle data) {
                // UP and FAILED both release the wait; ALIVE carries counters; DOWN
                // reports a stop, ignored while busy so the running attempt or teardown owns the
                // state.
                if (code == StealthVpnService.UP) {
                    up[0] = true;
                    heard(data);
                    result.countDown();
                } else if (code == StealthVpnService.FAILED) {
                    result.countDown();
                } else if (code == StealthVpnService.ALIVE && STEALTH.equals(mode)) {
                    heard(data);
                } else if (code == StealthVpnService.DOWN && STEALTH.equals(mode) && !busy) {
                    running = false;
                    active = null;
                    mode = "";
                    cleanupPending = false;
                    stealthPending = false;
                    handshake = sent = received = 0;
                }
            }
        };
        context.startService(new Intent(context, StealthVpnService.class)
                .setAction(StealthVpnService.START)
                .putExtra("server", serverId)
                .putExtra("profile", expectedProfileId)
                .putExtra("reply", stealthReceiver));
        // A timeout or a FAILED reply both give false, since up[0] is set only by UP.
        if (!result.await(45, TimeUnit.SECONDS)) return false;
        return up[0];
    }

    private void heard(Bundle data) {
        // The Stealth service's "alive" time is used as the handshake time shown for WireGuard.
        handshake = data.getLong("alive");
        received = data.getLong("received");
        sent = data.getLong("sent");
    }

    private void stopStealth() throws Exception {
        // Each stop uses its own receiver and latch, so a DOWN from an earlier request cannot
        // confirm it.
        CountDownLatch confirmed = new CountDownLatch(1);
        context.startService(new Intent(context, StealthVpnService.class)
                .setAction(StealthVpnService.STOP)
                .putExtra("reply", new ResultReceiver(null) {
                    @Override protected void onReceiveResult(int code, Bundle data) {
                        // Only a stop report (DOWN) confirms; other codes are ignored.
                        if (code == StealthVpnService.DOWN) confirmed.countDown();
                    }
                }));
        if (!confirmed.await(10, TimeUnit.SECONDS)) throw new ServerFailover.CleanupFailure();
        // Cleared only after confirmation, so a failed stop is retried by the next cleanupAttempt.
        stealthPending = false;
    }

    /** Re-attaches to a Stealth service that is still running. */
    private void restoreStealth() {
        try {
            // Scans up to 50 running services for the Stealth service class; if it is not among
            // them there is nothing to re-attach to.
            boolean installed = false;
            for (ActivityManager.RunningServiceInfo service : ((ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(50))
                if (service.service.getClassName().equals(StealthVpnService.class.getName())) installed = true;
            if (!installed) return;

            CountDownLatch answered = new CountDownLatch(1);
            // An empty server name after the reply means the Stealth service reports no active
            // connection.
            String[] server = {""};
            Bundle[] data = {null};
            // Kept in the field so later ALIVE and DOWN reports keep updating the controller after
            // re-attachment.
            stealthReceiver = new ResultReceiver(null) {
                @Override protected void onReceiveResult(int code, Bundle bundle) {
                    if (code == StealthVpnService.STATE) {
                        server[0] = bundle.getString("server", "");
                        data[0] = bundle;
                        answered.countDown();
                    } else if (code == StealthVpnService.ALIVE
                            && STEALTH.equals(mode)) heard(bundle);
                    else if (code == StealthVpnService.DOWN && STEALTH.equals(mode)) {
                        running = false;
                        active = null;
                        mode = "";
                        cleanupPending = false;
                        stealthPending = false;
                    }
                }
            };
            context.startService(new Intent(context, StealthVpnService.class)
                    .setAction(StealthVpnService.STATUS)
                    .putExtra("reply", stealthReceiver));
            // Waits at most 5 seconds; no reply leaves the controller disconnected.
            if (answered.await(5, TimeUnit.SECONDS) && !server[0].isEmpty()) {
                // The profile is looked up from the server name, and the connected state is
                // restored only if that profile is still stored.
                active = new ProfileStore(context).findOrNull(Provisioner.profileId(server[0]));
                if (active != null) {
                    mode = STEALTH;
                    running = true;
                    heard(data[0]);
                }
            }
        } catch (Exception ignored) { }
    }

    public synchronized void disconnect(Runnable done) {
        // Set before queueing so refresh, checkAccount and new connects hold off until the worker
        // has run the cleanup.
        busy = true;
        worker.execute(() -> {
            try {
                cleanupAttempt();
            } catch (Exception e) {
                // A failed teardown is shown as still running with an error, and done is not run.
                cleanupPending = true;
                running = true;
                error = context.getString(R.string.err_disconnect_check);
            } finally {
                busy = false;
                if (!cleanupPending && done != null) done.run();
            }
        });
    }

    private void refresh() {
        LiveTunnel live = tunnel;
        // Stealth counters arrive through ALIVE replies, so only a WireGuard tunnel is polled
        // here.
        if (busy || cleanupPending || STEALTH.equals(mode) || live == null) return;
        try {
            running = backend.getState(live) == Tunnel.State.UP;
            // The tunnel went down outside a controller job; the tunnel field is kept, so later
            // runs keep reading its state.
            if (!running) {
                active = null;
                mode = "";
                handshake = sent = received = 0;
                return;
            }
            Statistics stats = backend.getStatistics(tunnel);
            // Totals over all peers, replacing rather than adding to earlier values.
            received = stats.totalRx();
            sent = stats.totalTx();
            long latest = 0;
            for (Key key : stats.peers()) {
                Statistics.PeerStats peer = stats.peer(key);
                if (peer != null) latest = Math.max(latest, peer.latestHandshakeEpochMillis());
            }
            // The newest handshake of any peer, or 0 when no peer has one.
            handshake = latest;
        } catch (Exception e) {
            // A read failure sets the error but leaves running and the counters as they were.
            error = context.getString(R.string.err_tunnel_state);
        }
    }

    /**
     * Tunnel handle named by profile id; state changes from the backend update running directly.
     */
    private final class LiveTunnel implements Tunnel {
        final String id;

        LiveTunnel(String id) { this.id = id; }

        @Override public String getName() { return id; }
        @Override public void onStateChange(State state) { running = state == State.UP; }
    }
}
