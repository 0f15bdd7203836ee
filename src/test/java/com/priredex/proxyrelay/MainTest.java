/*
 * Runs Main.main end to end against a relay.properties written through ConfigTest.load. It checks
 * that a listener comes up on the single port and on each port of a two-port range. It also checks
 * that main throws IllegalStateException when the target is blank or no port survives parsing.
 */
package com.priredex.proxyrelay;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MainTest {
    @AfterEach
    void removeProperties() throws IOException {
        Files.deleteIfExists(Path.of("relay.properties"));
    }

    @Test
    void startListensOnEveryConfiguredPort() throws Exception {
        int single = PortForwarderTest.freePort();
        // The range needs two adjacent free ports, which a single probe cannot provide.
        int rangeStart = freePortPair();
        // Listening is observed through the forwarders' log and a failing bind, never by
        // connecting: the relay would forward such a connection to itself.
        List<String> messages = new CopyOnWriteArrayList<>();
        // The handler runs wherever PortForwarder logs, possibly on its own threads. Meanwhile the
        // test thread streams the list, so a CopyOnWriteArrayList lets adds and iteration overlap.
        Logger.getLogger(PortForwarder.class.getName()).addHandler(new Handler() {
            @Override public void publish(LogRecord record) { messages.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        ConfigTest.load("target.ip=127.0.0.1", "ports=" + single + "," + rangeStart + "-" + (rangeStart + 1));

        // main has to return once the forwarders are started, since the polling below runs only
        // after it.
        Main.main(new String[0]);

        for (int port : List.of(single, rangeStart, rangeStart + 1)) {
            long deadline = System.currentTimeMillis() + 5000;
            // The trailing space in the prefix keeps port 777 from matching a message about port
            // 7777.
            while (messages.stream().noneMatch(m -> m.startsWith("Listening on :" + port + " "))) {
                assertTrue(System.currentTimeMillis() < deadline, "no listener on " + port);
                Thread.sleep(20);
            }
            // A BindException on a fresh ServerSocket shows the port is still held after the log
            // line.
            assertThrows(BindException.class, () -> new ServerSocket(port).close());
        }
    }

    @Test
    void refusesToStartWithoutTargetOrPorts() throws IOException {
        // Blank after trimming counts as no target.
        ConfigTest.load("target.ip=  ", "ports=2106");
        assertThrows(IllegalStateException.class, () -> Main.main(new String[0]));
        // Every entry here is invalid, leaving an empty port list.
        ConfigTest.load("target.ip=127.0.0.1", "ports=0,abc,9-5");
        assertThrows(IllegalStateException.class, () -> Main.main(new String[0]));
    }

    /**
     * Binds an ephemeral port and then the next number. If that next port is taken, the
     * BindException leads to another pair. Both sockets close before the number is returned, so
     * the relay can bind them.
     */
    private static int freePortPair() throws IOException {
        while (true) {
            try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(first.getLocalPort() + 1)) {
                return first.getLocalPort();
            } catch (BindException taken) {
                // try another pair
            }
        }
    }
}
