/*
 * Holds a parsed status line and headers. For websocket connections it also holds a thread-safe
 * queue of received messages, filled by the reader and drained by the listener.
 */
package com.adventnet.wms.nioclient.http;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HttpResponse {

    private String responseCode;
    private String responseMessage;
    private HashMap headers = new HashMap();
    private ConcurrentLinkedQueue wsResponseQueue = null;

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getResponseHeader(String name) {
        return (String) headers.get(name);
    }

    /**
     * addChunk needs this call first, because the queue is null until then.
     */
    public void prepareWSResponseQueue() {
        wsResponseQueue = new ConcurrentLinkedQueue();
    }

    public void addChunk(byte[] chunk) {
        wsResponseQueue.add(chunk);
    }

    /**
     * Takes out the oldest message; null when there is none.
     */
    public byte[] getChunk() {
        return wsResponseQueue == null ? null : (byte[]) wsResponseQueue.poll();
    }
}
