/*
 * Exercises PortForwarder against a loopback ServerSocket acting as its target. Each test starts a
 * forwarder on a fresh free port and connects a client through it. It then accepts the forwarder's
 * upstream connection on the target and checks relaying, the PROXY header, idle closing, the
 * connection cap and stop(). BeforeEach creates the target and picks the port, and AfterEach stops
 * the forwarder before closing the target. Every socket read and accept has a 5 s timeout, so a
 * failure throws instead of hanging.
 */
package com.priredex.proxyrelay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PortForwarderTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private ServerSocket target;
    private PortForwarder forwarder;
    private int listenPort;

    /**
     * Port 0 lets the system choose a free port. The probe is closed before the number is
     * returned, so the port is unbound again for the forwarder to take.
     */
    static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    @BeforeEach
    void startTarget() throws IOException {
        target = new ServerSocket(0, 50, LOOPBACK);
        // Makes acceptUpstream throw SocketTimeoutException after 5 s if the forwarder never
        // connects.
        target.setSoTimeout(5000);
        listenPort = freePort();
    }

    @AfterEach
    void stopAll() throws IOException {
        if (forwarder != null) {
            forwarder.stop();
        }
        target.close();
    }

    /**
     * The tests pass 0 for the timeout and the cap where neither is under test. With those values,
     * connections still relay and stay open.
     */
    private void startForwarder(boolean proxyProtocol, int idleTimeoutSeconds, int maxConnections) {
        forwarder = new PortForwarder(listenPort, LOOPBACK.getHostAddress(), target.getLocalPort(),
                proxyProtocol, idleTimeoutSeconds, maxConnections);
        forwarder.start();
    }

    /** Connects to the forwarder, retrying until its listener is bound. */
    private Socket connectClient() throws Exception {
        // start() may return before its acceptor thread has bound the port. So refused connects
        // are retried every 20 ms until 5 s have passed, then the last ConnectException is
        // rethrown.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                Socket client = new Socket(LOOPBACK, listenPort);
                client.setSoTimeout(5000);
                return client;
            } catch (ConnectException notYetListening) {
                if (System.currentTimeMillis() > deadline) {
                    throw notYetListening;
                }
                Thread.sleep(20);
            }
        }
    }

    /** Accepts the forwarder's connection to the target. */
    private Socket acceptUpstream() throws IOException {
        Socket upstream = target.accept();
        upstream.setSoTimeout(5000);
        return upstream;
    }

    private static void send(Socket socket, String text) throws IOException {
        // US-ASCII gives one byte per character, so string lengths equal the byte counts that
        // receive asks for.
        socket.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static String receive(Socket socket, int length) throws IOException {
        // readNBytes blocks until length bytes arrive or the stream ends, so a shorter string
        // means the connection closed early.
        return new String(socket.getInputStream().readNBytes(length), StandardCharsets.US_ASCII);
    }

    @Test
    void relaysBytesBothWays() throws Exception {
        startForwarder(false, 0, 0);
        try (Socket client = connectClient(); Socket upstream = acceptUpstream()) {
            send(client, "hello");
            assertEquals("hello", receive(upstream, 5));
            send(upstream, "welcome");
            assertEquals("welcome", receive(client, 7));
        }
    }

    @Test
    void proxyHeaderPrecedesClientBytesOnlyWhenEnabled() throws Exception {
        for (boolean proxyProtocol : new boolean[] {true, false}) {
            // Each pass needs a new port, because the previous forwarder's listener may not yet be
            // released after stop().
            listenPort = freePort();
            startForwarder(proxyProtocol, 0, 0);
            try (Socket client = connectClient(); Socket upstream = acceptUpstream()) {
                send(client, "ping");
                String header = proxyProtocol
                        ? "PROXY TCP4 127.0.0.1 127.0.0.1 " + client.getLocalPort() + " " + listenPort + "\r\n" : "";
                // Reading exactly header plus 4 bytes checks that the header comes first, with
                // nothing between it and the client's data.
                assertEquals(header + "ping", receive(upstream, header.length() + 4));
            }
            // AfterEach stops only the last forwarder, so the first pass's forwarder is stopped
            // here.
            forwarder.stop();
        }
    }

    @Test
    void idleConnectionIsClosed() throws Exception {
        startForwarder(false, 1, 0);
        try (Socket client = connectClient(); Socket upstream = acceptUpstream()) {
            send(client, "x");
            assertEquals("x", receive(upstream, 1));
            // Nothing more is sent: within the client's 5 s read timeout the relay closes it.
            assertEquals(-1, client.getInputStream().read());
            // The relay closes the upstream side as well as the client side.
            assertEquals(-1, upstream.getInputStream().read());
        }
    }

    @Test
    void connectionCapRejectsExtraClientsUntilOneLeaves() throws Exception {
        // Sets a cap of one connection and no idle timeout.
        startForwarder(false, 0, 1);
        try (Socket first = connectClient(); Socket firstUpstream = acceptUpstream()) {
            send(first, "a");
            assertEquals("a", receive(firstUpstream, 1));
            try (Socket second = connectClient()) {
                // TCP still completes the second connect, so connectClient succeeds. The relay
                // then closes it at once, which shows as end of stream.
                assertEquals(-1, second.getInputStream().read());
            }
            // The first connection keeps relaying after the extra client is turned away.
            send(first, "b");
            assertEquals("b", receive(firstUpstream, 1));
            first.close();
            // Closing the client makes the relay close its upstream side, which frees the slot.
            assertEquals(-1, firstUpstream.getInputStream().read());
        }
        // The slot comes back just after the relay closes, so a client at that moment may still
        // be refused: retry until one stays open.
        long deadline = System.currentTimeMillis() + 5000;
        Socket next = connectClient();
        while (closedByRelay(next)) {
            next.close();
            assertTrue(System.currentTimeMillis() < deadline, "no client got through after the first left");
            next = connectClient();
        }
        try (Socket last = next; Socket lastUpstream = acceptUpstream()) {
            send(last, "c");
            assertEquals("c", receive(lastUpstream, 1));
        }
    }

    /**
     * Waits 200 ms for a read. End of stream means the relay closed the client. A timeout means it
     * kept the client, and so does any byte received.
     */
    private static boolean closedByRelay(Socket client) throws IOException {
        client.setSoTimeout(200);
        try {
            return client.getInputStream().read() == -1;
        } catch (SocketTimeoutException stillOpen) {
            return false;
        }
    }

    @Test
    void stopRefusesNewConnections() throws Exception {
        startForwarder(false, 0, 0);
        // A successful connect first proves the listener was bound, so a refusal afterwards comes
        // from stop().
        connectClient().close();
        forwarder.stop();
        // The listener is gone once the acceptor thread leaves accept(), a moment after stop().
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            // Connections still accepted are closed and retried every 20 ms. The first refusal
            // ends the test.
            try (Socket late = new Socket(LOOPBACK, listenPort)) {
                assertTrue(System.currentTimeMillis() < deadline, "still accepting after stop()");
                Thread.sleep(20);
            } catch (ConnectException refused) {
                return;
            }
        }
    }
}
