/*
 * Runs a client-side WebSocket connection on top of the nonblocking HTTP request machinery.
 * connect adds the upgrade headers and hands the connection to a selector pool, and parseResponse
 * reads the upgrade reply, turns on permessage-deflate if the server accepts it, and flushes
 * frames queued before the handshake. readData parses incoming frames from the shared byteBuffer
 * and answers pings. It also carries unfinished payloads and message fragments across calls in rf,
 * wsdataBuffer and continuationBuffer, and passes complete messages to response and
 * EventDispatcher. Outgoing messages become masked WriteFrame bytes that writeWSData pushes
 * through the plain channel or the SSL wrapper.
 */
package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.SSLWrapper;
import com.adventnet.wms.nioclient.exception.NIOCommunicationException;
import com.adventnet.wms.nioclient.exception.NIOException;
import com.adventnet.wms.nioclient.http.EventDispatcher;
import com.adventnet.wms.nioclient.http.HttpRequest;
import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.ReadTimeOutListener;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;
import com.adventnet.wms.nioclient.util.NIOBase64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Works on state inherited from HttpRequest (byteBuffer, key, sc, ssl, lock, statReports). The
 * caller sets ping or buffer options, then calls connect, and may call write before or after the
 * handshake because frames wait in writeQueue.
 */
public class WebSocketRequest extends HttpRequest { 

    private static Logger logger = Logger.getLogger(WebSocketRequest.class.getName());
    /**
     * Set by parseResponse once the upgrade reply, or a proxy CONNECT reply, is accepted. Until
     * then readData does not parse frames and queued writes are not flushed.
     */
    private boolean handshakedone = false;
    /**
     * Non-null only while a data frame's payload is still being collected. It is sized to the
     * payload length, so its remaining room is the number of bytes still expected, and readData
     * resumes filling it instead of parsing a new header.
     */
    private ByteBuffer wsdataBuffer = null;
    /**
     * Holds the payload bytes of a fragmented message until its final fragment is delivered, then
     * is cleared.
     */
    private ByteBuffer continuationBuffer = null; // for incomplete packets
    /**
     * Header of the frame whose payload is in wsdataBuffer, kept across readData calls so the
     * resumed payload is still judged by its FIN bit, opcode and compression flag.
     */
    private ReadFrame rf = null;
    private SecureRandom random = new SecureRandom();
    /**
     * Protocol version sent in the Sec-WebSocket-Version header.
     */
    private final int VERSION = 13;

    protected int readtimeout = 5 * 60 * 1000;
    /**
     * Becomes true only if the server's reply names permessage-deflate. From then on, incoming
     * RSV1 frames are inflated and outgoing data frames are deflated; close resets it.
     */
    private boolean isCompressionEnabled = false;
    /**
     * Decides whether connect offers permessage-deflate. It stays true unless the four-argument
     * constructor passes false.
     */
    private boolean tryCompression = true;
    /**
     * Raw streams (no zlib wrapper) are created once per connection and reused for every message,
     * so the compression window carries over between messages. Both are ended in close.
     */
    private Inflater inflater;
    private Deflater deflater;
    
    public static final int OPCODE_CONTINUATION = 0, OPCODE_TEXT = 1, OPCODE_BINARY = 2, OPCODE_CLOSE = 8, OPCODE_PING = 9, OPCODE_PONG = 0xA;
    /**
     * Milliseconds between keepalives. At -1 no ping tracking is registered after the handshake,
     * and doCustomPing is allowed only in that state.
     */
    private int ping_interval = -1;
    /**
     * Updated by doPing; isInactive compares the time since it with five ping intervals.
     */
    private long lastpingtime = System.currentTimeMillis();
    /**
     * Set on each write attempt in writeWSData. doPing skips its keepalive when a write happened
     * within the last interval.
     */
    private long lastwritetime = System.currentTimeMillis();
    /**
     * When true, doPing sends a real PING control frame. Otherwise it sends a queued frame or
     * pingMessage as a TEXT frame.
     */
    private boolean sendPingFrame = false;
    
    /**
     * FIFO of fully built WriteFrame objects that wait until the handshake finishes and are
     * drained in order by writeQueuedFrames.
     */
    private ConcurrentLinkedQueue writeQueue = new ConcurrentLinkedQueue();
    /**
     * Incremented each time prepareFrame builds a frame, including close, ping and pong frames;
     * writeWSData reports it as frameswritten.
     */
    private int writeFrameCounter = 0;
    private int readFramesCounter = 0;
    /**
     * Passed to the selector pool on connect; stays -1 unless setSendBufferSize was called first.
     */
    private int sendbuffersize = -1;
    /**
     * When true, a data frame with an empty payload is delivered as an empty chunk instead of
     * being skipped.
     */
    private boolean notifyEmptyFrame = false;
    private String pingMessage = "-";

    /**
     * Lets the caller turn off the permessage-deflate offer; the three-argument constructor leaves
     * it on.
     */
    public WebSocketRequest(String url, int port, HttpRequestEventListener listener, boolean compression) throws Exception {
        super(url, port, "GET", listener);
        tryCompression = compression;
    }

    public WebSocketRequest(String url, int port, HttpRequestEventListener listener) throws Exception {
        super(url, port, "GET", listener);
    }

