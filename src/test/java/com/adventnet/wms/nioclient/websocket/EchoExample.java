/*
 * Starts a local echo server, connects a WebSocketRequest to its port, writes each argument as a
 * message and counts the echoes down on a latch sized to the argument count, then closes the
 * client and stops the server.
 */
package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.http.HttpRequest;
import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpResponse;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.java_websocket.drafts.Draft_6455;

/**
 * Starts an echo server, writes each argument to it as a text message and prints the echoes.
 */
public class EchoExample {

    public static void main(String[] args) throws Exception {
        EchoServer server = new EchoServer(new Draft_6455()).startAndWait();
        // With no arguments the count starts at zero, so the await below returns at once.
        final CountDownLatch echoes = new CountDownLatch(args.length);
        WebSocketRequest request = new WebSocketRequest("ws://localhost/", server.getPort(), new HttpRequestEventListener() {
            public void onResponse(HttpRequest request, HttpResponse response) {
                System.out.println("echo: " + new String(response.getChunk()));
                echoes.countDown();
            }

            public void onPing(HttpRequest request) {
            }

            public void onPong(HttpRequest request, byte[] data) {
            }

            public void onClose(HttpRequest request) {
            }

            public void onError(HttpRequest request, int code) {
                System.out.println("error: " + code);
            }
        });
        request.connect();
        for (String arg : args) {
            request.write(arg);
        }
        // Gives up after ten seconds whether or not every echo arrived, and the boolean result is
        // ignored.
        echoes.await(10, TimeUnit.SECONDS);
        request.close();
        server.stop();
    }
}
