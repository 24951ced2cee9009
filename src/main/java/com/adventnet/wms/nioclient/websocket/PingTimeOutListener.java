/*
 * Watches HttpRequest entries for their ping deadline and, once a deadline passes, pings each
 * expired request through doPing, while the request itself decides whether a queued entry is
 * stale.
 */
package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.VariableTimeOutListener;
import com.adventnet.wms.nioclient.http.HttpRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

public class PingTimeOutListener extends VariableTimeOutListener{

    private static final Logger logger = Logger.getLogger(PingTimeOutListener.class.getName());
    private static final Logger mtlogger = Logger.getLogger("messagetracker");
    
    /**
     * Single shared instance; the constructor is private, so all callers use this one tracker.
     */
    public static final PingTimeOutListener TRACKER = new PingTimeOutListener();
    
    private PingTimeOutListener()
    {
        super("PingTimeOutListener", 10*1000L);//10 secs
    }
    @Override
    public boolean isExpired(Object obj) 
    {
        HttpRequest request = (HttpRequest) obj;
        long expireTime= request.getPingExpireTime();
        
        // Uses >= so an entry whose expire time equals the current millisecond already counts as
        // expired.
        return (System.currentTimeMillis() >= expireTime);
    }
    @Override
    public boolean isInvalidEntry(Object obj, long deleteTime) 
    {
        return ((HttpRequest)obj).isInvalidPingTimeoutEntry(deleteTime);
    }
    @Override
    public void handleExpired(ArrayList list) {
        logger.info("Expired Request List "+list.size());
        Iterator it=list.iterator();
        while(it.hasNext()){
            // Each list entry must be an HttpRequest, or this cast throws ClassCastException.
            HttpRequest client=(HttpRequest)it.next();
            client.doPing();
        }
    }
}
