/*
 * Tests the traffic-light screen end to end under Robolectric, against a live MQTT broker and REST
 * server at MqttHandler's URLs. Before each test MqttHandler's static values are cleared, the
 * screen starts, and the test waits for the connection line in MqttHandler's logs. Tests store a
 * device's entry with put, pick a crossroad and direction with choose, send changes with publish,
 * and check the left, straight and right heads by overlay, image resource and counter. The tests
 * take crossroad 1 to read dev_0 and crossroad 2 to read dev_1.
 */
package de.tortavex.trafficos.predict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The traffic-light screen, driven as a user would, against the broker and the REST server. */
@RunWith(RobolectricTestRunner.class)
public class TrafficlightsActivityTest {
    private ActivityController<TrafficlightsActivity> controller;
    private TrafficlightsActivity activity;

    @Before
    public void start() throws Exception {
        // Each test is a new process: MqttHandler holds no values yet.
        Field values = MqttHandler.class.getDeclaredField("currentValues");
        // setAccessible lets the test write the static field whatever its declared access, and
        // set(null, ...) targets the static rather than an instance.
        values.setAccessible(true);
        values.set(null, null);
        controller = AppHost.startActivity(TrafficlightsActivity.class);
        activity = controller.get();
        List<String> logs = MqttHandler.getLogs();
        // Only the last log line is checked, so the wait ends once the latest line announces the
        // connection.
        assertTrue(AppHost.runUntil(() -> logs.get(logs.size() - 1).startsWith("\nConnected to: "), 10));
    }

    @After
    public void stop() {
        AppHost.stop(controller);
    }

    @Test
    public void opensAtTheHintWithGreyHeadsAndConnects() {
        assertEquals(0, spinner(R.id.crossroad_spinner).getSelectedItemPosition());
        for (int overlay : new int[]{R.id.inactive_overlay_left, R.id.inactive_overlay_straight, R.id.inactive_overlay_right}) {
            assertTrue(activity.findViewById(overlay).isShown());
        }
        assertTrue(text(R.id.tlcs_log).contains("Connecting to " + MqttHandler.MQTT_SERVER_URL));
        // Opened again, as after a rotation: the screen before lets go of the MQTT service.
        controller.recreate();
        // The count of one is the new screen's own binding; two would mean the old screen still
        // held its binding.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void updateRefreshesTheLog() {
        // The log view still shows the connecting line even though @Before waited for the
        // connection; only the update button refreshes it from the logs.
        assertTrue(text(R.id.tlcs_log).endsWith("Connecting to " + MqttHandler.MQTT_SERVER_URL + "]"));
        activity.findViewById(R.id.update_btn).performClick();
        assertTrue(text(R.id.tlcs_log).endsWith("Connected to: " + MqttHandler.MQTT_SERVER_URL + "]"));
    }

    @Test
    public void aCrossroadFillsItsDirections() {
        select(R.id.crossroad_spinner, 1);
        // Crossroad 1 offers 4 directions and crossroad 2 offers 5, and changing the crossroad
        // resets the direction to position 0.
        assertEquals(4, spinner(R.id.direction_spinner).getCount());
        select(R.id.crossroad_spinner, 2);
        assertEquals(5, spinner(R.id.direction_spinner).getCount());
        assertEquals(0, spinner(R.id.direction_spinner).getSelectedItemPosition());
    }

    @Test
    public void aDirectionLoadsTheDevicesEntryFromRest() throws Exception {
        put("dev_0", entry("R 5 SG-0 TURN_LEFT", "G 12 SG-1 STRAIGHT", "A 3 SG-2 TURN_RIGHT"));
        choose(1, 2);
        // Direction 2 of crossroad 1 shows only SG-0's heads, so SG-1's straight head and SG-2's
        // right head stay grey.
        assertHead("left", "red", "5");
        assertGrey("straight");
        assertGrey("right");
    }

    @Test
    public void aPublishedEntryRebuildsTheHeads() throws Exception {
        put("dev_0", entry());
        choose(1, 1);
        publish("changedDataEntry/dev_0", entry("A 7 SG-1 TURN_RIGHT"));
        assertTrue(AppHost.runUntil(() -> "yellow".equals(image("right")), 10));
        assertHead("right", "yellow", "7");
    }

