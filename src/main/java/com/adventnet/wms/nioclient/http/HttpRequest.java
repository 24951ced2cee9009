package com.adventnet.wms.nioclient.http;

import com.adventnet.wms.nioclient.SSLWrapper;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A request over a non-blocking channel, read by the selector pool's thread.
 */
public abstract class HttpRequest {

    protected final Object lock = this; // the request itself: its synchronized methods and the reads exclude each other
    protected SelectionKey key = null;
    protected SocketChannel sc = null;
    protected boolean isSSL = false;
    protected SSLWrapper ssl = null;
    protected ByteBuffer byteBuffer = ByteBuffer.allocate(16 * 1024);
    protected long bytesRead = 0L;
    protected long bytesWritten = 0L;
    protected int zeroReadCount = 0;
    protected int maxZeroReadCount = 50;
    protected HashMap statReports = new LinkedHashMap();
    protected HttpResponse response = new HttpResponse();
    protected HttpRequestEventListener listener;
    protected boolean headerread = false;
    protected int headerLength = 0;
    protected boolean isProxyConnectRequest = false;
    protected boolean requestComplete = false;
    protected boolean isWebsocketConnection = false;
    protected boolean closed = false;
    protected int port;
    protected String connecthost;
    protected int connectport;
    protected long pingExpireTime = -1L;
    protected long readexpiretime = -1L;

    private String scheme;
    private String host;
    private String path;
    private String method;
    private LinkedHashMap headers = new LinkedHashMap();
    private ByteBuffer requestWrapper = null;

    public HttpRequest(String url, int port, String method, HttpRequestEventListener listener) throws Exception {
        URI uri = new URI(url);
        this.scheme = uri.getScheme().toLowerCase();
        this.host = uri.getHost();
        this.path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            this.path += "?" + uri.getRawQuery();
        }
        this.port = port;
        this.method = method;
        this.listener = listener;
        this.connecthost = host;
        this.connectport = port;
    }

    public abstract void connect() throws IOException;

    public abstract void connect(long timeout) throws IOException;

    public abstract void readData(SelectionKey key) throws IOException, CancelledKeyException;

    public abstract void parseResponse(ByteBuffer bb) throws IOException;

    public abstract void doPing();

    public abstract void close();

    public abstract boolean isClosed();

    public abstract HashMap getReports(boolean humanReadable);

    /**
     * Connects through an HTTP proxy: a CONNECT tunnel to the server is asked for first.
     */
    public void setProxy(String host, int port) {
        this.connecthost = host;
        this.connectport = port;
        this.isProxyConnectRequest = true;
    }

    protected void addHeader(String name, String value) {
        headers.put(name, value);
    }

    protected ByteBuffer createRequestWrapper() throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
        sb.append("Host: ").append(host).append(':').append(port).append("\r\n");
        for (Object name : headers.keySet()) {
            sb.append(name).append(": ").append(headers.get(name)).append("\r\n");
        }
        sb.append("\r\n");
        requestWrapper = ByteBuffer.wrap(sb.toString().getBytes("UTF-8"));
        return requestWrapper;
    }

    /**
     * Called by the selector pool once connected: asks the proxy for a tunnel, else sends the request,
     * over TLS for wss and https.
     */
    void sendRequest() throws IOException {
        if (isProxyConnectRequest) {
            String target = host + ":" + port;
            writeFully(ByteBuffer.wrap(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes("UTF-8")));
            return;
        }
        if (isHttps()) {
            if (ssl == null) {
                ssl = new SSLWrapper(sc, host);
                isSSL = true;
            }
            long start = System.currentTimeMillis();
            if (!ssl.doHandshake(key)) {
                throw new IOException("SSL handshake failed: connection closed");
            }
            statReports.put("handshaketime", System.currentTimeMillis() - start);
            ssl.write(requestWrapper);
        } else {
            writeFully(requestWrapper);
        }
    }

    private void writeFully(ByteBuffer bb) throws IOException {
        while (bb.hasRemaining()) {
            sc.write(bb);
        }
    }

    /**
     * Once the header was read, flips the buffer and answers true. Before that, parses the header when
     * the blank line has come; a header parsed with headerread left false opened a proxy tunnel, through
     * which the request is sent now.
     */
    protected boolean isHeaderComplete(ByteBuffer bb) throws IOException {
        if (headerread) {
            bb.flip();
            return true;
        }
        for (int i = 3; i < bb.position(); i++) {
            if (bb.get(i - 3) == '\r' && bb.get(i - 2) == '\n' && bb.get(i - 1) == '\r' && bb.get(i) == '\n') {
                headerLength = i + 1;
                parseResponse(bb);
                if (headerread) {
                    return true;
                }
                clearBuffer(bb);
                sendRequest();
                return false;
            }
        }
        return false;
    }

    /**
     * Readies the buffer for the next read, keeping the bytes not read yet (a frame header cut by the read).
     */
    protected void clearBuffer(ByteBuffer bb) {
        bb.compact();
    }

    protected boolean isHttps() {
        return scheme.equals("wss") || scheme.equals("https");
    }

    protected String getHost() {
        return host;
    }

    public long getPingExpireTime() {
        return pingExpireTime;
    }

    public boolean isInvalidPingTimeoutEntry(long deleteTime) {
        return closed || pingExpireTime != deleteTime;
    }
}
