/*
 * Manual test screen for the broker that uses its own MQTT client, separate from MqttHandler's.
 * onCreate connects with the same credentials and buffering options, and every client event is
 * appended to an on-screen log. The publish, subscribe and unsubscribe buttons act on whatever
 * topic and message are typed into the text fields when clicked. onDestroy disconnects and
 * releases the client.
 */
package de.tortavex.trafficos.predict;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class MqttSampleActivity extends AppCompatActivity {
    final String TAG = "MqttSampleActivity";

    MqttAndroidClient client;

    TextView log;
    EditText etTopic, etMessage;
    Button publish, subscribe, unsubscribe;

    final String SERVER_URL = MqttHandler.MQTT_SERVER_URL;
    /**
     * A fresh id for each activity instance, so this client never shares a session with
     * MqttHandler's static client.
     */
    String clientId = MqttClient.generateClientId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mqtt_sample);

        etTopic = findViewById(R.id.topic_et);
        etMessage = findViewById(R.id.topic_message);
        log = findViewById(R.id.log_tv);

        publish = findViewById(R.id.pub_btn);
        subscribe = findViewById(R.id.sub_btn);
        unsubscribe = findViewById(R.id.unsub_btn);

        // The application context is used so the client does not hold a reference to this
        // activity.
        client = new MqttAndroidClient(getApplicationContext(), SERVER_URL, clientId);
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                if (reconnect) {
                    log.append("\nReconnected to: " + SERVER_URL);
                } else {
                    log.append("\nConnected to: " + serverURI);
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                log.append("\nThe Connection was lost.");
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                log.append("\nIncoming message: " + new String(message.getPayload()));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }
        });

        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setAutomaticReconnect(true);
        // With a persistent session the broker keeps subscriptions made on this screen across
        // automatic reconnects.
        mqttConnectOptions.setCleanSession(false);
        mqttConnectOptions.setUserName("demo");

        String password = "<MQTT_PASSWORD>";
        mqttConnectOptions.setPassword(password.toCharArray());

        try {
            log.append("\nConnecting to " + SERVER_URL);
            client.connect(mqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // Applied only after the connect succeeds: up to 100 unsent messages are held
                    // in memory, and once that limit is reached further publishes fail rather than
                    // evicting old ones.
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    client.setBufferOpts(disconnectedBufferOptions);


                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    log.append("\nFailed to connect to: " + SERVER_URL);

                }
            });


        } catch (MqttException ex) {
            ex.printStackTrace();
        }


    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Listeners are attached after onCreate has finished, when every button field has been
        // assigned by findViewById.
        setButtonListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (client.isConnected()) {
                // disconnect is attempted only while connected; unregisterResources then runs in
                // every case to release the client's registrations with the Paho service.
                client.disconnect();
            }
        } catch (MqttException ex) {
            ex.printStackTrace();
        }
        client.unregisterResources();
    }

    public void subscribeToTopic() {

        // The topic is read from the field at click time, so changing the text between clicks
        // targets a different topic.
        String topic = etTopic.getText().toString();

        try {
            // QoS 0 subscription; success and failure are reported asynchronously through the log
            // view.
            client.subscribe(topic, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    log.append("\nSubscribed!");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    log.append("\nFailed to subscribe");
                }
            });
        } catch (MqttException ex) {
            System.err.println("Exception whilst subscribing");
            ex.printStackTrace();
        }
    }

    public void unsubscribeFromTopic() {
        // Unsubscribes from whatever the field currently holds, which must equal the earlier
        // subscribed topic for the subscription to be removed.
        String topic = etTopic.getText().toString();

        try {
            client.unsubscribe(topic);
        } catch (MqttException ex) {
            System.err.println("Exception whilst unsubscribing");
            ex.printStackTrace();
        }
    }

    public void publishMessage() {
        String publishMessage = etMessage.getText().toString();
        String publishTopic = etTopic.getText().toString();
        try {
            MqttMessage message = new MqttMessage();
            message.setPayload(publishMessage.getBytes());
            // A new MqttMessage keeps Paho's default QoS of 1; while offline the message goes to
            // the disconnected buffer and the buffered count is logged.
            client.publish(publishTopic, message);
            log.append("\nMessage Published");
            if (!client.isConnected()) {
                log.append("\n" + client.getBufferedMessageCount() + " messages in buffer.");
            }
        } catch (MqttException e) {
            System.err.println("Error Publishing: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void setButtonListeners() {
        publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publishMessage();
            }
        });

        subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscribeToTopic();
            }
        });

        unsubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unsubscribeFromTopic();
            }
        });
    }
}