    @Test
    public void eachActiveHeadCountsDownOnceASecond() throws Exception {
        put("dev_0", entry("G 12 SG-1 STRAIGHT"));
        choose(1, 1);
        AppHost.run(3);
        // Three seconds of ticks take the counter from 12 to 9.
        assertHead("straight", "green", "9");
    }

    @Test
    public void anotherDirectionGreysTheHeadsAndAnotherCrossroadMovesTheSubscription() throws Exception {
        put("dev_0", entry("G 12 SG-1 TURN_RIGHT STRAIGHT", "R 30 SG-0 STRAIGHT"));
        choose(1, 1);
        assertHead("right", "green", "12");
        select(R.id.direction_spinner, 2);
        assertGrey("right");
        // Two ticks take SG-0's straight head from 30 to 28.
        AppHost.run(2);
        // The straight head of the earlier direction no longer counts besides the new one.
        assertHead("straight", "red", "28");

        choose(2, 1);
        // The screen must already be subscribed to dev_1's topic after the move to crossroad 2 for
        // this message to reach it.
        publish("changedDataEntry/dev_1", entry("G 4 SG-2 TURN_LEFT"));
        assertTrue(AppHost.runUntil(() -> "green".equals(image("left")), 10));
        assertGrey("straight");
    }

    @Test
    public void leavingStopsTheCountdownAndReturningRebuildsTheHeads() throws Exception {
        put("dev_0", entry("G 12 SG-1 STRAIGHT"));
        choose(1, 1);
        controller.pause().stop();
        AppHost.run(2);
        // No tick runs while the screen is stopped, so the counter stays at 12.
        assertEquals("12", text(R.id.counter_tlc_straight));
        controller.restart().resume();
        AppHost.run(1);
        // The new timer ticks as it starts.
        assertHead("straight", "green", "10");
        controller.pause().stop().restart().resume();
        // Leaving and returning once more still leaves a single receiver for message_arrived, so
        // returning does not register a second one.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("message_arrived")).size());
    }

    @Test
    public void publishMessageReachesTheBroker() throws Exception {
        MqttClient subscriber = outsideClient();
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        subscriber.subscribe("sample/publish", (topic, message) -> received.add(new String(message.getPayload())));
        MqttHandler.publishMessage("sample/publish", "hello");
        assertEquals("hello", received.poll(10, TimeUnit.SECONDS));
        subscriber.disconnect();
    }

    // The rules that the heads follow.

    @Test
    public void eachColourLetterShowsItsImageAndAnyOtherTheTurnedOffOne() throws Exception {
        put("dev_0", entry("R 1 SG-1 TURN_LEFT", "A 2 SG-1 STRAIGHT", "RA 3 SG-1 TURN_RIGHT"));
        choose(1, 1);
        assertHead("left", "red", "1");
        assertHead("straight", "yellow", "2");
        assertHead("right", "redyellow", "3");
        publish("changedDataEntry/dev_0", entry("G 4 SG-1 TURN_LEFT", "X 5 SG-1 STRAIGHT"));
        assertTrue(AppHost.runUntil(() -> "green".equals(image("left")), 10));
        // X is not a known letter, so the straight head shows the turned-off image together with
        // its duration 5.
        assertHead("straight", "turnedoff", "5");
    }

    @Test
    public void pElementsAreLeftOutAndNoOrientationMeansStraight() throws Exception {
        // SG-1P ends in P and is left out, so the left head stays grey; "R 6 SG-1" has one
        // location without an orientation, which lights the straight head.
        put("dev_0", entry("G 4 SG-1P TURN_LEFT", "R 6 SG-1"));
        choose(1, 1);
        assertGrey("left");
        assertHead("straight", "red", "6");
    }

    @Test
    public void combinedOrientationsLightEachHeadTheyCoverAndTheLaterValueWins() throws Exception {
        put("dev_0", entry("G 5 SG-1 LEFT_RIGHT", "R 9 SG-1 STRAIGHT_RIGHT"));
        choose(1, 1);
        assertHead("left", "green", "5");
        assertHead("straight", "red", "9");
        // STRAIGHT_RIGHT comes after LEFT_RIGHT, so the right head takes red 9 instead of green 5.
        assertHead("right", "red", "9");
    }

