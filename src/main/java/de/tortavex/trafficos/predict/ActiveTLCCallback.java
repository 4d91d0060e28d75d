/*
 * Callback told when a traffic light element handler becomes active or inactive.
 */
package de.tortavex.trafficos.predict;

public interface ActiveTLCCallback {
    void statusChanged(boolean active, TLCElementHandler tlcElementHandler);
}
