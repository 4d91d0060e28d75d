/*
 * Drives MqttSampleActivity through one session against the broker: it waits for the connection,
 * subscribes to a topic, publishes to it, unsubscribes, tries an empty topic and then closes the
 * screen. Each step is a click followed by a wait on the log view's text, because the MQTT replies
 * arrive later through the main looper.
 */
package de.tortavex.trafficos.predict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MqttSampleActivityTest {

    @Test
    public void subscribePublishAndUnsubscribe() {
        ActivityController<MqttSampleActivity> controller = AppHost.startActivity(MqttSampleActivity.class);
        MqttSampleActivity activity = controller.get();
        TextView log = activity.findViewById(R.id.log_tv);
        assertTrue(AppHost.runUntil(() -> log.getText().toString().contains("Connected to: "), 10));

        ((TextView) activity.findViewById(R.id.topic_et)).setText("sample/topic");
        ((TextView) activity.findViewById(R.id.topic_message)).setText("hello");
        activity.findViewById(R.id.sub_btn).performClick();
        assertTrue(AppHost.runUntil(() -> log.getText().toString().endsWith("\nSubscribed!"), 10));
        activity.findViewById(R.id.pub_btn).performClick();
        // Publishing to the topic that was just subscribed makes the broker send the message back,
        // so the log gets both lines.
        assertTrue(AppHost.runUntil(() -> log.getText().toString().endsWith("\nMessage Published\nIncoming message: hello"), 10));

        activity.findViewById(R.id.unsub_btn).performClick();
        AppHost.run(1);
        activity.findViewById(R.id.pub_btn).performClick();
        // Two seconds give a message time to come back; after the unsubscribe none does, so the
        // log still ends with the publish.
        AppHost.run(2);
        assertTrue(log.getText().toString().endsWith("hello\nMessage Published"));

        ((TextView) activity.findViewById(R.id.topic_et)).setText("");
        activity.findViewById(R.id.sub_btn).performClick();
        assertTrue(AppHost.runUntil(() -> log.getText().toString().endsWith("\nFailed to subscribe"), 10));
        // Splitting on the phrase gives one more piece than it has occurrences: one occurrence
        // gives two pieces, so only one message came in during the whole session.
        assertEquals(1, log.getText().toString().split("Incoming message").length - 1);

        // Closing the screen ends its connection and lets go of the MQTT service.
        controller.pause().stop().destroy();
        assertTrue(AppHost.runUntil(() -> !activity.client.isConnected(), 10));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
