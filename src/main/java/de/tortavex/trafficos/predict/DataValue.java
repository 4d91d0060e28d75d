/*
 * Mutable holder pairing one signal output with its color name and duration; MqttHandler's JSON
 * parsing builds one for each location of an output.
 */
package de.tortavex.trafficos.predict;

public class DataValue {
    private String color;
    private Output element;
    private int duration;

    public DataValue(){}


    public DataValue(Output element) {
        this.element = element;
    }

    /**
     * color is already mapped to a word such as "red" or "green" by the parser, and duration is
     * copied unchanged from the JSON.
     */
    public DataValue(String color, Output element, int duration) {
        this.color = color;
        this.element = element;
        this.duration = duration;
    }

    public String getColor() {
        return color;
    }

    public Output getElement() {
        return element;
    }

    public int getDuration() {
        return duration;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setElement(Output element) {
        this.element = element;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
