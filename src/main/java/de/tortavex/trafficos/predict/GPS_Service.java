/*
 * Started service that asks the GPS provider for a fix every 3000 ms and broadcasts each one as a
 * "location_update" intent carrying a JSON Position in the "coordinates" extra. Every fix is
 * appended to a static list. From the second fix on, the bearing from the previous fix to the new
 * one is included as the direction. Binding is not offered, since onBind returns null. When the
 * provider is disabled, the location settings screen is opened.
 */
package de.tortavex.trafficos.predict;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class GPS_Service extends Service {


    private LocationManager locationManager;
    /**
     * Static, so the history outlives a single service instance; it grows by one entry for every
     * fix and is never trimmed here.
     */
    private static List<Location> locations = new ArrayList<>();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Intent i = new Intent("location_update");
            // The fix must be added before getPositionJson runs, because that method reads the
            // previous fix at index size-2.
            locations.add(location);
            String json = getPositionJson(location);
            i.putExtra("coordinates", json);

            sendBroadcast(i);

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // The activity is started from a Service context, which has no task of its own, so
            // NEW_TASK is required.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    };

    @Override
    @SuppressLint("MissingPermission")
    public void onCreate() {


        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // "gps" provider, at least 3000 ms between updates and a minimum distance of 0 m, so
        // updates arrive even while standing still.
        locationManager.requestLocationUpdates("gps", 3000, 0, listener);



    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(locationManager != null) {
            locationManager.removeUpdates(listener);
        }
    }

    private String getPositionJson(Location location) {
        // With only the current fix stored there is nothing to measure a bearing from, so the
        // Position is sent without a direction.
        if(locations.size() < 2) {
            Position pos = new Position(location.getLongitude(), location.getLatitude());
            Gson gson = new GsonBuilder().create();
            return gson.toJson(pos);
        }else{

            // Example: with fixes [A, B, C] stored, C is the new location and index 1 (B) is the
            // previous fix, so the direction is the bearing from B to C.
            Location last = locations.get(locations.size()-2);
            double direction = LocationHandler.getBearing(last.getLatitude(), last.getLongitude(), location.getLatitude(), location.getLongitude());

            Position pos = new Position(location.getLongitude(), location.getLatitude(), direction);
            Gson gson = new GsonBuilder().create();
            return gson.toJson(pos);
        }
    }
}
