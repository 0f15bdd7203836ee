/*
 * Loads the configuration, refuses to start without a target address or at least one port, and
 * starts one forwarder per port. Each forwarder relays to the same port number on the target. A
 * shutdown hook closes every listener when the JVM exits.
 */
package com.priredex.proxyrelay;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Entry point
 */
public final class Main {
    private static final Logger LOG = Logger.getLogger(Main.class.getName());

    public static void main(String[] args) {
        Config config = Config.load();
        if (config.targetIp.isBlank()) {
            throw new IllegalStateException(
                    "target.ip is not set in relay.properties -- this relay has nothing to forward to.");
        }
        if (config.ports.isEmpty()) {
            throw new IllegalStateException(
                    "ports is not set in relay.properties -- nothing to listen on.");
        }

        LOG.info("Starting relay: forwarding " + config.ports.size() + " port(s) to " + config.targetIp
                + " (PROXY protocol " + (config.proxyProtocolEnabled ? "ON" : "off")
                + ", idle timeout " + config.idleTimeoutSeconds + "s"
                + ", max " + config.maxConnectionsPerPort + " conn/port)");

        List<PortForwarder> forwarders = new ArrayList<>();
        // Listen and target port are the same number, so local port 7777 is relayed to
        // targetIp:7777.
        for (int port : config.ports) {
            PortForwarder forwarder = new PortForwarder(port, config.targetIp, port,
                    config.proxyProtocolEnabled, config.idleTimeoutSeconds, config.maxConnectionsPerPort);
            forwarders.add(forwarder);
            // start() returns at once; main then ends, and the non-daemon accept threads keep the
            // JVM running.
            forwarder.start();
        }
        // Closing each listener ends its accept loop; connections already being relayed run on
        // daemon threads and end with the JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            System.err.println("Shutting down, closing " + forwarders.size() + " listener(s)...");
            for (PortForwarder forwarder : forwarders) {
                forwarder.stop();
            }
        }, "shutdown"));
    }
}
