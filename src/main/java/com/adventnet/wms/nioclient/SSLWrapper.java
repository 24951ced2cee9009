/*
 * Wraps a non-blocking socket channel in client-side TLS. The constructor sizes the encrypted and
 * plain buffers from the engine's session. doHandshake drives the handshake to its end. After
 * that, read unwraps incoming records into the data buffer that callers take with getDataBuffer,
 * and write and close wrap outgoing bytes. Between calls netIn stays in write mode, so a record
 * cut short by a read is kept for the next call. Every wrap goes through one private helper that
 * writes the whole record out, sleeping briefly whenever the channel takes nothing.
 */
package com.adventnet.wms.nioclient;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

/**
 * TLS over a non-blocking channel, with a client-mode SSLEngine of the default SSLContext.
 */
public class SSLWrapper {

    private SocketChannel sc;
    private SSLEngine engine;
    private ByteBuffer netIn;  // encrypted bytes read, not unwrapped yet
    private ByteBuffer netOut;
    private ByteBuffer dataBuffer; // plain bytes, as a channel read leaves them
    private boolean handshakeDone = false;

    public SSLWrapper(SocketChannel sc, String host) throws IOException {
        this.sc = sc;
        try {
            // The peer port is only a hint for session reuse; any failure from the default context
            // becomes an IOException carrying just the message.
            engine = SSLContext.getDefault().createSSLEngine(host, sc.socket().getPort());
        } catch (Exception ex) {
            throw new IOException("Unable to create the SSL engine : " + ex.getMessage());
        }
        engine.setUseClientMode(true);
        // Packet-size buffers hold one whole TLS record; the application-size buffer holds the
        // plaintext of one record.
        netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        dataBuffer = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
    }

    /**
     * Completes the handshake on the first call; false when the peer closed the connection.
     */
    public boolean doHandshake(SelectionKey key) throws IOException {
        if (handshakeDone) {
            return true;
        }
        // Each pass acts on the latest status until the engine reports FINISHED or
        // NOT_HANDSHAKING.
        engine.beginHandshake();
        HandshakeStatus hs = engine.getHandshakeStatus();
        while (hs != HandshakeStatus.FINISHED && hs != HandshakeStatus.NOT_HANDSHAKING) {
            if (hs == HandshakeStatus.NEED_WRAP) {
                // An empty source makes the engine produce handshake bytes only, and the helper
                // has written them out before the next status is checked.
                hs = wrap(ByteBuffer.allocate(0)).getHandshakeStatus();
            } else if (hs == HandshakeStatus.NEED_TASK) {
                runTasks();
                hs = engine.getHandshakeStatus();
            } else {
                // Flip to read, unwrap, then compact back to write mode so bytes of an unfinished
                // record stay in netIn for the next channel read.
                netIn.flip();
                SSLEngineResult result = engine.unwrap(netIn, dataBuffer);
                netIn.compact();
                hs = result.getHandshakeStatus();
                // Underflow means netIn lacks a whole record. A read of -1 ends the handshake with
                // false, and a read of 0 sleeps 1 ms before the loop tries to unwrap again.
                if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    int count = sc.read(netIn);
                    if (count < 0) {
                        return false;
                    }
                    if (count == 0) {
                        pause();
                    }
                }
            }
        }
        // Later calls return true at once, so beginHandshake never runs twice.
        handshakeDone = true;
        return true;
    }

    /**
     * Reads what the channel holds and unwraps every whole record into the data buffer.
     * Returns the plain bytes added, -1 at the end of the stream.
     */
    public int read() throws IOException {
        // The data buffer may still hold bytes the caller has not taken, so only the growth past
        // this position is counted.
        int before = dataBuffer.position();
        boolean eof = false;
        int count;
        do {
            count = sc.read(netIn);
            eof = count < 0;
            netIn.flip();
            while (netIn.hasRemaining()) {
                SSLEngineResult result = engine.unwrap(netIn, dataBuffer);
                // On overflow the buffer grows by one application buffer size, keeping its bytes,
                // and the inner loop retries the same record. For example, a capacity of 16709
                // becomes 33418.
                if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                    ByteBuffer bigger = ByteBuffer.allocate(dataBuffer.capacity() + engine.getSession().getApplicationBufferSize());
                    dataBuffer.flip();
                    dataBuffer = bigger.put(dataBuffer);
                } else if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                    eof = true;
                    break;
                } else if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    // A partial record is left in netIn; the compact below keeps it for the next
                    // read.
                    break;
                }
                if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
                    runTasks();
                }
            }
            netIn.compact();
        } while (count > 0 && !eof);
        int added = dataBuffer.position() - before;
        // Plain bytes unwrapped before the close are returned first, and -1 comes only on a call
        // that adds nothing.
        return (added == 0 && eof) ? -1 : added;
    }

    public ByteBuffer getDataBuffer() {
        return dataBuffer;
    }

    /**
     * Wraps and writes all of the buffer; returns the plain bytes taken.
     */
    public int write(ByteBuffer bb) throws IOException {
        int count = 0;
        while (bb.hasRemaining()) {
            // A wrap may consume part of the buffer, so wrapping repeats until the buffer is
            // empty.
            count += wrap(bb).bytesConsumed();
        }
        return count;
    }

    public void close() throws IOException {
        engine.closeOutbound();
        // After closeOutbound, wrapping empty input produces the close message until the engine
        // reports outbound done.
        while (!engine.isOutboundDone()) {
            wrap(ByteBuffer.allocate(0));
        }
    }

    private SSLEngineResult wrap(ByteBuffer src) throws IOException {
        // Clearing is possible because the previous record was fully written before its wrap
        // returned.
        netOut.clear();
        SSLEngineResult result = engine.wrap(src, netOut);
        netOut.flip();
        while (netOut.hasRemaining()) {
            if (sc.write(netOut) == 0) {
                pause();
            }
        }
        return result;
    }

    private void runTasks() {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null) {
            task.run();
        }
    }

    private void pause() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
        }
    }
}
