package com.adventnet.wms.nioclient.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.wms.nioclient.websocket.EchoServer;
import com.adventnet.wms.nioclient.websocket.WebSocketRequest;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.Opcode;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.extensions.permessage_deflate.PerMessageDeflateExtension;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.PingFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.junit.After;
import org.junit.Test;

public class WebSocketRequestTest {

    private static final String UPGRADE = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n";

    private Server server;

    /** The echo server, recording what it receives; "fragment", "ping", "empty" and "bye" ask it for more. */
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
            if (message.equals("fragment")) {
                conn.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap("Hel".getBytes()), false);
                conn.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap("lo".getBytes()), true);
            } else if (message.equals("ping")) {
                PingFrame ping = new PingFrame();
                ping.setPayload(ByteBuffer.wrap("p".getBytes()));
                conn.sendFrame(ping);
            } else if (message.equals("empty")) {
                conn.send("");
                conn.send("after");
            } else if (message.equals("bye")) {
                conn.close();
            } else {
                super.onMessage(conn, message);
            }
        }

        @Override
        public void onWebsocketPing(WebSocket conn, Framedata f) {
            received.add("ping:" + StandardCharsets.ISO_8859_1.decode(f.getPayloadData().duplicate()));
            super.onWebsocketPing(conn, f);
        }

        @Override
        public void onWebsocketPong(WebSocket conn, Framedata f) {
            received.add("pong:" + StandardCharsets.ISO_8859_1.decode(f.getPayloadData().duplicate()));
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

    /** Answers the upgrade with exactly "permessage-deflate" and compresses every frame. */
    static class Deflate extends PerMessageDeflateExtension {

        Deflate() {
            setThreshold(0);
        }

        @Override
        public String getProvidedExtensionAsServer() {
            return "permessage-deflate";
        }

        @Override
        public IExtension copyInstance() {
            return new Deflate();
        }
    }

    private static boolean waitFor(BlockingQueue queue, String value, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !queue.contains(value); i++) {
            Thread.sleep(50);
        }
        return queue.contains(value);
    }

    private void start(Draft draft, boolean tls) throws Exception {
        server = new Server(draft);
        if (tls) {
            server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(trustTestKeystore()));
        }
        server.startAndWait();
    }

    /** A request to the test's server, started plain when the test did not start one. */
    private WebSocketRequest request(String url, Events events) throws Exception {
        if (server == null) {
            start(new Draft_6455(), false);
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
    public void receivesFragmentedMessageWhole() throws Exception {
        Events events = new Events();
        open(events).write("fragment");
        assertEquals("Hello", events.next());

        String first = new String(new char[20000]).replace('\0', 'a'); // each fragment larger than one read
        String last = new String(new char[20000]).replace('\0', 'b');
        assertEquals(first + last + "|World", receive(2, "", frame(0x01, first.getBytes()), frame(0x80, last.getBytes()), frame(0x81, "World".getBytes())));
    }

    @Test
    public void compressesOnlyWhenOfferedAndAccepted() throws Exception {
        start(new Draft_6455(new Deflate()), false);
        String text = new String(new char[500]).replace("\0", "compress me ");
        Events events = new Events();
        WebSocketRequest request = open(events);
        request.write("hi"); // frames are compressed from when the handshake is answered
        assertEquals("hi", events.next());
        request.write(text);
        assertEquals(text, events.next());
        HashMap reports = request.getReports(false);
        assertTrue((Long) reports.get("byteswritten") < 1000 && (Long) reports.get("bytesread") < 1000);

        Thread[] writers = new Thread[2];
        for (int t = 0; t < writers.length; t++) {
            final String prefix = "thread" + t + ":";
            writers[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < 100; i++) {
                        request.write(prefix + i);
                    }
                } catch (IOException ex) {
                }
            });
            writers[t].start();
        }
        for (Thread writer : writers) {
            writer.join();
        }
        assertTrue(waitFor(server.received, "thread0:99", 10) && waitFor(server.received, "thread1:99", 10));
        for (int i = 0; i < 100; i++) { // every message whole: one thread at a time deflates and sends
            assertTrue(server.received.contains("thread0:" + i) && server.received.contains("thread1:" + i));
        }

        Events plainEvents = new Events();
        WebSocketRequest plain = new WebSocketRequest("ws://localhost/", server.getPort(), plainEvents, false);
        plain.connect();
        plain.write(text);
        assertEquals(text, plainEvents.next());
        assertEquals("", server.handshake.getFieldValue("Sec-WebSocket-Extensions"));
        assertTrue((Long) plain.getReports(false).get("bytesread") > text.length());
    }

    @Test
    public void answersPingsAndHandsOnPongs() throws Exception {
        Events events = new Events();
        WebSocketRequest request = open(events);
        request.write("ping");
        assertTrue(waitFor(server.received, "pong:p", 10));
        request.doCustomPing("x");
        assertTrue(waitFor(events.queue, "9:x", 10));
        assertEquals("9:pq", firstEvent(rawServer(false, (UPGRADE + "\r\n\u008A\u0002p").getBytes(StandardCharsets.ISO_8859_1), "q".getBytes()), 20000)); // the pong's payload comes in a later read
    }

    @Test
    public void trackerPingsIdleConnections() throws Exception {
        Events textEvents = new Events();
        Events frameEvents = new Events();
        WebSocketRequest text = request("ws://localhost/", textEvents);
        text.setPingInterval(1);
        text.setPingMessage("keep");
        WebSocketRequest frame = request("ws://localhost/", frameEvents);
        frame.setPingInterval(1);
        frame.invokePingFrame(true);
        text.connect();
        frame.connect();
        assertTrue(waitFor(textEvents.queue, "8", 25));
        assertTrue(waitFor(frameEvents.queue, "8", 5));
        assertTrue(waitFor(server.received, "keep", 5));
        assertTrue(waitFor(server.received, "ping:-", 5));
    }

    @Test
    public void customPingRefusedWithInterval() throws Exception {
        WebSocketRequest request = new WebSocketRequest("ws://localhost/", 80, new Events());
        request.setPingInterval(5);
        try {
            request.doCustomPing("x");
            fail();
        } catch (Exception expected) {
            assertEquals("Disable setPingInterval to send custom ping.", expected.getMessage());
        }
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

        Events lostEvents = new Events();
        WebSocketRequest lost = open(lostEvents);
        lost.write("hi");
        assertEquals("hi", lostEvents.next());
        lost.sc.close(); // the socket fails under the request
        try {
            lost.write("lost");
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void emptyFramesOnlyWhenAsked() throws Exception {
        Events events = new Events();
        WebSocketRequest request = open(events);
        request.write("empty");
        assertEquals("after", events.next());
        request.setNotifyEmptyFrame(true);
        request.write("empty");
        assertEquals("", events.next());
        assertEquals("after", events.next());
    }

    @Test
    public void reportsFigures() throws Exception {
        Events events = new Events();
        WebSocketRequest request = open(events);
        request.write("figures");
        assertEquals("figures", events.next());
        HashMap numbers = request.getReports(false);
        assertEquals(13L, numbers.get("byteswritten")); // 2 header, 4 mask, 7 payload
        assertEquals(1, numbers.get("frameswritten"));
        assertEquals(1, numbers.get("framesread"));
        assertTrue((Long) numbers.get("bytesread") > 9);
        HashMap dates = request.getReports(true);
        assertTrue(dates.get("inittime") instanceof Date);
        assertTrue(dates.get("upgradedtime") instanceof Date);
        assertEquals(13L, dates.get("byteswritten"));
    }

    private static SSLContext trustTestKeystore() throws Exception {
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        keystore.load(WebSocketRequestTest.class.getResourceAsStream("/localhost.p12"), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keystore, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keystore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        SSLContext.setDefault(context);
        return context;
    }

    @Test
    public void echoesOverTls() throws Exception {
        start(new Draft_6455(), true);
        Events events = new Events();
        WebSocketRequest request = request("wss://localhost/", events);
        request.connect();
        String text = new String(new char[40000]).replace('\0', 't');
        byte[] binary = new byte[40000];
        for (int i = 0; i < binary.length; i++) {
            binary[i] = (byte) i;
        }
        request.write(text);
        assertEquals(text, events.next());
        request.write(binary);
        assertEquals(new String(binary, StandardCharsets.ISO_8859_1), events.next());
    }

    /** A CONNECT proxy: records each request line, answers 200 and relays both ways. */
    private static BlockingQueue startProxy(final ServerSocket proxy) {
        final BlockingQueue requestLines = new LinkedBlockingQueue();
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    String line = readHeader(client.getInputStream()).split("\r\n")[0];
                    requestLines.add(line);
                    String[] target = line.split(" ")[1].split(":");
                    Socket server = new Socket(target[0], Integer.parseInt(target[1]));
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    relay(client, server);
                    relay(server, client);
                }
            } catch (IOException ex) {
            }
        }).start();
        return requestLines;
    }

    private static void relay(final Socket from, final Socket to) {
        new Thread(() -> {
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = from.getInputStream().read(buffer)) > 0) {
                    to.getOutputStream().write(buffer, 0, count);
                }
                to.close();
            } catch (IOException ex) {
            }
        }).start();
    }

    private static String readHeader(InputStream in) throws IOException {
        StringBuilder header = new StringBuilder();
        int c;
        while (header.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0) {
            header.append((char) c);
        }
        return header.toString();
    }

    @Test
    public void tunnelsThroughHttpProxy() throws Exception {
        ServerSocket proxy = new ServerSocket(0);
        BlockingQueue requestLines = startProxy(proxy);
        for (String url : new String[]{"ws://localhost/", "wss://localhost/"}) {
            stop();
            start(new Draft_6455(), url.startsWith("wss"));
            Events events = new Events();
            WebSocketRequest request = request(url, events);
            request.setProxy("localhost", proxy.getLocalPort());
            request.write("via proxy");
            request.connect();
            assertEquals("3", events.next()); // the proxy's answer
            assertEquals("via proxy", events.next());
            assertEquals("CONNECT localhost:" + server.getPort() + " HTTP/1.1", requestLines.poll(1, TimeUnit.SECONDS));
        }
        proxy.close();
    }

    /** A local socket that reads the upgrade request, writes the answer's parts a moment apart, then drops or holds the connection. */
    private static ServerSocket rawServer(final boolean drop, final byte[]... answer) throws IOException {
        final ServerSocket serverSocket = new ServerSocket(0);
        new Thread(() -> {
            try (Socket socket = serverSocket.accept()) {
                readHeader(socket.getInputStream());
                for (byte[] part : answer) {
                    socket.getOutputStream().write(part);
                    Thread.sleep(100);
                }
                while (!drop && socket.getInputStream().read() >= 0) {
                }
                serverSocket.close();
            } catch (IOException | InterruptedException ex) {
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
        assertEquals("-1", firstEvent(rawServer(false, "HTTP/1.1 404 Not Found\r\n\r\n".getBytes()), 20000));
        assertEquals("-2", firstEvent(rawServer(false), 1000));
        assertEquals("-3", firstEvent(rawServer(true, (UPGRADE + "\r\n").getBytes()), 20000));
        ServerSocket nothing = new ServerSocket(0);
        nothing.close();
        try {
            new WebSocketRequest("ws://localhost/", nothing.getLocalPort(), new Events()).connect();
            fail();
        } catch (IOException expected) {
        }
    }

    private static byte[] frame(int first, byte[] payload) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(first);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else {
            frame.write(126);
            frame.write(payload.length >> 8);
            frame.write(payload.length);
        }
        frame.write(payload, 0, payload.length);
        return frame.toByteArray();
    }

    /** The messages that the listener gets, joined by "|", when a local socket answers the upgrade with the header and the frames in one write. */
    private static String receive(int count, String header, byte[]... frames) throws Exception {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write((UPGRADE + header + "\r\n").getBytes());
        for (byte[] frame : frames) {
            answer.write(frame);
        }
        Events events = new Events();
        new WebSocketRequest("ws://localhost/", rawServer(false, answer.toByteArray()).getLocalPort(), events).connect();
        String messages = events.next();
        while (--count > 0) {
            messages += "|" + events.next();
        }
        return messages;
    }

    @Test
    public void inflatesCompressedFragmentedMessage() throws Exception {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput("Hello compressed world".getBytes());
        byte[] out = new byte[100];
        int length = deflater.deflate(out, 0, out.length, Deflater.SYNC_FLUSH) - 4;
        byte[] first = Arrays.copyOfRange(out, 0, length / 2);
        byte[] last = Arrays.copyOfRange(out, length / 2, length);
        assertEquals("Hello compressed world", receive(1, "Sec-WebSocket-Extensions: permessage-deflate\r\n", frame(0x01, first), frame(0xC0, last)));
    }

    @Test
    public void messageAfterFragmentedOneInSameRead() throws Exception {
        assertEquals("Hello|World", receive(2, "", frame(0x01, "Hel".getBytes()), frame(0x80, "lo".getBytes()), frame(0x81, "World".getBytes())));
    }

    @Test
    public void setsSendBufferSize() throws Exception {
        WebSocketRequest request = request("ws://localhost/", new Events());
        request.setSendBufferSize(8192);
        request.connect();
        assertTrue(request.sc.socket().getSendBufferSize() <= 2 * 8192); // Linux may double it; loopback gives megabytes by default
    }

    @Test
    public void tellsIdleConnections() throws Exception {
        Events events = new Events();
        WebSocketRequest request = request("ws://localhost/", events);
        request.setPingInterval(1);
        request.connect();
        request.write("x");
        assertEquals("x", events.next());
        assertFalse(request.isInactive());
        long before = request.getLastPingTime();
        Thread.sleep(5);
        request.doPing();
        assertTrue(request.getLastPingTime() > before);
    }
}
