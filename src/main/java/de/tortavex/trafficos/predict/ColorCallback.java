package de.tortavex.trafficos.predict;

public interface ColorCallback {
    // The parameters are the value itself and the tlcHandler that called it
    void colorChanged(String color, TLCElementHandler handler);
}
