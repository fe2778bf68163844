/*
 * Foreground service that carries a VPN connection driven by VpnController. A START intent puts
 * the service in the foreground under notification 17 and passes the server and profile extras to
 * the controller's connect. A main-thread monitor then refreshes that notification from the
 * controller's state every 3 seconds, and stops the service once the controller is neither running
 * nor busy. STOP, also sent by the notification's disconnect action, asks the controller to
 * disconnect and stops the service when that completes. onDestroy cancels the monitor and
 * disconnects anything still active, while stopped posts a separate dismissable notification 18.
 */
package app.lorririx.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public final class ConnectionService extends Service {
    public static final String START = "app.lorririx.vpn.START";
    public static final String STOP = "app.lorririx.vpn.STOP";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once a START request has asked the controller to connect; the monitor stops the service
     * only when this is true.
     */
    private boolean started;
    private final Runnable monitor = new Runnable() {
        @Override
        public void run() {
            VpnController controller = VpnController.get(ConnectionService.this);
            if (started && !controller.running && !controller.busy) {
                stopSelf();
                return;
            }
            // Priority order: a busy stage first, then a pending cleanup, then waiting for a
            // handshake, and otherwise the connected text for the current mode.
            int stageText =
                VpnController.STEALTH.equals(controller.mode) ? R.string.notify_stealth_ok : R.string.notify_wireguard_ok;
            // A nonzero stage is used directly as a string resource id; 0 means no stage text, so
            // the generic working text is shown.
            if (controller.busy) stageText = controller.stage == 0 ? R.string.working : controller.stage;
            else if (controller.cleanupPending) stageText = R.string.auto_server_cleanup_failed;
            else if (controller.handshake <= 0) stageText = R.string.reply_waiting;
            update(getString(stageText));
            // Reschedules itself; removeCallbacks in onStartCommand and onDestroy keep at most one
            // loop alive.
            handler.postDelayed(this, 3000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26 onward.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(
                new NotificationChannel("vpn", getString(R.string.title_connect),
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Tapping opens MainActivity and the action button sends STOP to this service; the two
     * PendingIntents use distinct request codes.
     */
    private Notification notification(String status) {
        Intent open = new Intent(this, MainActivity.class);
        Intent disconnectIntent = new Intent(this, ConnectionService.class).setAction(STOP);
        PendingIntent openRequest = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent disconnectRequest = PendingIntent.getService(this, 1, disconnectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, "vpn") : new Notification.Builder(this);
        return builder.setContentTitle(getString(R.string.notify_title, status))
            .setContentText(getString(R.string.notify_text)).setSmallIcon(R.drawable.ic_lorririx)
            .setContentIntent(openRequest).setOngoing(true).setOnlyAlertOnce(true)
            .addAction(new Notification.Action.Builder(null, getString(R.string.disconnect_action),
                disconnectRequest).build())
            .build();
    }

    /**
     * Uses the foreground id 17, so each update replaces the foreground notification in place.
     */
    public void update(String status) {
        getSystemService(NotificationManager.class).notify(17, notification(status));
    }

    /**
     * Static so it works without a running service; id 18 differs from the foreground id, so
     * stopForeground(true) does not remove it, and it clears itself when tapped.
     */
    static void stopped(Context context, String text) {
        NotificationManager manager =
            (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // The channel is created here as well because this path does not depend on the service's
        // onCreate having run.
        if (Build.VERSION.SDK_INT >= 26)
            manager.createNotificationChannel(
                new NotificationChannel("vpn", context.getString(R.string.title_connect),
                    NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(context, 0,
            new Intent(context, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(context, "vpn") : new Notification.Builder(context);
        manager.notify(18,
            builder.setContentTitle(context.getString(R.string.app_name)).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setSmallIcon(R.drawable.ic_lorririx).setContentIntent(open).setAutoCancel(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service stops only in the disconnect callback, after the controller has finished.
        if (intent != null && STOP.equals(intent.getAction())) {
            VpnController.get(this).disconnect(this::stopSelf);
            return START_NOT_STICKY;
        }
        // A null intent or an unknown action stops the service at once without connecting.
        if (intent == null || !START.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Enters the foreground before connecting, with a preparing status until the monitor's
        // first refresh.
        startForeground(17, notification(getString(R.string.notify_preparing)));
        String server = intent.getStringExtra("server");
        String profile = intent.getStringExtra("profile");
        // Missing extras are passed as empty strings, never null.
        VpnController.get(this).connect(server == null ? "" : server,
            profile == null ? "" : profile, this);
        started = true;
        // Removing first prevents a repeated START from starting a second monitor loop; the first
        // check runs after 2 seconds.
        handler.removeCallbacks(monitor);
        handler.postDelayed(monitor, 2000);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Drops every pending monitor run so none fires after the service is gone.
        handler.removeCallbacksAndMessages(null);
        VpnController controller = VpnController.get(this);
        // A null callback is passed because the service is already being destroyed and has nothing
        // left to stop.
        if (controller.running || controller.busy) {
            controller.disconnect(null);
        }
        stopForeground(true);
        super.onDestroy();
    }
}
