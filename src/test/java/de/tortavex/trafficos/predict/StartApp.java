/*
 * Runs the app by hand under Robolectric from a script file named by system properties, echoing
 * each script line after "> " and printing what follows it. With a service property it starts
 * GPS_Service and prints each location_update broadcast. Otherwise it starts the named activity,
 * prints AppHost.screen after the start and after each handled line, and then ends the screen and
 * the MQTT service.
 */
package de.tortavex.trafficos.predict;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * The start, with Robolectric as the host: creates the named screen or the GPS service as Android
 * would, then plays the script's lines as a user's taps and the device's GPS fixes, and prints the
 * screen after each line. Not part of the tests; run it as
 * mvn -q test -Dtest=StartApp -Dactivity=TrafficlightsActivity -Dscript=taps.txt
 * mvn -q test -Dtest=StartApp -Dservice=GPS_Service -Dscript=fixes.txt
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String script = System.getProperty("script");
        // Without a script property there are no lines, so only the start is shown.
        List<String> lines = script == null ? Collections.emptyList() : Files.readAllLines(Paths.get(script));
        if (System.getProperty("service") != null) {
            RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    System.out.println("location_update coordinates=" + intent.getStringExtra("coordinates"));
                }
            }, new IntentFilter("location_update"));
            AppHost.startGpsService();
            for (String line : lines) {
                // Service lines are "location LATITUDE LONGITUDE" or "wait SECONDS"; any other
                // line is echoed and does nothing.
                String[] words = line.trim().split("\\s+");
                System.out.println("> " + line);
                if (words[0].equals("location")) {
                    AppHost.location(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                } else if (words[0].equals("wait")) {
                    AppHost.run(Double.parseDouble(words[1]));
                }
            }
            return;
        }
        // The activity property is a simple class name, resolved in this test's package.
        ActivityController<? extends Activity> controller = AppHost.startActivity(
                Class.forName(getClass().getPackage().getName() + "." + System.getProperty("activity"))
                        .asSubclass(Activity.class));
        Activity activity = controller.get();
        System.out.print("> start\n" + AppHost.screen(activity));
        for (String line : lines) {
            // The limit of three keeps the spaces in typed text: "type topic_et a b c" gives the
            // text "a b c", and "type topic_et" on its own clears the field.
            String[] words = line.trim().split("\\s+", 3);
            switch (words[0]) {
                case "select":
                    ((Spinner) AppHost.view(activity, words[1])).setSelection(Integer.parseInt(words[2]), false);
                    break;
                case "type":
                    ((TextView) AppHost.view(activity, words[1])).setText(words.length > 2 ? words[2] : "");
                    break;
                case "click":
                    AppHost.view(activity, words[1]).performClick();
                    break;
                case "wait":
                    AppHost.run(Double.parseDouble(words[1]));
                    break;
                case "leave":
                    controller.pause().stop();
                    break;
                case "return":
                    controller.restart().resume();
                    break;
                default:
                    // Unknown lines skip both the looper run and the screen print; a blank line
                    // splits into one empty word and lands here too.
                    continue;
            }
            // Draining the looper lets the work the step posted finish before the screen is
            // printed.
            AppHost.run(0);
            System.out.print("> " + line + "\n" + AppHost.screen(activity));
        }
        AppHost.stop(controller);
    }
}
