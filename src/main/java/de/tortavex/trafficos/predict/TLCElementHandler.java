/*
 * Holds one traffic-light head's state: a countdown, a color, a direction label and an active
 * flag. Each setter except setDirection stores its value and then reports it, together with this
 * handler, to the matching callback. One listener can therefore serve several heads and tell them
 * apart by getDirection.
 */
package de.tortavex.trafficos.predict;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Called to exchange Data from background task and UI Thread.
 */
public class TLCElementHandler extends Handler {

    private final ColorCallback mColorCallback;
    private final CounterCallback mCounterCallback;
    private final ActiveTLCCallback mActiveTLCCallback;

    /**
     * Atomic so the count can be read and set from more than one thread; the decrement in
     * handleMessage is a get followed by a set, not one atomic step.
     */
    AtomicInteger mCounter = new AtomicInteger();
    String mColor;
    String mDirection;
    boolean mStatus = false;

    public TLCElementHandler(ColorCallback colorCallback,
                             CounterCallback counterCallback, ActiveTLCCallback activeTLCCallback){
        mColorCallback = colorCallback;
        mCounterCallback = counterCallback;
        mActiveTLCCallback = activeTLCCallback;
    }

    /**
     * Every message lowers the counter by one, whatever its what or payload. It runs on the thread
     * of the Looper this handler was bound to at construction, and no lower bound is applied here.
     */
    @Override
    public void handleMessage(Message msg){
        // update view
        setCounter(mCounter.get() -1);
    }

    public void setCounter(int counter){
        mCounter.set(counter);
        mCounterCallback.counterChanged(counter, this);
    }

    /**
     * The color string is stored and reported as given; turning it into an image is left to the
     * listener.
     */
    public void setColor(String color){
        mColor = color;
        mColorCallback.colorChanged(color, this);
    }

    public void setDirection(String direction){
        // Only stores the label and fires no callback, so it must be set before any setter whose
        // listener reads getDirection.
        mDirection = direction;
    }

    public String getDirection(){
        return mDirection;
    }

    public void setTLCStatus(boolean status){
        mStatus = status;
        mActiveTLCCallback.statusChanged(status, this);
    }

    public boolean isActive(){
        return mStatus;
    }
}
