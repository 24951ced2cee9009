package com.adventnet.wms.nioclient.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.wms.nioclient.websocket.EchoServer;
import com.adventnet.wms.nioclient.websocket.WebSocketRequest;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.junit.After;
import org.junit.Test;

public class WebSocketRequestTest {

    private static final String UPGRADE = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n";

    private Server server;

    /** The echo server, recording what it receives; "bye" asks it to close. */
    static class Server extends EchoServer {

        final BlockingQueue received = new LinkedBlockingQueue();
        volatile ClientHandshake handshake;

        Server(Draft draft) {
            super(draft);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            this.handshake = handshake;
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            received.add(message);
            if (message.equals("bye")) {
                conn.close();
            } else {
                conn.send(message);
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            received.add("closed");
        }
    }

    /** Each event as a string: the message, "3" for a response without one, "8", "9:" and the pong, "-4", the error code. */
    static class Events implements HttpRequestEventListener {

        final BlockingQueue queue = new LinkedBlockingQueue();

        public void onResponse(HttpRequest request, HttpResponse response) {
            byte[] chunk = response.getChunk();
            queue.add(chunk == null ? "3" : new String(chunk, StandardCharsets.ISO_8859_1));
        }

        public void onPing(HttpRequest request) {
            queue.add("8");
        }

        public void onPong(HttpRequest request, byte[] data) {
            queue.add("9:" + new String(data, StandardCharsets.ISO_8859_1));
        }

        public void onClose(HttpRequest request) {
            queue.add("-4");
        }

        public void onError(HttpRequest request, int code) {
            queue.add("" + code);
        }

        String next() throws InterruptedException {
            return (String) queue.poll(10, TimeUnit.SECONDS);
        }
    }

    private static boolean waitFor(BlockingQueue queue, String value, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !queue.contains(value); i++) {
            Thread.sleep(50);
        }
        return queue.contains(value);
    }

    private void start(Draft draft) throws Exception {
        server = new Server(draft);
        server.startAndWait();
    }

    /** A request to the test's server, started plain when the test did not start one. */
    private WebSocketRequest request(String url, Events events) throws Exception {
        if (server == null) {
            start(new Draft_6455());
        }
        return new WebSocketRequest(url, server.getPort(), events);
    }

    private WebSocketRequest open(Events events) throws Exception {
        WebSocketRequest request = request("ws://localhost/", events);
        request.connect();
        return request;
    }

    @After
    public void stop() throws InterruptedException {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void echoesTextAndBinaryOfEveryLength() throws Exception {
        Events events = new Events();
        WebSocketRequest request = request("ws://localhost/chat?room=1", events);
        request.write("before handshake");
        request.connect();
        assertEquals("before handshake", events.next());
        assertEquals("/chat?room=1", server.handshake.getResourceDescriptor());
        assertEquals("13", server.handshake.getFieldValue("Sec-WebSocket-Version"));

        String medium = new String(new char[300]).replace('\0', 'm');
        String large = new String(new char[70000]).replace('\0', 'l');
        byte[] binary = {0, 1, (byte) 0x80, (byte) 0xFF};
        request.write(medium);
        request.write(large);
        request.write(binary);
        assertEquals(medium, events.next());
        assertEquals(large, events.next());
        assertEquals(new String(binary, StandardCharsets.ISO_8859_1), events.next()); // the array is not masked in place
    }

    @Test
    public void closesFromEitherSide() throws Exception {
        Events events = new Events();
        WebSocketRequest request = open(events);
        request.write("hi");
        assertEquals("hi", events.next());
        request.close();
        assertTrue(request.isClosed());
        assertTrue(waitFor(server.received, "closed", 10));
        try {
            request.write("late");
            fail();
        } catch (IOException expected) {
        }

        Events other = new Events();
        WebSocketRequest closedByServer = open(other);
        closedByServer.write("bye");
        assertEquals("-4", other.next());
        assertTrue(closedByServer.isClosed());
    }

    private static String readHeader(InputStream in) throws IOException {
        StringBuilder header = new StringBuilder();
        int c;
        while (header.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0) {
            header.append((char) c);
        }
        return header.toString();
    }

    /** A local socket that reads the upgrade request, writes the answer when there is one, then drops or holds the connection. */
    private static ServerSocket rawServer(final byte[] answer, final boolean drop) throws IOException {
        final ServerSocket serverSocket = new ServerSocket(0);
        new Thread(() -> {
            try (Socket socket = serverSocket.accept()) {
                readHeader(socket.getInputStream());
                if (answer != null) {
                    socket.getOutputStream().write(answer);
                }
                while (!drop && socket.getInputStream().read() >= 0) {
                }
                serverSocket.close();
            } catch (IOException ex) {
            }
        }).start();
        return serverSocket;
    }

    private static String firstEvent(ServerSocket serverSocket, long timeout) throws Exception {
        Events events = new Events();
        new WebSocketRequest("ws://localhost/", serverSocket.getLocalPort(), events).connect(timeout);
        return events.next();
    }

    @Test
    public void failuresReachTheListener() throws Exception {
        assertEquals("-1", firstEvent(rawServer("HTTP/1.1 404 Not Found\r\n\r\n".getBytes(), false), 20000));
        assertEquals("-2", firstEvent(rawServer(null, false), 1000));
        assertEquals("-3", firstEvent(rawServer((UPGRADE + "\r\n").getBytes(), true), 20000));
        ServerSocket nothing = new ServerSocket(0);
        nothing.close();
        try {
            new WebSocketRequest("ws://localhost/", nothing.getLocalPort(), new Events()).connect();
            fail();
        } catch (IOException expected) {
        }
    }
}
