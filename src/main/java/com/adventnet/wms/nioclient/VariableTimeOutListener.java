/*
 * Tracks objects under the time they are due, in a sorted map from time to a list, so that a
 * daemon thread can walk only the entries due by now on each interval. Subclasses use
 * isInvalidEntry to choose entries that are dropped silently and isExpired to choose those passed
 * to handleExpired. touch, remove, update and the scan all lock the listener, while handleExpired
 * runs outside the lock. The thread starts in the constructor.
 */
package com.adventnet.wms.nioclient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps objects by the time they are due and checks them every interval on a daemon thread of its own.
 */
public abstract class VariableTimeOutListener implements Runnable {

    private static Logger logger = Logger.getLogger(VariableTimeOutListener.class.getName());
    /**
     * The same object touched twice sits under both times; remove takes only one equal occurrence
     * from the list at the given time.
     */
    private final TreeMap entries = new TreeMap(); // time -> ArrayList of objects
    private final long interval;

    protected VariableTimeOutListener(String name, long interval) {
        this.interval = interval;
        Thread thread = new Thread(this, name);
        thread.setDaemon(true);
        thread.start();
    }

    public abstract boolean isExpired(Object o);

    public abstract boolean isInvalidEntry(Object o, long time);

    public abstract void handleExpired(ArrayList list);

    public synchronized void touch(long time, Object o) {
        ArrayList list = (ArrayList) entries.get(time);
        if (list == null) {
            list = new ArrayList();
            entries.put(time, list);
        }
        list.add(o);
    }

    public synchronized void remove(long time, Object o) {
        ArrayList list = (ArrayList) entries.get(time);
        // An emptied list is removed, so the scan never meets empty lists.
        if (list != null && list.remove(o) && list.isEmpty()) {
            entries.remove(time);
        }
    }

    public synchronized void update(long oldTime, long newTime, Object o) {
        remove(oldTime, o);
        touch(newTime, o);
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(interval);
                ArrayList expired = new ArrayList();
                synchronized (this) {
                    // Inclusive headMap covers every key up to now; removing through this view's
                    // iterator removes from the map itself.
                    Iterator it = entries.headMap(System.currentTimeMillis(), true).entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        long time = (Long) entry.getKey();
                        Iterator objects = ((ArrayList) entry.getValue()).iterator();
                        while (objects.hasNext()) {
                            Object o = objects.next();
                            if (isInvalidEntry(o, time)) {
                                objects.remove();
                            } else if (isExpired(o)) {
                                objects.remove();
                                expired.add(o);
                            }
                        }
                        // A time whose list still holds objects that are not yet expired stays for
                        // the next pass.
                        if (((ArrayList) entry.getValue()).isEmpty()) {
                            it.remove();
                        }
                    }
                }
                // Runs after the lock is released, so threads calling touch or remove do not wait
                // on the handler.
                if (!expired.isEmpty()) {
                    handleExpired(expired);
                }
            } catch (InterruptedException ex) {
                return;
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception in " + Thread.currentThread().getName() + " : ", ex);
            }
        }
    }
}
