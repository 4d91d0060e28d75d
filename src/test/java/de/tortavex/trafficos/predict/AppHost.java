package de.tortavex.trafficos.predict;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: binds paho's MqttService as Android does for
 * the manifest's service, starts a screen or the GPS service, hands on GPS fixes, runs the main
 * looper while real time passes, and tells what a screen shows.
 */
final class AppHost {
    private static ServiceController<MqttService> mqttService;

    private AppHost() {
    }

    static <T extends Activity> ActivityController<T> startActivity(Class<T> activity) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MqttService.class);
        mqttService = Robolectric.buildService(MqttService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), mqttService.get().onBind(intent));
        ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
        run(0);
        return controller;
    }

    /** The app's process ends: the screen and the MQTT service go, and with them the connection. */
    static void stop(ActivityController<?> controller) {
        controller.pause().stop().destroy();
        mqttService.destroy();
    }

    static ServiceController<GPS_Service> startGpsService() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildService(GPS_Service.class).create().startCommand(0, 1);
    }

    /** A GPS fix from the device. */
    static void location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .simulateLocation(location);
        run(0);
    }

    /** Runs the main looper and its clock for that many seconds while as much real time passes. */
    static void run(double seconds) {
        runUntil(() -> false, seconds);
    }

    /** Runs the main looper as run does until the condition holds, at most that many seconds. */
    static boolean runUntil(BooleanSupplier condition, double seconds) {
        shadowOf(getMainLooper()).idle();
        for (long ms = 0; ms < seconds * 1000 && !condition.getAsBoolean(); ms += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return condition.getAsBoolean();
    }

    /** The view of the screen with that id name. */
    static View view(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    /** The resource name of the image a view shows, or "none". */
    static String image(ImageView view) {
        int id = view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
        return id == 0 ? "none" : view.getResources().getResourceEntryName(id);
    }

    /** Each view of the screen that has an id, a line each: its text, selected item, image, and whether it shows. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.findViewById(android.R.id.content), activity.getPackageName(), out);
        return out.toString();
    }

    private static void describe(View view, String packageName, StringBuilder out) {
        if (view.getId() != View.NO_ID && packageName.equals(view.getResources().getResourcePackageName(view.getId()))) {
            out.append(view.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView) {
                out.append(" text=\"").append(((TextView) view).getText().toString().replace("\n", "\\n")).append('"');
            }
            if (view instanceof Spinner) {
                out.append(" selected=\"").append(((Spinner) view).getSelectedItem()).append('"');
            }
            if (view instanceof ImageView) {
                out.append(" image=").append(image((ImageView) view));
            }
            out.append(view.isShown() ? " shown\n" : " hidden\n");
        }
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), packageName, out);
            }
        }
    }
}
