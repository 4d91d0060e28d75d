/*
 * Checks that GPS_Service broadcasts each GPS fix as a "location_update" intent whose
 * "coordinates" extra is JSON, and that a direction appears only once there is an earlier fix. A
 * receiver registered before the service starts collects the extras in order, and the two fixes
 * are fed in through AppHost.
 */
package de.tortavex.trafficos.predict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpsServiceTest {

    @Test
    public void eachFixIsBroadcastAndFromTheSecondOnWithItsBearing() throws Exception {
        List<String> coordinates = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                coordinates.add(intent.getStringExtra("coordinates"));
            }
        }, new IntentFilter("location_update"));
        AppHost.startGpsService();

        // Both fixes share latitude 50.9 and the second lies 0.01 degrees further east, so its
        // direction from the first is due east, 90 degrees.
        AppHost.location(50.9, 11.58);
        AppHost.run(3);
        AppHost.location(50.9, 11.59);

        assertEquals(2, coordinates.size());
        JSONObject first = new JSONObject(coordinates.get(0));
        assertEquals(11.58, first.getDouble("longitude"), 0);
        assertEquals(50.9, first.getDouble("latitude"), 0);
        assertFalse(first.has("direction"));
        assertEquals(90, new JSONObject(coordinates.get(1)).getDouble("direction"), 0.01);
    }
}