    @Test
    public void aMalformedEntryGivesNoValuesAndTheAppStaysUp() throws Exception {
        // The body breaks off before the array and the object close, so it cannot be parsed.
        put("dev_1", "{\"timestamp\": \"2026-12-17T10:00:00\", \"value\": [{\"value\": \"G\"}");
        choose(2, 1);
        assertTrue(MqttHandler.getCurrentValues().isEmpty());
        assertGrey("left");
        assertGrey("straight");
        assertGrey("right");
        assertFalse(activity.isFinishing());

        // A load that is cut off keeps the values held.
        put("dev_0", entry("G 12 SG-1 STRAIGHT"));
        choose(1, 1);
        // The interrupt flag is set on the test thread before direction 2 is selected, so the load
        // that this selection starts breaks off, and the single value from dev_0's entry is
        // expected to remain.
        Thread.currentThread().interrupt();
        select(R.id.direction_spinner, 2);
        assertEquals(1, MqttHandler.getCurrentValues().size());
    }

    private void choose(int crossroad, int direction) {
        select(R.id.crossroad_spinner, crossroad);
        select(R.id.direction_spinner, direction);
        // Publishes go out at QoS 0 and are not retained, so a test must wait for the subscription
        // before it publishes, or the message never reaches the screen.
        assertTrue(AppHost.runUntil(MqttHandler::isSubscribed, 10));
    }

    private void select(int spinner, int position) {
        // run(0) drains the main looper, so work that the selection posts, such as the listener
        // call, runs before the next step.
        spinner(spinner).setSelection(position, false);
        AppHost.run(0);
    }

    private Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View view(String name) {
        return AppHost.view(activity, name);
    }

    private String image(String head) {
        return AppHost.image((ImageView) view("img_tlc_" + head));
    }

    /**
     * A head counts as active when its inactive overlay is hidden; its image is compared by
     * resource entry name, and its counter is the text of counter_tlc_ plus the head name.
     */
    private void assertHead(String head, String image, String counter) {
        assertFalse(view("inactive_overlay_" + head).isShown());
        assertEquals(image, image(head));
        assertEquals(counter, ((TextView) view("counter_tlc_" + head)).getText().toString());
    }

    private void assertGrey(String head) {
        assertTrue(view("inactive_overlay_" + head).isShown());
    }

    /** A data entry; each value is "LETTER DURATION ID ORIENTATION...", a location for each orientation, or one without. */
    static String entry(String... values) {
        // For example, "R 5 SG-0 TURN_LEFT" becomes {"value": "R", "duration": 5, "element":
        // {"id": "SG-0", "type": "signalgroup", "location": [{"orientation": "TURN_LEFT"}]}}, and
        // calling this with no values gives an empty value array.
        StringBuilder json = new StringBuilder("{\"timestamp\": \"2026-12-17T10:00:00\", \"value\": [");
        for (String value : values) {
            String[] words = value.split(" ");
            // A comma goes before each value except the first, which is found because the builder
            // still ends in the opening bracket.
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ", ")
                    .append("{\"value\": \"").append(words[0]).append("\", \"duration\": ").append(words[1])
                    .append(", \"element\": {\"id\": \"").append(words[2]).append("\", \"type\": \"signalgroup\", \"location\": [");
            // The bound of at least 4 writes one empty location {} when a value has no orientation
            // words; each extra word adds one orientation object.
            for (int i = 3; i < Math.max(words.length, 4); i++) {
                json.append(i > 3 ? ", " : "").append(i < words.length ? "{\"orientation\": \"" + words[i] + "\"}" : "{}");
            }
            json.append("]}}");
        }
        return json.append("]}").toString();
    }

    private static void put(String device, String entry) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(MqttHandler.REST_URL + device).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(entry.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(204, connection.getResponseCode());
    }

    private static void publish(String topic, String entry) throws Exception {
        MqttClient client = outsideClient();
        client.publish(topic, entry.getBytes(StandardCharsets.UTF_8), 0, false);
        client.disconnect();
    }

    private static MqttClient outsideClient() throws Exception {
        // A generated client id and in-memory persistence keep this client apart from the app's
        // own connection and leave no files behind.
        MqttClient client = new MqttClient(MqttHandler.MQTT_SERVER_URL, MqttClient.generateClientId(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("demo");
        options.setPassword("<MQTT_PASSWORD>".toCharArray());
        client.connect(options);
        return client;
    }
}
