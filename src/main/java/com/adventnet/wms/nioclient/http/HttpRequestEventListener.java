package com.adventnet.wms.nioclient.http;

/**
 * Implemented by the caller; the selector and tracker threads call it through EventDispatcher.
 */
public interface HttpRequestEventListener {

    /** code 3: a response, or one received message in response.getChunk() */
    void onResponse(HttpRequest request, HttpResponse response);

    /** code 8: a ping was sent */
    void onPing(HttpRequest request);

    /** code 9: a pong arrived */
    void onPong(HttpRequest request, byte[] data);

    /** code -4: the server closed the connection */
    void onClose(HttpRequest request);

    /** -1 handshake refused, -2 no answer in time, -3 connection lost or failed */
    void onError(HttpRequest request, int code);
}
