/*
 * Static hub for signal data from a single MQTT client. setInitialValues fills currentValues from
 * a blocking REST request for the chosen device. connect creates the client and connects.
 * handleActiveSubscription moves the subscription to that device's change topic, and each arriving
 * message replaces currentValues and is rebroadcast as a "message_arrived" intent.
 * getValuesByChoice then filters the current values by signal-group id prefix. The client exists
 * only after connect, so subscribe, publish and unsubscribe require connect to have run first.
 * Status text goes into a shared log list instead of the UI.
 */
package de.tortavex.trafficos.predict;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttHandler {
    /**
     * System properties, when set, override the default broker and REST endpoints.
     */
    static final String MQTT_SERVER_URL = System.getProperty("mqtt.url", "tcp://server.example:1883");
    static final String REST_URL = System.getProperty("rest.url", "https://server.example/tim/rest/device/currDataEntry/");

    static MqttAndroidClient client;
    /**
     * Generated once per process, so every call to connect reuses the same id; together with
     * cleanSession false, the broker can resume that session.
     */
    static String clientId = MqttClient.generateClientId();
    final static private String LOG_TAG = "MqttHandler";
    /**
     * Stays null until the first REST response or MQTT message is parsed; hasValuesList reports
     * whether that has happened.
     */
    private static List<DataValue> currentValues;
    /**
     * Every entry starts with a newline, so a caller can simply concatenate the list for display.
     */
    private static List<String> logs = new LinkedList<>();
    private static String subscribedTopic;
    private static boolean subscribed = false;

    private MqttHandler() {
    }

    private static void setupClient(Context context) {
        client = new MqttAndroidClient(context, MQTT_SERVER_URL, clientId);

        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                if (reconnect) {
                    logs.add("\nReconnected to: " + MQTT_SERVER_URL);
                } else {
                    logs.add("\nConnected to: " + serverURI);
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                logs.add("\nThe Connection was lost.");
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                // The payload is decoded with the platform default charset.
                String json = new String(message.getPayload());
                // The whole list is replaced by each message, not merged, so a message is assumed
                // to carry the complete current state of the device.
                currentValues = extractDataFromJson(json);
                Intent i = new Intent("message_arrived");
                i.putExtra("entries", json);
                context.sendBroadcast(i);

            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }
        });
    }

    public static List<String> getLogs() {
        return logs;
    }

    public static List<DataValue> getCurrentValues() {
        return currentValues;
    }

    public static boolean hasValuesList() {
        return currentValues != null;
    }

    /**
     * Position 1 selects the dev_0 suffix and position 2 selects dev_1; the suffix is appended to
     * REST_URL.
     */
    public static void setInitialValues(Context context, int position, RestDataReceivedCallback restCallback) {
        String device ="";

        switch (position){
            case 1:
                device = "dev_0";
                break;
            case 2:
                device = "dev_1";
                break;
        }

        RestHandler restHandler = new RestHandler(restCallback);
        String json = null;
        try {
            // get() blocks the calling thread until the request finishes, so currentValues is
            // already updated when this method returns.
            json = restHandler.execute(REST_URL+device).get();
        }catch (ExecutionException e){
            e.printStackTrace();
        }catch (InterruptedException e){
            e.printStackTrace();
        }

        // A failed or interrupted request leaves json null; the handler is told no data arrived
        // and the previous currentValues are kept.
        if (json == null) {
            restHandler.setDataReceived(false);
            return;
        }
        currentValues = extractDataFromJson(json);
        restHandler.setDataReceived(true);

    }

    public static void connect(Context context) {
        setupClient(context);

        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        // Automatic reconnect combined with a persistent session (cleanSession false) lets the
        // broker keep this client's subscriptions across reconnects.
        mqttConnectOptions.setAutomaticReconnect(true);
        mqttConnectOptions.setCleanSession(false);
        mqttConnectOptions.setUserName("demo");

        String password = "<MQTT_PASSWORD>";
        mqttConnectOptions.setPassword(password.toCharArray());

        try {
            logs.add("\nConnecting to " + MQTT_SERVER_URL);
            client.connect(mqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // Only after a successful connect, publishes made while disconnected are
                    // buffered in memory, up to 100 of them; because the oldest are not evicted,
                    // further publishes fail once the buffer is full.
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    client.setBufferOpts(disconnectedBufferOptions);

                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    logs.add("\nFailed to connect to: " + MQTT_SERVER_URL);
                }
            });
        } catch (MqttException ex) {
            ex.printStackTrace();
        }
    }

    public static void subscribeToTopic(String topic) {

        try {
            // QoS 0: messages on this topic are delivered at most once.
            client.subscribe(topic, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    logs.add("\nSubscribed!");
                    // The subscribed flag and topic are set only in the asynchronous success
                    // callback, so isSubscribed stays false until the broker acknowledges.
                    subscribed = true;
                    subscribedTopic = topic;
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    logs.add("\nFailed to subscribe");
                }
            });
        } catch (MqttException ex) {
            System.err.println("Exception whilst subscribing");
            ex.printStackTrace();
        }
    }

    public static void publishMessage(String topic, String publishMessage) {
        try {
            MqttMessage message = new MqttMessage();
            message.setPayload(publishMessage.getBytes());
            client.publish(topic, message);
            logs.add("\nMessage Published");
            // publish returns before delivery; while disconnected the message goes to the buffer,
            // and the logged count shows how many are waiting.
            if (!client.isConnected()) {
                logs.add("\n" + client.getBufferedMessageCount() + " messages in buffer.");
            }
        } catch (MqttException e) {
            System.err.println("Error Publishing: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void unsubscribeFromTopic() {
        try {
            client.unsubscribe(subscribedTopic);
            logs.add("\nUnsubscribed!");
        } catch (MqttException ex) {
            System.err.println("Exception whilst unsubscribing");
            ex.printStackTrace();
        }
        // The local state is reset even when unsubscribe throws, so a later
        // handleActiveSubscription will not try to leave the same topic again.
        subscribed = false;
        subscribedTopic = "";
    }

    /**
     * Expects an object with "timestamp" and a "value" array, where each entry has "value" (color
     * code), "duration" and an "element" with "id", "type" and a "location" array. One DataValue
     * is produced per location, so an output listed with two locations yields two entries.
     * Example:
     * {"value":"ra","duration":5,"element":{"id":"SG-1",…,"location":[{"orientation":"STRAIGHT"}]}}
     * gives DataValue("redamber", Output("SG-1", Position(STRAIGHT), type), 5).
     */
    private static List<DataValue> extractDataFromJson(String json) {
        List<DataValue> values = new LinkedList<>();

        try {
            JSONObject base = new JSONObject(json);
            Date date = parseDate(base.getString("timestamp"));
            JSONArray valueArray = base.getJSONArray("value");
            for (int i = 0; i < valueArray.length(); i++) {
                JSONObject valueObject = valueArray.getJSONObject(i);

                String color = valueObject.getString("value");
                // Codes are matched case-insensitively; any code other than R, A, RA or G becomes
                // an empty color.
                switch (color.toUpperCase()) {
                    case "R":
                        color = "red";
                        break;
                    case "A":
                        color = "amber";
                        break;
                    case "RA":
                        color = "redamber";
                        break;
                    case "G":
                        color = "green";
                        break;
                    default:
                        color = "";
                }
                int duration = valueObject.getInt("duration");

                JSONObject element = valueObject.getJSONObject("element");
                String outputID = element.getString("id");
                String outputType = element.getString("type");
                JSONArray locationArray = element.getJSONArray("location");

                for (int j = 0; j < locationArray.length(); j++) {
                    JSONObject location = locationArray.getJSONObject(j);

                    // Elements whose id contains "P" are skipped entirely, for every one of their
                    // locations.
                    if (!outputID.contains("P")) {
                        Orientation orientation = null;
                        if (location.has("orientation")) {
                            // The orientation text must match an Orientation constant name
                            // exactly, case included, for valueOf to accept it; a missing field
                            // leaves the orientation null.
                            orientation = Orientation.valueOf(location.getString("orientation"));
                        }
                        Position pos = new Position(orientation);
                        Output output = new Output(outputID, pos, outputType);
                        DataValue value = new DataValue(color, output, duration);
                        values.add(value);
                    }
                }
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "Problem parsing the json response", e);
            e.printStackTrace();
        }
        return values;
    }

    /**
     * The pattern has no zone, so the text is read in the device's default time zone; an
     * unparseable string yields the current time instead.
     */
    private static Date parseDate(String dateString) {

        Date date = new Date();

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        try {
            date = df.parse(dateString);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Problem parsing the date", e);
            e.printStackTrace();
        }

        return date;


    }

    public static boolean isSubscribed() {
        return subscribed;
    }

    /**
     * Leaves the current topic first, so at most one change topic is active; positions 1 and 2 map
     * to the same devices as in setInitialValues.
     */
    public static void handleActiveSubscription(int position) {
        if (isSubscribed()) {
            unsubscribeFromTopic();
        }
        if (position == 1) {
            subscribeToTopic("changedDataEntry/dev_0");
        }
        if (position == 2) {
            subscribeToTopic("changedDataEntry/dev_1");
        }
    }

    /**
     * Maps a device and direction pair to a signal-group id prefix. Example: device 2, direction 3
     * gives "SG-3". The match uses startsWith, so "SG-1" also selects ids such as "SG-10".
     * currentValues must already be set (check hasValuesList first).
     */
    public static List<DataValue> getValuesByChoice(int device, int direction) {
        List<DataValue> chosenValues = new LinkedList<>();
        String searchPattern = "";

        if (device == 1) {
            switch (direction) {
                case 1:
                    searchPattern = "SG-1";
                    break;
                case 2:
                    searchPattern = "SG-0";
                    break;
                case 3:
                    searchPattern = "SG-2";
                    break;
            }
        }

        if (device == 2) {
            switch (direction) {
                case 1:
                    searchPattern = "SG-2";
                    break;
                case 2:
                    searchPattern = "SG-0";
                    break;
                case 3:
                    searchPattern = "SG-3";
                    break;
                case 4:
                    searchPattern = "SG-1";
                    break;
            }
        }

        for (int i = 0; i < currentValues.size(); i++) {
            if (currentValues.get(i).getElement().getId().startsWith(searchPattern)) {
                chosenValues.add(currentValues.get(i));
            }

        }

        return chosenValues;
    }

}