    @Override
    public void connect() throws IOException {
        // Uses a 20000 ms connect timeout.
        connect(20000L);
    }

    @Override
    public void connect(long timeout) throws IOException {
        // The upgrade headers and a fresh base64 key of 16 random bytes are added before
        // createRequestWrapper runs. The connection is then registered with the selector pool for
        // this port.
        addHeader("Upgrade", "websocket");
        addHeader("Connection", "Upgrade");
        addHeader("Sec-WebSocket-Version", "" + VERSION);
        addHeader("Sec-WebSocket-Key", NIOBase64.encodeByte(getRandomBytes(16)));
        if (tryCompression) {
            // Offered without parameters. parseResponse enables compression only if the reply's
            // value is exactly this token.
            addHeader("Sec-Websocket-Extensions", "permessage-deflate");
        }
        isWebsocketConnection = true;
        createRequestWrapper();
        SelectorPoolFactory.getInstance(this.port).connect(connecthost, connectport, this, timeout, sendbuffersize);
        statReports.put("inittime", System.currentTimeMillis());
    }

    public void setSendBufferSize(int sendbuffersize) {
        this.sendbuffersize = sendbuffersize;
    }

    /**
     * Converts seconds to milliseconds, e.g. 30 becomes 30000. It must be called before the
     * handshake reply arrives, because that is when ping tracking is registered.
     */
    public void setPingInterval(int seconds) {
        ping_interval = seconds * 1000;
    }

