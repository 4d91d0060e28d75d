package de.tortavex.trafficos.predict;

public interface CounterCallback {
    // The parameters are the value itself and the tlcHandler that called it
    void counterChanged(int counter, TLCElementHandler handler);
}
