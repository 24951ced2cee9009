/*
 * Routes one event code to the matching listener method of the request, on the calling thread.
 * Codes 3, 8, 9 and -4 have their own methods, and any other code goes to onError. Anything the
 * listener throws is logged and swallowed, so the dispatching selector or tracker thread keeps
 * running.
 */
package com.adventnet.wms.nioclient.http;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands the request's events to its listener on the calling thread:
 * 3 response, 8 ping, 9 pong, -4 closed by the server, -1/-2/-3 errors.
 */
public class EventDispatcher {

    private static Logger logger = Logger.getLogger(EventDispatcher.class.getName());

    public static void process(HttpRequest request, int code) {
        // Data is passed on only for code 9, so null here reaches no listener method.
        process(request, code, null);
    }

    public static void process(HttpRequest request, int code, byte[] data) {
        HttpRequestEventListener listener = request.listener;
        try {
            switch (code) {
                case 3:
                    listener.onResponse(request, request.response);
                    break;
                case 8:
                    listener.onPing(request);
                    break;
                case 9:
                    listener.onPong(request, data);
                    break;
                case -4:
                    listener.onClose(request);
                    break;
                default:
                    listener.onError(request, code);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in listener for event " + code + " : ", ex);
        }
    }
}