    @Override
    public void readData(SelectionKey key) throws IOException, CancelledKeyException {
        // Holds lock for the whole read, so frame parsing cannot interleave with close, which
        // takes the same lock.
        synchronized (lock) {
            if (!statReports.containsKey("readinittime")) {
                statReports.put("readinittime", System.currentTimeMillis());
            }
            // The first key seen is kept because close and the frame loop use this.key.
            if (this.key == null) {
                this.key = key;
            }
            int count = -1;
            // With SSL, data is read only after doHandshake reports completion, and byteBuffer is
            // swapped for the wrapper's decrypted buffer.
            if (isSSL) {
                if(ssl.doHandshake(key)) {
                    count = ssl.read();
                    byteBuffer = ssl.getDataBuffer();
                }
            } else {
                count = ((SocketChannel) key.channel()).read(byteBuffer);
            }

            bytesRead += count;
            statReports.put("bytesread", bytesRead);
            statReports.put("lastreadtime", System.currentTimeMillis());

            if (count > 0) {
                zeroReadCount = 0;
                byte wsresponse[];
                // Frames are parsed only after the handshake reply has been handled; before that
                // the key is just re-armed for reading.
                if (isHeaderComplete(byteBuffer) && handshakedone) {
                    // Starts as the number of bytes this read obtained and shrinks as payload is
                    // consumed. It decides whether the rest of an unfinished payload fits in this
                    // read.
                    int pendingcount = count;
                    while (true) {
                        int datalen = -1;
                        // A null wsdataBuffer means the next bytes start a new frame header.
                        // Otherwise the loop skips straight to resuming the current payload.
                        if (wsdataBuffer == null) {
                            try {
                                rf = getReadFrame(byteBuffer);
                            } catch (NIOException wex) {
                                // getReadFrame leaves the position unchanged when the header is
                                // incomplete. Reading is re-armed, the buffer goes to clearBuffer,
                                // and the method returns to wait for more data.
                                this.key.interestOps(SelectionKey.OP_READ);
                                clearBuffer(byteBuffer);
                                return;
                            }
                            // A close frame closes this side, which also sends a close frame, and
                            // dispatches event -4.
                            if (rf.isCloseFrame()) {
                                close();
                                EventDispatcher.process(this, -4);
                                statReports.put("framesread", ++readFramesCounter);
                                return;
                            }
                            // getReadFrame guarantees ping and pong payloads are complete, so they
                            // are consumed at once and the loop moves on to the next frame in the
                            // buffer.
                            if (rf.isPongFrame()) {
                                if (rf.getPayloadSize() > 0) {
                                    wsresponse = new byte[rf.getPayloadSize()];
                                    byteBuffer.get(wsresponse);
                                } else {
                                    wsresponse = new byte[0];
                                }
                                EventDispatcher.process(this, 9, wsresponse);
                                continue;
                            }
                            // A ping is answered with a pong carrying the same payload.
                            if (rf.isPingFrame()) {
                                if (rf.getPayloadSize() > 0) {
                                    wsresponse = new byte[rf.getPayloadSize()];
                                    byteBuffer.get(wsresponse);
                                    sendPongFrame(wsresponse);
                                } else {
                                    sendPongFrame();
                                }
                                continue;
                            }
                            int plsize = rf.getPayloadSize();
                            if (plsize < 0) {
                                close();
                                EventDispatcher.process(this, -4);
                                return;
                            }
                            // Empty data frames are skipped unless notifyEmptyFrame is set, in
                            // which case an empty chunk is added and event 3 dispatched.
                            if (plsize == 0) {
                                if (notifyEmptyFrame) {
                                    response.addChunk("".getBytes("UTF-8"));
                                    EventDispatcher.process(this, 3);
                                }
                                continue; // continue reading 
                            }
                            // clen is the part of the payload already in the buffer. For example,
                            // a 300-byte payload with 120 bytes remaining gives clen 120, leaving
                            // 180 bytes for later reads.
                            wsdataBuffer = ByteBuffer.allocate(plsize);
                            datalen = plsize;

                            int clen = datalen;
                            if(byteBuffer.remaining()<datalen){
                        	clen = byteBuffer.remaining();
                            }

                            if (clen > 0) {
                                wsresponse = new byte[clen];
                                byteBuffer.get(wsresponse);
                                wsdataBuffer.put(wsresponse);

                                // Bytes of a non-final fragment, and of the final continuation
                                // fragment, are appended to continuationBuffer. The first fragment
                                // allocates it at its payload length; later ones reallocate to the
                                // combined size.
                                if (!rf.isLastFrame()) {
                                    if (continuationBuffer == null) {
                                        continuationBuffer = ByteBuffer.allocate(datalen);
                                        continuationBuffer.put(wsresponse);
                                    } else {
                                        ByteBuffer newBB = ByteBuffer.allocate(continuationBuffer.position() + wsresponse.length);
                                        continuationBuffer.flip();
                                        newBB.put(continuationBuffer);
                                        continuationBuffer = newBB;
                                        continuationBuffer.put(wsresponse);
                                    }
                                } else if (rf.isContinuationFrame()) {
                                    ByteBuffer newBB = ByteBuffer.allocate(continuationBuffer.position() + wsresponse.length);
                                    continuationBuffer.flip();
                                    newBB.put(continuationBuffer);
                                    continuationBuffer = newBB;
                                    continuationBuffer.put(wsresponse);
                                }
                                // The whole payload arrived in this read.
                                if (clen == datalen) {
                                    // Only final TEXT, BINARY or CONTINUATION frames are
                                    // delivered. For a fragmented message the gathered bytes are
                                    // delivered instead of this frame alone, inflated when the
                                    // frame carried RSV1.
                                    if (rf.isValidFrame()) {
                                        statReports.put("framesread", ++readFramesCounter);
                                        if (continuationBuffer != null) {
                                            try {
                                                wsresponse = (rf.isFrameCompressed()) ? this.inflate(continuationBuffer.array()) : continuationBuffer.array();
                                            } catch (DataFormatException dfe) {
                                                throw new IOException("Websocket Decompression Error : " + dfe.getMessage());
                                            }
                                        } else {
                                            try {
                                                wsresponse = (rf.isFrameCompressed()) ? this.inflate(wsresponse) : wsresponse;
                                            } catch (DataFormatException dfe) {
                                                throw new IOException("Websocket Decompression Error : " + dfe.getMessage());
                                            }
                                        }
                                        response.addChunk(wsresponse);
                                        EventDispatcher.process(this, 3);
                                    }
                                    boolean isValidFrame = rf.isValidFrame();
                                    rf = null;
                                    key.interestOps(SelectionKey.OP_READ);

                                    pendingcount -= wsresponse.length;

                                    wsresponse = null;
                                    wsdataBuffer = null;
                                    // continuationBuffer survives non-final fragments and is
                                    // cleared only after the message has been delivered.
                                    if (continuationBuffer != null && isValidFrame) {
                                        continuationBuffer = null;
                                    }
                                    // More frames may follow in the same read, so parsing
                                    // continues.
                                    if (byteBuffer.hasRemaining()) {
                                        continue;
                                    }
                                } else {
                                    // The payload is incomplete; wsdataBuffer stays set so a later
                                    // read resumes it.
                                    key.interestOps(SelectionKey.OP_READ);
                                }
                            } else {
                                key.interestOps(SelectionKey.OP_READ);
                            }
                        }

                        // When the buffer is drained, wsdataBuffer, if set, is kept so the next
                        // readData call continues the same payload.
                        if(!byteBuffer.hasRemaining()){
                            key.interestOps(SelectionKey.OP_READ);
                            clearBuffer(byteBuffer);
                            return;
                        }

                        // pendingbytes is the room left in the payload buffer. With a 300-byte
                        // payload, 120 bytes held and 200 new bytes, 180 ≤ 200, so the frame
                        // completes here and 20 bytes remain for the next header. With only 100
                        // new bytes the loop breaks instead.
                        int pendingbytes = wsdataBuffer.limit() - wsdataBuffer.position();
                        if (pendingbytes > pendingcount) {
                            break;
                        }
                        byte[] data = new byte[wsdataBuffer.limit() - wsdataBuffer.position()];
                        byteBuffer.get(data);
                        wsdataBuffer.put(data);
                        // Adds these bytes to the gathered fragments, but only for fragmented
                        // messages.
                        gatherFragment(data);

                        // flip rewinds the filled buffer so wsData receives the entire payload.
                        byte wsData[] = new byte[wsdataBuffer.limit()];
                        wsdataBuffer.flip();
                        wsdataBuffer.get(wsData);
                        if (rf.isValidFrame()) {
                            statReports.put("framesread", ++readFramesCounter);
                            // For a fragmented message the gathered bytes replace this frame's
                            // payload before inflation.
                            if (continuationBuffer != null) {
                                wsData = continuationBuffer.array();
                                continuationBuffer = null;
                            }
                            if (rf.isFrameCompressed()) {
                                try {
                                    wsData = this.inflate(wsData);
                                } catch (DataFormatException dfe) {
                                    throw new IOException("Websocket Decompression Error : " + dfe.getMessage());
                                }
                            }
                            response.addChunk(wsData);
                            EventDispatcher.process(this, 3);
                        }
                        rf = null;
                        wsData = null;
                        wsdataBuffer = null;
                        key.interestOps(SelectionKey.OP_READ);
                        pendingcount -= data.length;
                        data = null;

                    }

                    // All bytes of this read belong to the unfinished payload. For example, 100
                    // new bytes against 180 missing leaves 80 expected, and wsdataBuffer stays set
                    // for the next read.
                    byte[] data = new byte[pendingcount];
                    byteBuffer.get(data);
                    wsdataBuffer.put(data);
                    gatherFragment(data);
                    data = null;

                    clearBuffer(byteBuffer);
                    key.interestOps(SelectionKey.OP_READ);
                    return;

                } else {
                    key.interestOps(SelectionKey.OP_READ);
                }
            } else {
                // A negative count means the peer closed the stream.
                if (count < 0) {
                    throw new IOException("Read -1");
                }
                // Consecutive empty reads are counted, and any read that returns data resets the
                // count. Exceeding maxZeroReadCount ends the read with an IOException.
                if (count == 0) {
                    zeroReadCount++;
                    key.interestOps(SelectionKey.OP_READ);
                    if (zeroReadCount > maxZeroReadCount) {
                        throw new IOException("Key Read Count = 0 : Max Crossed");
                    }
                }
            }
        }
    }

