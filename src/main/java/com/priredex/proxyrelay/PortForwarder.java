/*
 * Relays TCP connections accepted on one local port to a fixed target address and port. A
 * dedicated accept thread binds the listener and hands each client to its own worker thread. The
 * worker takes a semaphore slot, connects to the target, optionally sends a PROXY protocol version
 * 1 line describing the client, then starts two pump threads that copy bytes in each direction.
 * When either direction ends, its pump closes both sockets, which stops the other pump and lets
 * the worker release its slot. stop() only closes the listener and leaves running relays alone.
 */
package com.priredex.proxyrelay;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * TCP forwarder for one configured listen port.
 */
final class PortForwarder {
    private static final Logger LOG = Logger.getLogger(PortForwarder.class.getName());

    private static final int BUFFER_SIZE = 8192;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final int listenPort;
    private final String targetIp;
    private final int targetPort;
    private final boolean proxyProtocolEnabled;
    private final int idleTimeoutMillis;
    private final int maxConnectionsPerPort;

    /**
     * Permits equal the configured cap, or Integer.MAX_VALUE when the cap is 0; acquired in
     * handleClient and released in its finally block.
     */
    private final Semaphore connectionSlots;
    /**
     * Volatile because the accept thread sets it and stop() reads it from the shutdown thread.
     */
    private volatile ServerSocket serverSocket;

    PortForwarder(int listenPort, String targetIp, int targetPort, boolean proxyProtocolEnabled,
                  int idleTimeoutSeconds, int maxConnectionsPerPort) {
        this.listenPort = listenPort;
        this.targetIp = targetIp;
        this.targetPort = targetPort;
        this.proxyProtocolEnabled = proxyProtocolEnabled;
        // 0 disables the read timeout.
        this.idleTimeoutMillis = idleTimeoutSeconds * 1000;
        this.maxConnectionsPerPort = maxConnectionsPerPort;
        // 0 disables the cap.
        this.connectionSlots = new Semaphore(maxConnectionsPerPort > 0 ? maxConnectionsPerPort : Integer.MAX_VALUE);
    }

    void start() {
        new Thread(this::acceptLoop, "accept-" + listenPort).start();
    }

    void stop() {
        closeQuietly(serverSocket);
    }

    private void acceptLoop() {
        ServerSocket listener = null;
        try {
            listener = new ServerSocket();
            // Stored before bind so that stop() can close the socket even while bind or accept is
            // in progress.
            this.serverSocket = listener;
            // SO_REUSEADDR lets the port be bound again while earlier connections on it are still
            // in TIME_WAIT.
            listener.setReuseAddress(true);
            // Binds the wildcard address, so this port accepts on every local interface.
            listener.bind(new InetSocketAddress(listenPort));
            LOG.info("Listening on :" + listenPort + " -> " + targetIp + ":" + targetPort);

            while (!listener.isClosed()) {
                try {
                    Socket client = listener.accept();
                    handleClientAsync(client);
                } catch (IOException acceptException) {
                    // Closing the listener from stop() makes accept throw; that case exits
                    // quietly, while other accept errors are logged and the loop goes on.
                    if (listener.isClosed()) {
                        break;
                    }
                    LOG.log(Level.WARNING, "Accept failed on port " + listenPort + ", continuing",
                            acceptException);
                }
            }
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Forwarder for port " + listenPort + " died", e);
        } finally {
            closeQuietly(listener);
        }
    }

    private void handleClientAsync(Socket client) {
        Thread worker = new Thread(() -> handleClient(client), "relay-" + listenPort + "-" + client.getPort());
        worker.setDaemon(true);
        worker.start();
    }

