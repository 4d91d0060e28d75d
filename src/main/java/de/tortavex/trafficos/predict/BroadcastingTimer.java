/*
 * Repeating broadcast clock: a CountDownTimer that pings every registered Handler once a second
 * and restarts itself each time a run ends, so ticks keep coming until cancelBroadcastingTimer
 * sets the canceled flag. Handlers are added and removed freely between ticks, and
 * startBroadcastingTimer clears the flag before starting so that a cancelled timer can be
 * restarted.
 */
package de.tortavex.trafficos.predict;

import android.os.CountDownTimer;
import android.os.Handler;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BroadcastingTimer extends CountDownTimer {
    List<Handler> handlers = new LinkedList<>();
    AtomicBoolean canceled = new AtomicBoolean(false);


    public BroadcastingTimer() {
        // 40 * 3000 = 120000 ms per run with a 1000 ms interval, so about 120 ticks before
        // onFinish restarts it.
        super(40 * 3000, 1000);
    }

    public void addHandler(Handler handler){
        this.handlers.add(handler);
    }
    public void removeHandler(Handler handler){
        this.handlers.remove(handler);
    }
    public void removeAllHandlers() {
        for (Iterator<Handler> iter = handlers.iterator(); iter.hasNext(); ) {
            iter.next();
            iter.remove();

        }
    }
    public boolean hasHandlers(){
        return !this.handlers.isEmpty();

    }


    @Override
    public void onTick(long millisUntilFinished) {
        // Each tick sends an empty message with what = 1 to every handler; receivers tell ticks
        // apart only by that code.
        handlers.forEach(h -> h.sendEmptyMessage(1));
    }

    @Override
    public void onFinish() {
        // The canceled flag is what ends the cycle; without it, onFinish would restart the timer
        // forever.
        if(!canceled.get()) {
            this.start();
        }
    }

    public synchronized void cancelBroadcastingTimer(){
        this.canceled.set(true);
        super.cancel();
    }
    public synchronized BroadcastingTimer startBroadcastingTimer(){
        this.canceled.set(false);
        super.start();
        return this;
    }

    public synchronized boolean isCanceled() {
        return this.canceled.get();
    }

}