    /**
     * Adds the bytes of a fragment that came in a later read to the fragments gathered so far.
     */
    private void gatherFragment(byte[] data) {
        // Returns without copying for an unfragmented final frame. Otherwise the gathered bytes
        // are copied into a new buffer sized to the old position plus data.length, so after each
        // append the buffer is exactly full and array() equals the gathered bytes.
        if (rf.isLastFrame() && !rf.isContinuationFrame()) {
            return;
        }
        ByteBuffer newBB = ByteBuffer.allocate((continuationBuffer == null ? 0 : continuationBuffer.position()) + data.length);
        if (continuationBuffer != null) {
            continuationBuffer.flip();
            newBB.put(continuationBuffer);
        }
        continuationBuffer = newBB;
        continuationBuffer.put(data);
    }

    /**
     * Parses one frame header at the buffer's position using absolute reads, and advances the
     * position past the header only on success. An incomplete header throws NIOException with the
     * position unchanged. A payload length beyond Integer.MAX_VALUE, or a compressed frame on an
     * uncompressed stream, throws IOException, which readData does not catch.
     */
    public ReadFrame getReadFrame(ByteBuffer bb) throws NIOException, IOException {
        int i = bb.position();
        int payloadSize = -1;
        boolean finSet = true;
        int opcode = -1;

        if (bb.remaining() == 0) {
            throw new NIOException("Insufficient Data");
        }
        byte header = bb.get(i);
        i++;
        // finSet and fin both hold bit 7 (FIN); the low four bits are the opcode.
        finSet = ((header >> 7) & 1) == 1;
        opcode = header & 0x0F;

        boolean isCompressed = false;
        boolean fin = (header & 0x80) != 0;
        boolean rsv1 = (header & 0x40) != 0;
        // Bit 3 of the opcode marks control frames. RSV1 is read as the compression flag only on
        // final non-control frames.
        boolean ctrl = (header & 0x08) != 0;
        if (fin && !ctrl) {
            if (rsv1) {
                if (isCompressionEnabled) {
                    isCompressed = true;
                } else {
                    throw new IOException("Websocket Invalid read frame : Compressed data on Uncompressed Stream");
                }
            }
        }

        // A close frame is returned before its length byte is read, and the position is not
        // advanced.
        if (opcode == OPCODE_CLOSE) {
            return new ReadFrame(opcode);
        }

        // Needs the header byte plus the length byte.
        if (bb.remaining() < 2) {
            throw new NIOException("Insufficient Data");
        }
        // The 7-bit length byte. As a signed byte, a value with the mask bit set is negative and
        // matches no branch, as does 0, so the size ends up 0.
        byte plen = bb.get(i);
        i++;
        if (plen > 0 && plen < 126) {
            payloadSize = plen;
        } else if (plen == 126) {
            if (bb.remaining() >= 4) {
                payloadSize = ((bb.get(i) & 0xFF) << 8) | (bb.get(i + 1) & 0xFF);
                i += 2;
            } else {
                throw new NIOException("Insufficient Data");
            }
        } else if (plen == 127) {
            if (bb.remaining() >= 10) {
                long longPayloadSize = 0L;
                for (int k = 0; k < 8; k++) {
                    longPayloadSize = (longPayloadSize << 8) | (bb.get(i + k) & 0xFF);
                }
                if (longPayloadSize < 0L || longPayloadSize > Integer.MAX_VALUE) {
                    throw new IOException("Websocket Invalid read frame : Payload length exceeds supported size");
                }
                payloadSize = (int) longPayloadSize;
                i += 8;
            } else {
                throw new NIOException("Insufficient Data");
            }
        }

        if (payloadSize < 1) {
            payloadSize = 0;
        }
        // Control payloads must be fully buffered because readData copies them in one step. Data
        // payloads may arrive over later reads.
        if ((opcode == OPCODE_PING || opcode == OPCODE_PONG) && bb.limit() - i < payloadSize) {
            throw new NIOException("Insufficient Data");
        }
        bb.position(i);
        return new ReadFrame(opcode, payloadSize, finSet, isCompressed, fin);
    }