    private void handleClient(Socket client) {
        String clientDescription = client.getInetAddress().getHostAddress() + ":" + client.getPort();
        // tryAcquire does not wait, so at the limit a new client is closed at once instead of
        // queued.
        if (!connectionSlots.tryAcquire()) {
            LOG.warning("Rejecting " + clientDescription + " on port " + listenPort
                    + ": connection limit (" + maxConnectionsPerPort + ") reached");
            closeQuietly(client);
            return;
        }
        // Listing client among the try resources closes it on every exit, including a failed
        // connect.
        try (Socket closingClient = client;
             Socket target = new Socket()) {
            client.setTcpNoDelay(true);
            if (idleTimeoutMillis > 0) {
                // SO_TIMEOUT makes a blocked read throw SocketTimeoutException after this much
                // silence, which the pump reports as an idle close.
                client.setSoTimeout(idleTimeoutMillis);
            }
            // Connect gives up after 5 seconds; the IOException is logged below and the client is
            // closed.
            target.connect(new InetSocketAddress(targetIp, targetPort), CONNECT_TIMEOUT_MS);
            target.setTcpNoDelay(true);
            if (idleTimeoutMillis > 0) {
                target.setSoTimeout(idleTimeoutMillis);
            }

            if (proxyProtocolEnabled) {
                // The receiving listener must expect the PROXY protocol header.
                target.getOutputStream().write(buildProxyProtocolHeader(client));
            }

            LOG.info("Relaying " + clientDescription + " <-> " + targetIp + ":" + targetPort
                    + " (port " + listenPort + ")");

            // The worker blocks on both joins, so its slot is released only after both directions
            // have finished.
            Thread upstreamThread = pump(client, target, "up");
            Thread downstreamThread = pump(target, client, "down");

            upstreamThread.join();
            downstreamThread.join();
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Relay failed for " + clientDescription + " on port " + listenPort
                    + ": " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Reached only after a successful tryAcquire, since the rejection path returns before
            // this try.
            connectionSlots.release();
        }
    }

    private static byte[] buildProxyProtocolHeader(Socket client) {
        String sourceAddress = normalizeAddress(client.getInetAddress());
        String destinationAddress = normalizeAddress(client.getLocalAddress());
        String tcpFamily = (sourceAddress.indexOf(':') < 0 && destinationAddress.indexOf(':') < 0)
                ? "TCP4" : "TCP6";
        String header = "PROXY " + tcpFamily + " " + sourceAddress + " " + destinationAddress
                + " " + client.getPort() + " " + client.getLocalPort() + "\r\n";
        return header.getBytes(StandardCharsets.US_ASCII);
    }

    private static String normalizeAddress(InetAddress address) {
        if (address instanceof Inet6Address) {
            byte[] bytes = address.getAddress();
            boolean isMapped = (bytes[10] & 0xff) == 0xff && (bytes[11] & 0xff) == 0xff;
            for (int i = 0; isMapped && i < 10; i++) {
                if (bytes[i] != 0) {
                    isMapped = false;
                }
            }
            if (isMapped) {
                return (bytes[12] & 0xff) + "." + (bytes[13] & 0xff) + "."
                        + (bytes[14] & 0xff) + "." + (bytes[15] & 0xff);
            }
        }
        return address.getHostAddress();
    }

    private Thread pump(Socket from, Socket to, String direction) {
        Thread pumpThread = new Thread(() -> {
            byte[] buffer = new byte[BUFFER_SIZE];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                while (true) {
                    // Returns as soon as any bytes arrive, up to 8192, so small packets are
                    // forwarded without waiting for the buffer to fill.
                    int bytesRead = in.read(buffer);
                    if (bytesRead == -1) {
                        break;
                    }
                    out.write(buffer, 0, bytesRead);
                    // Flush after each read
                    out.flush();
                }
            } catch (SocketTimeoutException e) {
                LOG.info("Idle timeout (" + (idleTimeoutMillis / 1000) + "s) closed " + direction
                        + " relay on port " + listenPort
                        + " -- raise idle_timeout.seconds if this is cutting off real players");
            } catch (IOException ignored) {
                // Expected when the other side of the pump closes its socket
            } finally {
                // Closing both sockets unblocks the opposite pump's read, so one side ending tears
                // down the whole relay.
                closeQuietly(from);
                closeQuietly(to);
            }
        }, "relay-" + listenPort + "-" + direction);
        // As a daemon thread, a pump does not keep the JVM alive during shutdown.
        pumpThread.setDaemon(true);
        pumpThread.start();
        return pumpThread;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Best-effort cleanup
        }
    }
}
