/*
 * Shows three traffic-light heads (left, straight, right) for a crossroad and direction picked
 * from two dropdowns, each with a color image, a countdown and an overlay that covers it while
 * inactive. Picking a direction subscribes through MqttHandler and calls setInitialValues with
 * this activity as callback. createTLCElementHandlers rebuilds the heads from MqttHandler's values
 * for the current choice, and it runs when dataReceived reports success or a "message_arrived"
 * broadcast comes in. Each head is a TLCElementHandler whose setters call back into this activity,
 * which routes the update to the views for that head's direction. A BroadcastingTimer holds the
 * active heads from onResume to onStop and is emptied before the heads are rebuilt.
 */
package de.tortavex.trafficos.predict;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrafficlightsActivity extends AppCompatActivity implements ActiveTLCCallback,
        ColorCallback, CounterCallback, RestDataReceivedCallback {

    private static final String LOG_TAG = TrafficlightsActivity.class.getSimpleName();
    private TextView logView;
    private BroadcastReceiver broadcastReceiver;
    private ImageView straight;
    private ImageView left;
    private ImageView right;
    private TextView counterStraight;
    private TextView counterLeft;
    private TextView counterRight;
    private BroadcastingTimer mTimer;
    private TLCElementHandler mHandlerLeft;
    private TLCElementHandler mHandlerRight;
    private TLCElementHandler mHandlerStraight;
    private ImageView mOverlayStraight;
    private ImageView mOverlayRight;
    private ImageView mOverlayLeft;
    private Spinner mCrossroadsDropdown;
    private Spinner mDirectionDropdown;

    private String topic = "test123";
    private static final int DATA_LOADER_ID = 1;

    /**
     * The three heads are created before onCreate and kept for the activity's lifetime. This
     * activity is the color, counter and status listener for each of them, so every callback finds
     * out which head called through getDirection.
     */
    public TrafficlightsActivity(){
        mHandlerLeft = new TLCElementHandler(this, this, this);
        mHandlerRight = new TLCElementHandler(this, this, this);
        mHandlerStraight = new TLCElementHandler(this, this, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trafficlights);

        logView = findViewById(R.id.tlcs_log);
        straight = findViewById(R.id.img_tlc_straight);
        right = findViewById(R.id.img_tlc_right);
        left = findViewById(R.id.img_tlc_left);

        counterStraight = findViewById(R.id.counter_tlc_straight);
        counterRight = findViewById(R.id.counter_tlc_right);
        counterLeft = findViewById(R.id.counter_tlc_left);

        // These labels must match the RIGHT, STRAIGHT and LEFT cases in the callbacks after
        // upper-casing; a head with any other label would update no view.
        mHandlerStraight.setDirection("straight");
        mHandlerLeft.setDirection("left");
        mHandlerRight.setDirection("right");

        mOverlayLeft = findViewById(R.id.inactive_overlay_left);
        mOverlayStraight = findViewById(R.id.inactive_overlay_straight);
        mOverlayRight = findViewById(R.id.inactive_overlay_right);

        mCrossroadsDropdown = findViewById(R.id.crossroad_spinner);
        mDirectionDropdown = findViewById(R.id.direction_spinner);

        fillCrossroadSpinner();

        MqttHandler.connect(getApplicationContext());
        updateLog();
    }

    // Crossroad spinner fill
    private void fillCrossroadSpinner() {
        List<String> crossroadsList;
        // Index 0 is a prompt. Indices 1 and 2 are the crossroad numbers passed on to
        // fillDirectionSpinner and MqttHandler, so reordering this array changes which crossroad
        // each position selects.
        String[] crossroads = new String[]{"Select device...", "Kahlaische Str/An der Brauerei",
                "Rudolstädter/Winzerlaer"};
        crossroadsList = new ArrayList<>(Arrays.asList(crossroads));

        ArrayAdapter<String> crossroadsArrayAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item, crossroadsList) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    // Disable the first item of Spinner.
                    // first item will be use for hint
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {
                    // Set the hint text color gray
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };

        // The same row layout is used for the closed spinner and its open list.
        crossroadsArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        mCrossroadsDropdown.setAdapter(crossroadsArrayAdapter);
        mCrossroadsDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking the prompt (position 0) leaves the direction spinner as it was; position
                // 1 or 2 replaces its adapter and listener.
                if (position > 0) {
                    fillDirectionSpinner(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    // Fill direction spinner
    private void fillDirectionSpinner(int selectedDevice) {
        // Only devices 1 and 2 have direction lists: device 1 yields four entries (prompt plus
        // three directions) and device 2 yields five.
        List<String> directionList = null;
        if (selectedDevice == 1) {
            String[] directions = new String[]{"select direction...", "stadteinwärts", "stadtauswärts",
                    "Seitenstraße"};
            directionList = new ArrayList<>(Arrays.asList(directions));
        }
        if (selectedDevice == 2) {
            String[] directions = new String[]{"select direction...", "stadteinwärts", "stadtauswärts",
                    "aus Winzerla", "aus An der Ringwiese"};
            directionList = new ArrayList<>(Arrays.asList(directions));
        }

        ArrayAdapter<String> directionArrayAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item, directionList) {
            @Override
            public boolean isEnabled(int position) {
                if (position == 0) {
                    // Disable the first item of Spinner.
                    // first item will be use for hint
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {
                    // Set the hint text color gray
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
                return view;
            }
        };

        directionArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        // A new adapter replaces the previous crossroad's directions, and setting the listener
        // again replaces the earlier one rather than adding a second.
        mDirectionDropdown.setAdapter(directionArrayAdapter);
        mDirectionDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // in case we change from direction A to direction B
                if (mHandlerLeft.isActive() || mHandlerStraight.isActive() || mHandlerRight.isActive()) {
                    // Marking all three heads inactive first means a head the new direction does
                    // not use stays covered until fresh values name it.
                    mHandlerLeft.setTLCStatus(false);
                    mHandlerStraight.setTLCStatus(false);
                    mHandlerRight.setTLCStatus(false);
                }

                // The prompt (position 0) triggers no subscription. Otherwise the crossroad
                // position, not the direction position, goes to MqttHandler, and this activity is
                // passed both as the context and as the callback whose dataReceived rebuilds the
                // heads.
                if (position > 0) {
                    MqttHandler.handleActiveSubscription(mCrossroadsDropdown.getSelectedItemPosition());
                    MqttHandler.setInitialValues(TrafficlightsActivity.this,
                            mCrossroadsDropdown.getSelectedItemPosition(), TrafficlightsActivity.this);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStop nulls the timer, so each return to the foreground starts a fresh one here.
        if (mTimer == null) {
            mTimer = new BroadcastingTimer();
            mTimer.startBroadcastingTimer();
        }
        // A fresh timer holds no heads. If MqttHandler already has values, the heads are rebuilt
        // at once instead of waiting for the next broadcast.
        if(!mTimer.hasHandlers() && MqttHandler.hasValuesList()) {
            createTLCElementHandlers();
        }
        // The receiver is registered once and kept until onDestroy, so it also fires while the
        // activity is stopped; the mTimer null checks below then make it do nothing.
        if(broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Drops the timer's current heads before rebuilding, so each broadcast starts
                    // from the latest values for the current choice.
                    if(mTimer != null && mTimer.hasHandlers()) {
                        mTimer.removeAllHandlers();
                        createTLCElementHandlers();
                    }else if(mTimer != null){
                        // the timer is running but holds no heads yet, so there is nothing to drop
                        createTLCElementHandlers();
                    }
                }
            };
            registerReceiver(broadcastReceiver, new IntentFilter("message_arrived"));
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Guarded because onResume may never have run, in which case there is no receiver to
        // unregister.
        if(broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        MqttHandler.client.unregisterResources();

        // onStop has normally cleared the timer already, and the null check makes this a no-op in
        // that case.
        if(mTimer != null) {
            mTimer.cancelBroadcastingTimer();
            mTimer.removeAllHandlers();
            mTimer = null;
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Cancelling and nulling the timer stops countdowns while the activity is hidden; the
        // receiver stays registered but finds mTimer null.
        if(mTimer != null) {
            mTimer.cancelBroadcastingTimer();
            mTimer.removeAllHandlers();
            mTimer = null;
        }
    }

    /**
     * The View argument is ignored; every call simply re-reads the log.
     */
    public void update(View v){
        updateLog();
    }

    private void updateLog(){
        // Replaces rather than appends: the whole log text from MqttHandler is shown after a
        // leading line break.
        logView.setText("\n" + MqttHandler.getLogs());
    }

    /**
     * For each value of the selected crossroad and direction, activate the matching heads, copy
     * its color and duration, and register each head with the timer so it counts down. mTimer must
     * be non-null, because every branch adds to it. A head that no value names is greyed.
     */
    private void createTLCElementHandlers(){
        mHandlerLeft.setTLCStatus(false);
        mHandlerStraight.setTLCStatus(false);
        mHandlerRight.setTLCStatus(false);
        // Both dropdown positions are read at the moment of the call, so a rebuild always reflects
        // what is selected now.
        List<DataValue> values = MqttHandler.getValuesByChoice(mCrossroadsDropdown.getSelectedItemPosition(),
                mDirectionDropdown.getSelectedItemPosition());
        // Values are applied in list order, so when two values name the same head, the later color
        // and duration win. For example, STRAIGHT with 20 followed by STRAIGHT_LEFT with 35 leaves
        // straight showing 35.
        for(int i = 0; i < values.size(); i++){
            Orientation orientation = values.get(i).getElement().getLocation().getOrientation();
                // A value whose location has no orientation is treated as straight.
                if (orientation == null) {
                    orientation = Orientation.STRAIGHT;
                }
                // Combined orientations feed one value to several heads. STRAIGHT_RIGHT with color
                // "green" and duration 30 makes straight and right active and green, shows 30 on
                // both and adds both to the timer; STRAIGHT_TURNS does the same for all three. Any
                // other constant leaves every head as reset above.
                switch (orientation) {
                    case TURN_RIGHT:
                        mHandlerRight.setTLCStatus(true);
                        mHandlerRight.setColor(values.get(i).getColor());
                        // The duration is shown at once as the starting count, which handleMessage
                        // then lowers by one per message.
                        mHandlerRight.setCounter(values.get(i).getDuration());
                        mTimer.addHandler(mHandlerRight);
                        break;
                    case STRAIGHT:
                        mHandlerStraight.setTLCStatus(true);
                        mHandlerStraight.setColor(values.get(i).getColor());
                        mHandlerStraight.setCounter(values.get(i).getDuration());
                        mTimer.addHandler(mHandlerStraight);
                        break;
                    case TURN_LEFT:
                        mHandlerLeft.setTLCStatus(true);
                        mHandlerLeft.setColor(values.get(i).getColor());
                        mHandlerLeft.setCounter(values.get(i).getDuration());
                        mTimer.addHandler(mHandlerLeft);
                        break;
                    case LEFT_RIGHT:
                        mHandlerLeft.setTLCStatus(true);
                        mHandlerLeft.setColor(values.get(i).getColor());
                        mHandlerLeft.setCounter(values.get(i).getDuration());
                        mTimer.addHandler(mHandlerLeft);

                        mHandlerRight.setTLCStatus(true);
                        mHandlerRight.setColor(values.get(i).getColor());
                        mHandlerRight.setCounter(values.get(i).getDuration());
                        mTimer.addHandler(mHandlerRight);
                        break;
                    case STRAIGHT_RIGHT:
                        mHandlerStraight.setTLCStatus(true);
                        mHandlerStraight.setColor(values.get(i).getColor());
                        mHandlerStraight.setCounter(values.get(i).getDuration());
                        mTimer.addHandler(mHandlerStraight);

                        mHandlerRight.setTLCStatus(true);
                        mHandlerRight.setColor(values.get(i).getColor());
                        mHandlerRight.setCounter(values.get(i).getDuration());
                        mTimer.addHandler(mHandlerRight);
                        break;
                    case STRAIGHT_LEFT:
                        mHandlerStraight.setTLCStatus(true);
                        mHandlerStraight.setColor(values.get(i).getColor());
                        mHandlerStraight.setCounter(values.get(i).getDuration());
                        mTimer.addHandler(mHandlerStraight);

                        mHandlerLeft.setTLCStatus(true);
                        mHandlerLeft.setColor(values.get(i).getColor());
                        mHandlerLeft.setCounter(values.get(i).getDuration());
                        mTimer.addHandler(mHandlerLeft);
                        break;
                    case STRAIGHT_TURNS:
                        mHandlerStraight.setTLCStatus(true);
                        mHandlerStraight.setColor(values.get(i).getColor());
                        mHandlerStraight.setCounter(values.get(i).getDuration());
                        mTimer.addHandler(mHandlerStraight);

                        mHandlerLeft.setTLCStatus(true);
                        mHandlerLeft.setColor(values.get(i).getColor());
                        mHandlerLeft.setCounter(values.get(i).getDuration());
                        mTimer.addHandler(mHandlerLeft);

                        mHandlerRight.setTLCStatus(true);
                        mHandlerRight.setColor(values.get(i).getColor());
                        mHandlerRight.setCounter(values.get(i).getDuration());
                        mTimer.addHandler(mHandlerRight);
                        break;
                }
        }
    }

    @Override
    public void colorChanged(String color, TLCElementHandler tlcElementHandler) {
        // The direction is matched case-insensitively, so "straight" from onCreate hits STRAIGHT.
        // The drawable is resolved with the application theme, and a label outside the three cases
        // changes nothing.
        switch(tlcElementHandler.getDirection().toUpperCase()){
            case "RIGHT":
                 right
                 .setImageDrawable(getResources()
                 .getDrawable(getColorDrawable(color), getApplicationContext().getTheme()));
                break;
            case "STRAIGHT":
                straight
                .setImageDrawable(getResources()
                .getDrawable(getColorDrawable(color), getApplicationContext().getTheme()));
                break;
            case "LEFT":
                left
                .setImageDrawable(getResources()
                .getDrawable(getColorDrawable(color), getApplicationContext().getTheme()));
                break;
        }
    }

    @Override
    public void counterChanged(int counter, TLCElementHandler tlcElementHandler) {
        // Shows the raw counter as text on the head's label, including zero or negative values.
        switch(tlcElementHandler.getDirection().toUpperCase()){
            case "RIGHT":
                counterRight.setText(String.valueOf(counter));
                break;
            case "STRAIGHT":
                counterStraight.setText(String.valueOf(counter));
                break;
            case "LEFT":
                counterLeft.setText(String.valueOf(counter));
                break;
        }
    }

    @Override
    public void statusChanged(boolean status, TLCElementHandler tlcElementHandler) {
        // Active hides the overlay with GONE, so it takes no layout space; inactive makes it
        // visible over the head.
        if(status) {
            switch(tlcElementHandler.getDirection().toUpperCase()){
                case "RIGHT":
                    mOverlayRight.setVisibility(View.GONE);
                    break;
                case "STRAIGHT":
                    mOverlayStraight.setVisibility(View.GONE);
                    break;
                case "LEFT":
                    mOverlayLeft.setVisibility(View.GONE);
                    break;
            }
        } else {
            switch(tlcElementHandler.getDirection().toUpperCase()){
                case "RIGHT":
                    mOverlayRight.setVisibility(View.VISIBLE);
                    break;
                case "STRAIGHT":
                    mOverlayStraight.setVisibility(View.VISIBLE);
                    break;
                case "LEFT":
                    mOverlayLeft.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Upper-cases first, so "amber" maps to the yellow drawable and "RedAmber" to redyellow. Any
     * other name, such as "blue", gives the turned-off drawable, and a null color throws on
     * toUpperCase.
     */
    private int getColorDrawable(String color){
        int drawableResource;
        switch(color.toUpperCase()){
            case "GREEN":
                drawableResource = R.drawable.green;
                break;
            case "RED":
                drawableResource = R.drawable.red;
                break;
            case "AMBER":
                drawableResource = R.drawable.yellow;
                break;
            case "REDAMBER":
                drawableResource = R.drawable.redyellow;
                break;
            default:
                drawableResource = R.drawable.turnedoff;
        }
        return drawableResource;
    }

    @Override
    public void dataReceived(boolean status, RestHandler handler) {
        // A false status leaves the current heads and timer untouched. On success mTimer must be
        // non-null, which holds between onResume and onStop.
        if (status) {
            // As for a broadcast: the heads of the previous choice stop counting.
            mTimer.removeAllHandlers();
            createTLCElementHandlers();
        }
    }
}
