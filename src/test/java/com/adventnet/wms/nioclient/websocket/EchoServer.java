/*
 * Runs a Java-WebSocket server bound to localhost that sends each text or binary message back on
 * the connection it came from. startAndWait blocks on a one-count latch that onStart releases, so
 * a caller only proceeds once the server reports it has started.
 */
package com.adventnet.wms.nioclient.websocket;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * A Java-WebSocket server on a free local port that echoes every message back.
 */
public class EchoServer extends WebSocketServer {

    private final CountDownLatch started = new CountDownLatch(1);

    public EchoServer(Draft draft) {
        // Port 0 lets the system pick a free port, and the server accepts only the single draft it
        // is given.
        super(new InetSocketAddress("localhost", 0), Collections.singletonList(draft));
    }

    public EchoServer startAndWait() throws InterruptedException {
        start();
        started.await();
        return this;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        conn.send(message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        conn.send(message);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }
}
