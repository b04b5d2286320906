/*
 * Serves one sub-app on a loopback port. acceptSocket opens a server socket and starts a daemon
 * thread that accepts peers one after another. Each peer is read until it ends, as text lines or
 * as length-headed frames, and every message goes to the listener's receive. The listener hears
 * connected and disconnect around each peer. Writes go to the current peer and are dropped when
 * there is none. closeServerSocket sets closed and closes the peer and the server, which ends the
 * accept loop.
 */
package com.galrevan.link.socket;

import com.galrevan.link.utils.CommonByteUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One sub-app's local server socket. The link core's proxy (the car's side) connects to it, one
 * peer at a time. Text messages travel one UTF-8 line each; binary ones carry a 4-byte big-endian
 * length head before the payload.
 */
public class SubAppSocket {
    private final String subapp;
    private final int port;
    private final SubAppListener listener;
    private final boolean binary;
    /**
     * Volatile because the accept thread writes these while callers on other threads read them to
     * send or close.
     */
    private volatile ServerSocket serverSocket;
    private volatile Socket socket;
    private volatile boolean closed;

    public SubAppSocket(String subapp, int port, SubAppListener listener, boolean binary) {
        this.subapp = subapp;
        this.port = port;
        this.listener = listener;
        this.binary = binary;
    }

    /** Opens the server socket on the loopback address and accepts peers on a thread of its own. */
    public void acceptSocket() {
        try {
            // Backlog of 1 on the loopback address, so only local connections are taken. If
            // binding fails, the listener hears disconnect with the error and no thread starts.
            serverSocket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            if (listener != null) listener.disconnect(e.toString());
            return;
        }
        Thread thread = new Thread(this::acceptLoop, subapp + "-accept-thread");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Peers are served strictly in turn: while one is being read, no accept runs, so a second
     * client waits in the backlog. The loop ends when accept throws, which closing the server
     * socket causes.
     */
    private void acceptLoop() {
        while (!closed) {
            Socket peer;
            try {
                peer = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            // The peer is published before connected() is called, so the listener can send right
            // away.
            socket = peer;
            if (listener != null) listener.connected();
            String reason;
            try {
                reason = binary ? readBinary(peer.getInputStream()) : readText(peer.getInputStream());
            } catch (IOException e) {
                reason = e.toString();
            }
            // However the peer ends, it is closed and cleared before disconnect(reason), so writes
            // made during disconnect are dropped.
            closeQuietly(peer);
            socket = null;
            if (listener != null) listener.disconnect(reason);
        }
    }

    /**
     * Each line, without its terminator, goes to receive. A clean close returns "end of stream"; a
     * read error propagates and its text becomes the reason.
     */
    private String readText(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (listener != null) listener.receive(line);
        }
        return "end of stream";
    }

    /**
     * Each frame is a 4-byte big-endian length followed by that many bytes, so head 00 00 00 05
     * delivers the next 5 bytes as one array. The first byte is read alone so that a clean end
     * between frames returns "end of stream". A stream cut inside a frame makes readFully throw
     * EOFException, which becomes the reason.
     */
    private String readBinary(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] head = new byte[4];
        while (true) {
            int first = data.read();
            if (first < 0) return "end of stream";
            head[0] = (byte) first;
            data.readFully(head, 1, 3);
            byte[] payload = new byte[CommonByteUtil.readInt(head, 0)];
            data.readFully(payload);
            if (listener != null) listener.receive(payload);
        }
    }

    public void sendMessage(String message) {
        write((message + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Writes the bytes as given: the caller has already put the length head in front. */
    public void sendBytes(byte[] bytes) {
        write(bytes);
    }

    /**
     * The peer is read once, so a concurrent clear cannot change it mid-write. A failed write
     * closes the peer, which makes the accept thread's blocked read fail and report disconnect.
     */
    private void write(byte[] bytes) {
        Socket peer = socket;
        if (peer == null) return;
        try {
            OutputStream out = peer.getOutputStream();
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            closeQuietly(peer);
        }
    }

    /**
     * closed is set first so the loop does not accept again. Closing the peer ends its read, and
     * closing the server ends accept.
     */
    public void closeServerSocket() {
        closed = true;
        Socket peer = socket;
        if (peer != null) closeQuietly(peer);
        ServerSocket server = serverSocket;
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void closeQuietly(Socket peer) {
        try {
            peer.close();
        } catch (IOException ignored) {
        }
    }
}
