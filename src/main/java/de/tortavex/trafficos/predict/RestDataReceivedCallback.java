package de.tortavex.trafficos.predict;

/**
 * When the callback is called a status is given, which tells whether the data could be loaded.
 */
public interface RestDataReceivedCallback {
    /**
     * A false status means the data could not be loaded. The reporting handler is passed so one
     * callback can serve several handlers.
     */
    void dataReceived(boolean status, RestHandler handler);
}
