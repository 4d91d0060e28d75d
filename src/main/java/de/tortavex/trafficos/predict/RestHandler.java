package de.tortavex.trafficos.predict;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the body of a URL off the UI thread. A failed load (an IO error or a status other than
 * 200) is logged and gives null.
 */
public class RestHandler extends AsyncTask<String, Void, String> {
    private static final String LOG_TAG = RestHandler.class.getSimpleName();
    private final RestDataReceivedCallback mCallback;

    public RestHandler(RestDataReceivedCallback callback) {
        mCallback = callback;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(LOG_TAG, "Error response code " + connection.getResponseCode() + " from " + urls[0]);
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Problem loading " + urls[0], e);
            return null;
        }
    }

    /**
     * Hands the status on to the callback, on the thread that calls this.
     */
    public void setDataReceived(boolean status) {
        mCallback.dataReceived(status, this);
    }
}