    @Override
    public void parseResponse(ByteBuffer bb) throws IOException {
        // Runs until headerread is set, reading headerLength bytes from the start of the flipped
        // buffer.
        if (!headerread) {
            bb.flip();
            byte[] headerData = new byte[headerLength];
            bb.get(headerData);

            BufferedReader br = new BufferedReader(new StringReader(new String(headerData)));
            String line = br.readLine();
            // The status line is split on spaces, so "HTTP/1.1 101 Switching Protocols" gives code
            // "101" and message "Switching".
            String[] tokens = line.split(" ");
            String responsecode = tokens[1];
            String responsestatusmsg = tokens[2];
            response.setResponseCode(responsecode);
            response.setResponseMessage(responsestatusmsg);
            while ((line = br.readLine()) != null) {
                if (line.equals("")) {
                    break;
                }
                // Header names are lower-cased, so later lookups use lower case. Lines without ":
                // " are logged and dropped.
                tokens = line.split(": ", 2);
                if (tokens.length == 2) {
                    response.addHeader(tokens[0].toLowerCase(), tokens[1]);
                } else {
                    logger.log(Level.INFO, "MALFORMWRONGHEADER {0}", new Object[]{line});
                }
            }
            // A proxy CONNECT reply is reported with event 3, and for https the channel is wrapped
            // in SSLWrapper. The method returns before headerread is set, so the next reply on the
            // tunnel is parsed here again.
            if (isProxyConnectRequest) {
                requestComplete = true;
                EventDispatcher.process(this, 3);
                if (isHttps()) {
                    isSSL = true;
                    ssl = new SSLWrapper(sc, getHost());
                }
                isProxyConnectRequest = false;
                handshakedone = true;
                return;
            } else {
                // The upgrade is accepted when both the Upgrade and Connection values match
                // case-insensitively; the status code is not checked.
                if (response.getResponseHeader("upgrade") != null && response.getResponseHeader("upgrade").toLowerCase().equals("websocket") && response.getResponseHeader("connection") != null && response.getResponseHeader("connection").toLowerCase().equals("upgrade")) {
                    headerData = null;
                    statReports.put("upgradedtime", System.currentTimeMillis());
                    handshakedone = true;
                    // Compression is enabled only when the extension value is exactly
                    // permessage-deflate after trimming and lower-casing. Inflater(true) and the
                    // nowrap Deflater use raw deflate data.
                    if (response.getResponseHeader("sec-websocket-extensions") != null && response.getResponseHeader("sec-websocket-extensions").trim().toLowerCase().equals("permessage-deflate")) {
                        isCompressionEnabled = true;
                        inflater = new Inflater(true);
                        deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
                    }
                    response.prepareWSResponseQueue();
                    // Ping tracking starts only if setPingInterval was called before this point.
                    if (ping_interval != -1) {
                        pingExpireTime = System.currentTimeMillis() + ping_interval;
                        PingTimeOutListener.TRACKER.touch(pingExpireTime, this);
                    }
                    ReadTimeOutListener.TRACKER.remove(readexpiretime, this);
                    // Frames queued by write before the handshake are sent now, in order. They
                    // were built while compression was still off, so they go out uncompressed.
                    writeQueuedFrames();
                } else {
                    // Any other reply dispatches event -1 and closes.
                    EventDispatcher.process(this, -1);
                    close();
                }
            }
        }
        headerread = true;
    }

    /**
     * Builds the masked TEXT frame immediately, deflating it if compression is already on, queues
     * it, and flushes the queue once the handshake is done. It synchronizes on this, the same
     * monitor as writeWSData and doPing.
     */
    public synchronized void write(String msg) throws IOException {
        if (closed) {
            throw new IOException("Connection isn't alive");
        }
        try {
            writeQueue.add(new WriteFrame(OPCODE_TEXT, msg));
        } catch (NIOCommunicationException wcex) {
            throw new IOException("Write Failure");
        }
        if (handshakedone) {
            writeQueuedFrames();
        }
    }

    /**
     * Same as the text variant, but with a BINARY frame.
     */
    public synchronized void write(byte[] msg) throws IOException {
        if (closed) {
            throw new IOException("Connection isn't alive");
        }
        try {
            writeQueue.add(new WriteFrame(OPCODE_BINARY, msg));
        } catch (NIOCommunicationException wcex) {
            throw new IOException("Write Failure");
        }
        if (handshakedone) {
            writeQueuedFrames();
        }
    }

    /**
     * Drains the queue in FIFO order. A frame that fails has already been removed from the queue;
     * the ones after it stay queued for the next call.
     */
    private void writeQueuedFrames() throws IOException {
        WriteFrame frame = null;
        while ((frame = (WriteFrame) writeQueue.poll()) != null) {
            try {
                writeWSData(frame);
            } catch (Exception e) {
                throw new IOException("Write Failure : " + e.getMessage());
            }
        }
    }

