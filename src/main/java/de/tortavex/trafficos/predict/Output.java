/*
 * Plain data holder pairing an id and a type with a Position. Each constructor fills a different
 * subset of the three fields and leaves the rest null, and the setters can change any field later;
 * the Position reference given is stored as is.
 */
package de.tortavex.trafficos.predict;

public class Output {

    private Position location;
    private String id;
    private String type;

    /**
     * Leaves all three fields null, for callers that fill them through the setters.
     */
    public Output() {

    }

    public Output(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public Output(Position location) {
        this.location = location;
    }

    public Output(String id, Position location, String type) {
        this.id = id;
        this.location = location;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public Position getLocation() {
        return location;
    }

    public String getType() {
        return type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLocation(Position location) {
        this.location = location;
    }

    public void setType(String type) {
        this.type = type;
    }
}
