/*
 * Keeps one selector and its daemon thread per port, each created on the first request for that
 * port. connect opens and connects the socket in blocking mode on the caller's thread, then queues
 * the request and wakes the selector. The selector thread registers queued requests for reading,
 * sends their request, and calls readData on each ready key. A failure in any of these steps
 * closes the request and reports code -3 once.
 */
package com.adventnet.wms.nioclient.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One selector and its daemon thread per port: connects requests and reads them when data comes.
 */
public class SelectorPoolFactory implements Runnable {

    private static Logger logger = Logger.getLogger(SelectorPoolFactory.class.getName());
    /**
     * Guarded by the synchronized getInstance.
     */
    private static HashMap pools = new HashMap();
    private Selector selector;
    private ConcurrentLinkedQueue pending = new ConcurrentLinkedQueue();

    private SelectorPoolFactory(int port) throws IOException {
        selector = Selector.open();
        Thread thread = new Thread(this, "SelectorPool-" + port);
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized SelectorPoolFactory getInstance(int port) throws IOException {
        SelectorPoolFactory pool = (SelectorPoolFactory) pools.get(port);
        if (pool == null) {
            pool = new SelectorPoolFactory(port);
            pools.put(port, pool);
        }
        return pool;
    }

    public void connect(String host, int port, HttpRequest request, long timeout, int sendbuffersize) throws IOException {
        SocketChannel sc = SocketChannel.open();
        try {
            if (sendbuffersize > 0) {
                sc.socket().setSendBufferSize(sendbuffersize);
            }
            // The timeout is in milliseconds and the connect blocks the caller; the channel turns
            // non-blocking only once connected.
            sc.socket().connect(new InetSocketAddress(host, port), (int) timeout);
            sc.configureBlocking(false);
        } catch (IOException ex) {
            sc.close();
            throw ex;
        }
        request.sc = sc;
        // The same timeout sets the read deadline, so an answer must come within that time or the
        // tracker closes the request with -2.
        request.readexpiretime = System.currentTimeMillis() + timeout;
        ReadTimeOutListener.TRACKER.touch(request.readexpiretime, request);
        pending.add(request);
        // Wakes a blocked select so the new request is registered on the selector thread promptly.
        selector.wakeup();
    }

    public void run() {
        while (true) {
            try {
                selector.select();
                HttpRequest request;
                while ((request = (HttpRequest) pending.poll()) != null) {
                    try {
                        request.key = request.sc.register(selector, SelectionKey.OP_READ, request);
                        request.sendRequest();
                    } catch (Exception ex) {
                        fail(request, ex);
                    }
                }
                Iterator it = selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = (SelectionKey) it.next();
                    // Removed so the key is handled once per selection.
                    it.remove();
                    request = (HttpRequest) key.attachment();
                    try {
                        request.readData(key);
                    } catch (Exception ex) {
                        fail(request, ex);
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception in selector thread : ", ex);
            }
        }
    }

    private void fail(HttpRequest request, Exception ex) {
        // The closed check keeps a request from being closed and reported twice.
        if (!request.isClosed()) {
            logger.log(Level.INFO, "Connection lost : ", ex);
            request.close();
            EventDispatcher.process(request, -3);
        }
    }
}