    /**
     * Each step has its own try, so a failure in one still lets the later ones run.
     */
    @Override
    public void close() {
        synchronized (lock) {
            try {
                if (inflater != null) {
                    inflater.end();
                }
            } catch (Exception e) {
            }
            try {
                if (deflater != null) {
                    deflater.end();
                }
            } catch (Exception e) {
            }
            // Compression is switched off before the close frame is built, so that frame is not
            // passed to the Deflater ended just above.
            isCompressionEnabled = false;
            try {
                // Sends an empty masked close frame; errors are ignored because the channel may
                // already be gone.
                writeWSData(new WriteFrame(OPCODE_CLOSE, ""));
            } catch (Exception e) {
            }
            PingTimeOutListener.TRACKER.remove(pingExpireTime, this);
            try {
                ReadTimeOutListener.TRACKER.remove(readexpiretime, this);
            } catch (Exception e) {
            }
            try {
                if (isSSL) {
                    ssl.close();
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception in ssl close : ", ex);
            }
            SocketChannel ch = null;
            try {
                ch = (SocketChannel) key.channel();
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception in getting key channel : ", ex);
            }
            try {
                key.cancel();
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception in key cancel : ", ex);
            }
            try {
                if (ch.isOpen()) {
                    ch.close();
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception in key channel close for client : ", ex);
            }
            // Set after the channel is closed; the write methods check it and refuse new frames.
            closed = true;
            statReports.put("closetime", System.currentTimeMillis());
        }
    }

    public void setNotifyEmptyFrame(boolean status) {
        this.notifyEmptyFrame = status;
    }

    public void invokePingFrame(boolean sendPingFrame) {
        this.sendPingFrame = sendPingFrame;
    }

    public void setPingMessage(String pingMessage) {
        this.pingMessage = pingMessage;
    }

    /**
     * Sends the ping or a keepalive, then moves pingExpireTime one interval ahead in the tracker.
     * Without sendPingFrame it sends one queued frame if there is one. Otherwise, if a write
     * happened within the last interval (e.g. 10 s ago with a 30 s interval), it only reschedules.
     * Exceptions are logged, not thrown.
     */
    @Override
    public synchronized void doPing() {
        try {
            if (sendPingFrame) {
                writePingData(pingMessage);
                EventDispatcher.process(this, 8);
            } else {
                WriteFrame frame = (WriteFrame) writeQueue.poll();
                if (frame == null) {
                    if (System.currentTimeMillis() - lastwritetime < ping_interval) {
                        lastpingtime = System.currentTimeMillis();
                        long oldTime = pingExpireTime;
                        pingExpireTime = System.currentTimeMillis() + ping_interval;
                        PingTimeOutListener.TRACKER.update(oldTime, pingExpireTime, this);
                        return;
                    }
                    // The keepalive is an ordinary TEXT frame carrying pingMessage, not a control
                    // frame.
                    writeWSData(new WriteFrame(OPCODE_TEXT, pingMessage));
                    EventDispatcher.process(this, 8);
                } else {
                    writeWSData(frame);
                    EventDispatcher.process(this, 8);
                }
            }
            lastpingtime = System.currentTimeMillis();
            long oldTime = pingExpireTime;
            pingExpireTime = System.currentTimeMillis() + ping_interval;
            PingTimeOutListener.TRACKER.update(oldTime, pingExpireTime, this);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in doPing : ", ex);
        }
    }

    /**
     * Sends one PING control frame directly, bypassing the queue. It is allowed only when no ping
     * interval is set, and a null message gives an empty payload.
     */
    public void doCustomPing(String pingMessage) throws Exception {
        if (ping_interval == -1) {
            if (pingMessage == null) {
                writeWSData(new WriteFrame(OPCODE_PING, ""));
            } else {
                writeWSData(new WriteFrame(OPCODE_PING, pingMessage));
            }
            EventDispatcher.process(this, 8);
        } else {
            throw new Exception("Disable setPingInterval to send custom ping.");
        }
    }

    /**
     * Queues a PING frame the same way write does, so it is sent after frames already queued.
     */
    private void writePingData(String msg) throws IOException {
        if (closed) {
            throw new IOException("Connection isn't alive");
        }
        try {
            writeQueue.add(new WriteFrame(OPCODE_PING, msg));
        } catch (NIOCommunicationException wcex) {
            throw new IOException("Write Failure");
        }
        if (handshakedone) {
            writeQueuedFrames();
        }
    }

    private void sendPongFrame() throws IOException {
        sendPongFrame(null);
    }

    /**
     * prepareFrame never compresses pong frames; a null payload becomes an empty one.
     */
    private void sendPongFrame(byte[] msg) throws IOException {
        if (closed) {
            throw new IOException("Connection isn't alive");
        }
        try {
            if (msg != null) {
                writeQueue.add(new WriteFrame(OPCODE_PONG, msg));
            } else {
                writeQueue.add(new WriteFrame(OPCODE_PONG, new byte[0]));
            }
        } catch (NIOCommunicationException wcex) {
            throw new IOException("Write Failure");
        }
        if (handshakedone) {
            writeQueuedFrames();
        }
    }

    /**
     * Writes the complete frame before returning, looping on partial writes. A write of 0 bytes
     * sleeps 1 ms and retries, so the call blocks while the socket buffer is full. Being
     * synchronized on this, frames written by different threads do not interleave.
     */
    public synchronized void writeWSData(WriteFrame frame) throws Exception {
        if (frame == null) {
            return;
        }
        ByteBuffer writeBB = ByteBuffer.wrap(frame.getBytes());
        int count = 0;
        while (writeBB.hasRemaining()) {
            int wcount = 0;
            if (isSSL) {
                wcount = ssl.write(writeBB);
                count += wcount;
            } else {
                wcount = sc.write(writeBB);
                count += wcount;
            }
            if (wcount == 0) {
                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                }
            }
            lastwritetime = System.currentTimeMillis();
        }
        bytesWritten += count;
        statReports.put("byteswritten", bytesWritten);
        // frameswritten reports writeFrameCounter, which counts frames built in prepareFrame.
        statReports.put("frameswritten", writeFrameCounter);
        statReports.put("lastwrittentime", System.currentTimeMillis());
    }

    public long getLastPingTime() {
        return lastpingtime;
    }

    /**
     * True when more than five ping intervals have passed since the last ping, e.g. over 150000 ms
     * with a 30 s interval.
     */
    public boolean isInactive() {
        return System.currentTimeMillis() - lastpingtime > (ping_interval * 5);
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * With humanReadable, returns a copy in which each entry except the five counters is read as
     * epoch milliseconds and shown as a Date. Otherwise it returns the statReports map itself.
     */
    @Override
    public HashMap getReports(boolean humanReadable) {
        HashMap humanReadableStats = new LinkedHashMap();
        if (humanReadable) {
            Iterator it = statReports.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                if (pair.getKey() != "handshaketime" && pair.getKey() != "bytesread" && pair.getKey() != "byteswritten" && pair.getKey() != "frameswritten" && pair.getKey() != "framesread") {
                    humanReadableStats.put(pair.getKey(), new Date(Long.parseLong(pair.getValue().toString())));
                } else {
                    humanReadableStats.put(pair.getKey(), pair.getValue());
                }
            }
            return humanReadableStats;
        }
        return statReports;
    }

    /**
     * Decoded header of an incoming frame. The one-argument constructor is used for close frames,
     * whose payload size stays -1.
     */
    class ReadFrame {

        private int payloadSize = -1;
        private int opcode = -1;
        private boolean finSet = true;
        private boolean isCompressed = false;
        private boolean fin = false;

        public ReadFrame(int opcode) {
            this.opcode = opcode;
        }

        public ReadFrame(int opcode, int payloadSize, boolean finSet, boolean isCompressed, boolean fin) {
            this.payloadSize = payloadSize;
            this.opcode = opcode;
            this.finSet = finSet;
            this.isCompressed = isCompressed;
            this.fin = fin;
        }

        public int getPayloadSize() {
            return payloadSize;
        }

        /**
         * Only final data or continuation frames are delivered; control frames and non-final
         * fragments are not.
         */
        public boolean isValidFrame() {
            return fin && (opcode == OPCODE_TEXT || opcode == OPCODE_BINARY || opcode == OPCODE_CONTINUATION);
        }

        public boolean isCloseFrame() {
            return opcode == OPCODE_CLOSE;
        }

        public boolean isContinuationFrame() {
            return opcode == OPCODE_CONTINUATION;
        }

        public boolean isFrameCompressed() {
            return isCompressed;
        }

        public boolean isLastFrame() {
            return fin;
        }

        public boolean isPongFrame() {
            return opcode == OPCODE_PONG;
        }

        public boolean isPingFrame() {
            return opcode == OPCODE_PING;
        }
    }

    /**
     * Outgoing frame whose wire bytes are built once in the constructor. The two-argument
     * constructors mask the payload, as RFC 6455 requires of clients.
     */
    class WriteFrame {

        private byte opcode;
        private byte[] data;

        public WriteFrame(int opcode, String strData) throws NIOCommunicationException, IOException {
            this(opcode, strData, true);
        }

        public WriteFrame(int opcode, byte[] byteData) throws NIOCommunicationException, IOException {
            this(opcode, byteData, true);
        }

        /**
         * Text is encoded as UTF-8, and any failure other than NIOCommunicationException is
         * wrapped into one.
         */
        public WriteFrame(int opcode, String strData, boolean mask) throws NIOCommunicationException, IOException {
            try {
                this.opcode = (byte) opcode;
                data = prepareFrame(strData.getBytes("UTF-8"), mask);
            } catch (NIOCommunicationException wce) {
                throw wce;
            } catch (Exception e) {
                throw new NIOCommunicationException("Unable to prepare write frame [TEXT] : " + e.getMessage());
            }
        }

        public WriteFrame(int opcode, byte[] byteData, boolean mask) throws NIOCommunicationException, IOException {
            try {
                this.opcode = (byte) opcode;
                data = prepareFrame(byteData, mask);
            } catch (NIOCommunicationException wce) {
                throw wce;
            } catch (Exception e) {
                throw new NIOCommunicationException("Unable to prepare write frame [BINARY] : " + e.getMessage());
            }
        }

        public byte[] getBytes() {
            return data;
        }

        /**
         * Layout is one byte of FIN plus opcode (RSV1 added when deflated), the length in 1, 3 or
         * 9 bytes with the mask bit, the four mask bytes, then the masked payload. The counter is
         * bumped even if building fails.
         */
        private byte[] prepareFrame(byte[] rawData, boolean mask) throws NIOCommunicationException, IOException {
            writeFrameCounter++;
            try {
                ByteArrayOutputStream wf = new ByteArrayOutputStream(rawData.length + 10);

                // Ping and pong frames are never deflated; once compression is enabled it applies
                // to every other opcode.
                if (!isCompressionEnabled || isPingFrame() || isPongFrame()) {
                    wf.write((byte) (0x80 | opcode)); // FIN bit and Opcode , 0x01: 10000001 
                } else {
                    try {
                        wf.write((byte) (0xC0 | opcode)); // FIN bit=1, RSV1=1 and Opcode , 0x01: 11000001 
                        rawData = deflate(rawData);
                    } catch (Exception ex) {
                        logger.log(Level.INFO, " Exception ", ex);
                        throw new IOException("Websocket Compression Error : " + ex.getMessage());
                    }
                }

                // The length is measured after deflating. For example, 300 masked bytes give 0xFE
                // then 0x01 0x2C, and 70000 bytes give 127 (with the mask bit) followed by eight
                // length bytes.
                int length = rawData.length;
                int lf = 0;
                if (length < 126) {
                    lf = length;
                    lf = (mask) ? (0x80 | lf) : lf;
                    wf.write((byte) lf);
                } else if (length <= 65535) {
                    lf = 126;
                    lf = (mask) ? (0x80 | lf) : lf;
                    wf.write((byte) lf);
                    byte[] b = new byte[2];
                    b[0] = (byte) (length >>> 8);
                    b[1] = (byte) (length & 0xFF);
                    wf.write(b);
                } else if (length > 65535) {
                    lf = 127;
                    lf = (mask) ? (0x80 | lf) : lf;
                    wf.write((byte) lf);
                    byte[] b = new byte[8];
                    long blength = length;
                    b[0] = (byte) (blength >>> 56);
                    b[1] = (byte) (blength >>> 48);
                    b[2] = (byte) (blength >>> 40);
                    b[3] = (byte) (blength >>> 32);
                    b[4] = (byte) (blength >>> 24);
                    b[5] = (byte) (blength >>> 16);
                    b[6] = (byte) (blength >>> 8);
                    b[7] = (byte) (blength & 0xFF);
                    wf.write(b);
                }
                if (mask) {
                    // A fresh random 4-byte key per frame; payload byte idx is XORed with key[idx
                    // % 4].
                    byte[] maskValue = getRandomBytes(4);
                    wf.write(maskValue);
                    rawData = rawData.clone(); // the caller's array stays as it was
                    for (int idx = 0; idx < rawData.length; idx++) {
                        int maskIdx = idx % 4;
                        rawData[idx] ^= maskValue[maskIdx];
                    }
                }
                wf.write(rawData);
                return wf.toByteArray();
            } catch (Exception e) {
                throw new NIOCommunicationException("Unable to prepare write frame : " + e.getMessage());
            }
        }

        public boolean isCloseFrame() {
            return opcode == OPCODE_CLOSE;
        }

        public boolean isPingFrame() {
            return opcode == OPCODE_PING;
        }

        public boolean isPongFrame() {
            return opcode == OPCODE_PONG;
        }
    }

    /**
     * Draws from the shared SecureRandom for the handshake key and the frame masks.
     */
    private byte[] getRandomBytes(int len) {
        byte[] rb = new byte[len];
        random.nextBytes(rb);
        return rb;
    }

    /**
     * Appends the four bytes that deflate strips from the end of each sync-flushed message, then
     * inflates in 1024-byte chunks until the inflater produces nothing more. The shared Inflater
     * keeps its window between messages.
     */
    private byte[] inflate(byte[] data) throws IOException, DataFormatException {
        ByteBuffer bb = ByteBuffer.allocate(data.length + 4);
        bb.put(data);
        bb.put(new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0xff, (byte) 0xff});
        data = bb.array();
        inflater.setInput(data);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
        byte[] buffer = new byte[1024];
        while (true) {
            int count = inflater.inflate(buffer, 0, buffer.length);
            if (count <= 0) {
                break;
            }
            outputStream.write(buffer, 0, count);
        }
        outputStream.close();

        return outputStream.toByteArray();
    }

    /**
     * Compresses with SYNC_FLUSH in 1024-byte chunks until no more output comes, then drops the
     * last four bytes. A sync flush always ends with these bytes, and inflate adds them back; e.g.
     * 120 bytes of output become 116 sent.
     */
    private byte[] deflate(byte[] data) throws IOException {
        deflater.setInput(data);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
        byte[] buffer = new byte[1024];
        while (true) {
            int count = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
            if (count <= 0) {
                break;
            }
            outputStream.write(buffer, 0, count);
        }
        outputStream.close();

        byte[] output = outputStream.toByteArray();

        ByteBuffer bb = ByteBuffer.allocate(output.length - 4);
        bb.put(output, 0, output.length - 4);
        output = bb.array();

        return output;
    }
}
