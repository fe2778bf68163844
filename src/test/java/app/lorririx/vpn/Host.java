package app.lorririx.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part that Robolectric leaves out: runs each service the app started, one instance a
 * class as Android keeps it, ends those that stopped themselves, and lets the main looper's time
 * pass. The start command and the tests share it.
 */
final class Host {
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private int startId;

    /**
     * The app's main process ends and starts again: its services are gone without a word and
     * VpnController is made anew on its next use. StealthVpnService runs in its own process.
     */
    void restart() throws Exception {
        running.remove(ConnectionService.class.getName());
        Field instance = VpnController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @SuppressWarnings("unchecked")
    void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                running.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        running.values().removeIf(service -> {
            if (!shadowOf(service.get()).isStoppedBySelf()) return false;
            service.destroy();
            return true;
        });
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            services.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(services);
    }

    /** Runs the host until the condition holds or the seconds pass; returns the condition. */
    boolean until(BooleanSupplier done, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            run();
            Thread.sleep(50);
        }
        return true;
    }

    boolean isRunning(Class<? extends Service> service) {
        return running.containsKey(service.getName());
    }
}
