/*
 * Runs a VPN tunnel through a proxy core, driven by START, STOP and STATUS intents whose optional
 * "reply" receiver gets result codes and bundles of byte counts. Setup, teardown and polling all
 * run on one single-thread worker, in the order they were queued. Starting first runs the core as
 * a password-protected local SOCKS proxy to probe the server, stops it, then builds the TUN
 * interface and relaunches the core on that descriptor. A watch task then polls the core's metrics
 * every few seconds; when no tunnel remains, finish stops the service and may kill the process.
 */
package app.lorririx.vpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class StealthVpnService extends VpnService {
    static final String START = "app.lorririx.vpn.stealth.START";
    static final String STOP = "app.lorririx.vpn.stealth.STOP";
    static final String STATUS = "app.lorririx.vpn.stealth.STATUS";
    static final int UP = 1;
    static final int FAILED = 2;
    static final int DOWN = 3;
    static final int ALIVE = 4;
    static final int STATE = 5;
    static final long PROBE_AFTER_MILLIS = 100_000L;
    static final int WATCH_SECONDS = 5;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Nanosecond time of the latest onStartCommand, read by the delayed kill in finish to tell
     * whether a newer command arrived after the stop request.
     */
    private static volatile long lastCommand;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private ParcelFileDescriptor tun;
    private ResultReceiver listener;
    private ScheduledFuture<?> watch;
    private String serverId = "", user = "", password = "";
    private int socksPort, metricsPort;
    /**
     * Volatile because onStartCommand writes it on the main thread while watch and onRevoke read
     * it on the worker.
     */
    private volatile int lastStartId;
    /**
     * lastRx is the received count seen at the previous watch tick; lastAlive is the wall-clock
     * millisecond time of the last sign that the path works.
     */
    private long sent, received, lastRx, lastAlive;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastCommand = System.nanoTime();
        lastStartId = startId;
        // String.valueOf turns a null action into "null", which matches no command and falls to
        // the last branch.
        final String action = intent == null ? "" : String.valueOf(intent.getAction());
        final ResultReceiver reply = intent == null ? null : receiver(intent);
        if (START.equals(action)) {
            worker.execute(() -> start(intent.getStringExtra("server"), intent.getStringExtra("profile"), reply, startId));
        } else if (STOP.equals(action)) {
            worker.execute(() -> {
                stopTunnel();
                send(reply, DOWN, null);
                finish(startId);
            });
        } else if (STATUS.equals(action)) {
            worker.execute(() -> {
                Bundle state = state();
                state.putString("server", tun == null ? "" : serverId);
                send(reply, STATE, state);
                // A status query keeps the service running only while a tunnel is up.
                if (tun == null) finish(startId);
            });
        } else worker.execute(() -> {
            if (tun == null) finish(startId);
        });
        return START_NOT_STICKY;
    }

    // Stops the service and kills the process shortly after, unless a newer command arrived meanwhile.
    private void finish(int id) {
        // stopSelfResult returns false when a later startId was delivered, so a newer command
        // keeps the service alive.
        if (tun != null || !stopSelfResult(id)) return;
        final long requestedAt = System.nanoTime();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The kill runs 700 ms later, and only if no onStartCommand has updated lastCommand
            // since requestedAt.
            if (lastCommand < requestedAt) android.os.Process.killProcess(android.os.Process.myPid());
        }, 700);
    }

    private void start(String serverId, String profileId, ResultReceiver reply, int id) {
        // Any running tunnel is torn down first, and the new reply receiver replaces the listener
        // used by watch and onRevoke.
        stopTunnel();
        listener = reply;
        try {
            ServerCatalog.Server server = ServerCatalog.load(this).find(serverId == null ? "" : serverId);
            Profile profile = new ProfileStore(this).find(profileId == null ? "" : profileId);
            // Requires a known server with stealth settings and a profile that has a stealth id
            // and names this same server.
            if (server == null || server.stealth == null || profile.stealthId.isEmpty() || !server.id.equals(profile.server)) {
                throw new IllegalStateException("stealth unavailable");
            }
            socksPort = freePort();
            // Random credentials keep other local apps from using the SOCKS port; the loop below
            // keeps the metrics port distinct from it.
            user = random(12);
            password = random(24);
            do metricsPort = freePort(); while (metricsPort == socksPort);
            XrayCore.run(StealthConfig.socks(server, profile.stealthId, socksPort, user, password).toString());
            // Up to 10 s are spent checking the server through the first core instance, which is
            // stopped whether or not the probe succeeded.
            boolean alive = Socks5.probe(socksPort, user, password, 10_000);
            XrayCore.stop();
            if (!alive) throw new IllegalStateException("probe failed");
            File geo = Geo.prepare(this);
            // A /30 address with a default route takes all IPv4 traffic, while this app's own
            // package is excluded from the tunnel. Fake DNS is used only when geo data was
            // prepared, otherwise 1.1.1.1.
            tun = new Builder().setSession(server.name(getString(R.string.lang))).setMtu(1500)
                    .addAddress("10.111.0.2", 30).addRoute("0.0.0.0", 0)
                    .addDnsServer(geo == null ? "1.1.1.1" : StealthConfig.FAKE_DNS)
                    .addDisallowedApplication(getPackageName()).establish();
            // establish returns null when the app is not prepared for VPN use.
            if (tun == null) throw new IllegalStateException("vpn permission");
            XrayCore.run(StealthConfig.tun(server, profile.stealthId, tun.getFd(), socksPort, user,
                    password, metricsPort, geo == null ? null : geo.getPath()).toString());
            this.serverId = server.id;
            sent = received = lastRx = 0;
            lastAlive = System.currentTimeMillis();
            send(reply, UP, state());
            // The first check runs 5 s after start, then 5 s after each previous check ends.
            watch = worker.scheduleWithFixedDelay(this::watch, WATCH_SECONDS, WATCH_SECONDS,
                    TimeUnit.SECONDS);
        } catch (Exception e) {
            stopTunnel();
            Bundle failure = new Bundle();
            failure.putString("error", String.valueOf(e.getMessage()));
            send(reply, FAILED, failure);
            finish(id);
        }
    }

    private void watch() {
        if (tun == null) return;
        if (!XrayCore.running()) {
            stopTunnel();
            send(listener, DOWN, null);
            finish(lastStartId);
            return;
        }
        long[] total = serverBytes(metricsPort);
        // A failed metrics read keeps the previous counts.
        if (total != null) {
            received = total[0];
            sent = total[1];
        }
        long now = System.currentTimeMillis();
        // Traffic counts as alive when received grew by more than 1024 bytes, e.g. lastRx 10000
        // and received 11100. Otherwise a SOCKS probe of up to 10 s is tried only after 100 s
        // without such growth.
        if (received > lastRx + 1024 || (now - lastAlive > PROBE_AFTER_MILLIS
                && Socks5.probe(socksPort, user, password, 10_000))) lastAlive = now;
        lastRx = received;
        send(listener, ALIVE, state());
    }

    private Bundle state() {
        Bundle state = new Bundle();
        state.putLong("alive", lastAlive);
        state.putLong("received", received);
        state.putLong("sent", sent);
        return state;
    }

    // Reads the proxy outbound traffic counters from the core's local metrics endpoint.
    static long[] serverBytes(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
            socket.setSoTimeout(2000);
            socket.getOutputStream().write(("GET /debug/vars HTTP/1.0\r\n"
                    + "Host: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            InputStream input = socket.getInputStream();
            int read;
            while ((read = input.read(buffer)) > 0 && body.size() < (4 << 20))
                body.write(buffer, 0, read);
            String response = body.toString("UTF-8");
            int split = response.indexOf("\r\n\r\n");
            if (!response.startsWith("HTTP/1.") || !response.contains(" 200 ") || split < 0)
                return null;
            JSONObject stats = new JSONObject(response.substring(split + 4))
                    .optJSONObject("stats");
            JSONObject outbound = stats == null ? null : stats.optJSONObject("outbound");
            JSONObject proxy = outbound == null ? null : outbound.optJSONObject("proxy");
            return proxy == null ? new long[]{0, 0} : new long[]{proxy.optLong("downlink"),
                    proxy.optLong("uplink")};
        } catch (IOException | JSONException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Cancels without interrupting a running check, and can be called when nothing is running.
     */
    private void stopTunnel() {
        if (watch != null) {
            watch.cancel(false);
            watch = null;
        }
        XrayCore.stop();
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException ignored) {
            }
            tun = null;
        }
        serverId = "";
    }

    @Override
    public void onRevoke() {
        // Queued on the worker so teardown is ordered after any pending command.
        worker.execute(() -> {
            stopTunnel();
            send(listener, DOWN, null);
            finish(lastStartId);
        });
    }

    @Override
    public void onDestroy() {
        try {
            // Waits at most 5 s for teardown before the worker is shut down.
            worker.submit(this::stopTunnel).get(5, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
        worker.shutdownNow();
        super.onDestroy();
    }

    private static void send(ResultReceiver receiver, int code, Bundle state) {
        if (receiver != null) receiver.send(code, state);
    }

    @SuppressWarnings("deprecation")
    private static ResultReceiver receiver(Intent intent) {
        if (Build.VERSION.SDK_INT >= 33) return intent.getParcelableExtra("reply",
                ResultReceiver.class);
        return intent.getParcelableExtra("reply");
    }

    private static int freePort() throws IOException {
        // Port 0 asks for any free loopback port; the socket closes on return so the core can bind
        // it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    private static String random(int size) {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder out = new StringBuilder();
        // Each character is drawn from 62 letters and digits with SecureRandom.
        for (int i = 0; i < size; i++) out.append(letters.charAt(RANDOM.nextInt(letters.length())));
        return out.toString();
    }
}
