/*
 * A timer task that, when constructed, schedules itself at a fixed rate on its own daemon timer,
 * and whose runs hold the store's monitor while they log. Calling cancel stops both the task and
 * the timer thread it created.
 */
package com.esri.mcs.data;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * The DeleteItemTask class.
 */
public class DeleteItemTask extends TimerTask implements Serializable{

    private static final long serialVersionUID = 0x1L;

    private static final Logger MCS_LOGGER = Logger.getLogger(DeleteItemTask.class.getName());

    private final ContentStore store;
    private final Timer timer;
    public DeleteItemTask(ContentStore store, long delay){
        this.store = store;
        long minuteInMs = 60L * 1000L;
        // The delay is taken in minutes and used for both the first run and the period, so a delay
        // of 5 gives 300000 ms.
        long delayInMs = delay * minuteInMs;
        timer = new Timer(true);
        timer.scheduleAtFixedRate(this, delayInMs, delayInMs);
    }

    @Override
    public boolean cancel() {
        boolean result = super.cancel();
        timer.cancel();
        return result;
    }

    @Override
    public void run() {
        synchronized (store) {
            System.out.println("Delete Marked Items method is called...");
            MCS_LOGGER.severe("Items Deleted Permanently...");
        }
    }
}
