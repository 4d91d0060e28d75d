package de.tortavex.trafficos.predict;

/**
 * Where an output stands: the orientation of a signal group, or a GPS fix as longitude, latitude
 * and the direction from the fix before. The direction stays null without one, so Gson leaves it
 * out of the JSON.
 */
public class Position {
    private Orientation orientation;
    private double longitude;
    private double latitude;
    private Double direction;

    public Position(Orientation orientation) {
        this.orientation = orientation;
    }

    public Position(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public Position(double longitude, double latitude, double direction) {
        this(longitude, latitude);
        this.direction = direction;
    }

    public Orientation getOrientation() {
        return orientation;
    }
}
