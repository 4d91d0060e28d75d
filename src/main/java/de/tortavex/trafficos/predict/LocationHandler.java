/*
 * Stateless spherical-earth helpers that take latitude and longitude in degrees: getBearing gives
 * the compass heading from A to B, and getDistance gives the great-circle distance in kilometres.
 */
package de.tortavex.trafficos.predict;

public class LocationHandler {

    public static double getBearing(double latA, double longA, double latB, double longB){
        double teta1 = Math.toRadians(latA);
        double teta2 = Math.toRadians(latB);
        double delta = Math.toRadians(longB - longA);
        double y = Math.sin(delta) * Math.cos(teta2);
        double x = Math.cos(teta1) * Math.sin(teta2) - Math.sin(teta1) * Math.cos(teta2) * Math.cos(delta);
        // atan2 yields -180..180 degrees once converted; negative values are shifted into 0..360,
        // so -90 becomes 270 (west).
        double result = Math.atan2(y, x);
        result = Math.toDegrees(result);
        if (result < 0){
            result = 360 + result;
        }

        return result;
    }

    public static double getDistance(double latA, double longA, double latB, double longB){
        int earthRadiusKm = 6371;

        final double teta1 = Math.toRadians(latA);
        final double teta2 = Math.toRadians(latB);
        final double delta1 = Math.toRadians(latB - latA);
        final double delta2 = Math.toRadians(longB - longA);

        // Haversine term; for points one degree of latitude apart on the same meridian, c is π/180
        // and the result is about 6371 × 0.01745 ≈ 111.2 km.
        double a = Math.sin(delta1 / 2) * Math.sin( delta1 / 2) +
                Math.sin(delta2 / 2) * Math.sin(delta2 / 2) * Math.cos(teta1) * Math.cos(teta2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

        return earthRadiusKm * c;
    }
}
