/*
 * Singleton tracker, checked every second, that closes requests still unanswered past their read
 * expire time and gives each listener code -2.
 */
package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.VariableTimeOutListener;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Closes the requests that had no answer by their read expire time, and tells their listeners (-2).
 */
public class ReadTimeOutListener extends VariableTimeOutListener {

    public static final ReadTimeOutListener TRACKER = new ReadTimeOutListener();

    private ReadTimeOutListener() {
        super("ReadTimeOutListener", 1000L);
    }

    @Override
    public boolean isExpired(Object obj) {
        // The request's current field is compared, so a request whose time moved later stays under
        // its old key and is checked again each pass.
        return System.currentTimeMillis() >= ((HttpRequest) obj).readexpiretime;
    }

    @Override
    public boolean isInvalidEntry(Object obj, long time) {
        // Closed requests leave the tracker without any event, whatever their time.
        return ((HttpRequest) obj).closed;
    }

    @Override
    public void handleExpired(ArrayList list) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            HttpRequest request = (HttpRequest) it.next();
            request.close();
            EventDispatcher.process(request, -2);
        }
    }
}
