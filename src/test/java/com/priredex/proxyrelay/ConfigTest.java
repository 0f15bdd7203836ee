/*
 * Checks how Config.load turns a relay.properties file in the working directory into its fields.
 * It covers the defaults, port singles and ranges, the boolean flag, and the fallback or clamping
 * of the timeout and the connection cap. Each test writes the file through load. The AfterEach
 * deletes it, so a test calling Config.load() directly sees no file.
 */
package com.priredex.proxyrelay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigTest {
    private static final Path RELAY_PROPERTIES = Path.of("relay.properties");

    /**
     * Files.write replaces any earlier content, one given string per line, so each call parses
     * only its own lines. MainTest also uses this helper.
     */
    static Config load(String... lines) throws IOException {
        Files.write(RELAY_PROPERTIES, List.of(lines));
        return Config.load();
    }

    @AfterEach
    void removeProperties() throws IOException {
        Files.deleteIfExists(RELAY_PROPERTIES);
    }

    @Test
    void missingFileOrKeysGiveDefaults() throws IOException {
        // The default port list is 2106 followed by 7777 through 7790 inclusive: 1 + 14 = 15
        // entries, the count checked at the end.
        List<Integer> defaultPorts = IntStream.concat(IntStream.of(2106), IntStream.rangeClosed(7777, 7790))
                .boxed().collect(Collectors.toList());
        Config fromNoFile = Config.load();
        // A file holding only a comment line covers absent keys, as distinct from an absent file.
        Config fromEmptyFile = load("# nothing set");
        for (Config config : List.of(fromNoFile, fromEmptyFile)) {
            assertEquals("", config.targetIp);
            assertEquals(defaultPorts, config.ports);
            assertFalse(config.proxyProtocolEnabled);
            assertEquals(900, config.idleTimeoutSeconds);
            assertEquals(2000, config.maxConnectionsPerPort);
        }
        assertEquals(15, fromNoFile.ports.size());
    }

    @Test
    void portsTakeSinglesAndInclusiveRangesAndSkipBadEntries() throws IOException {
        // Entries are trimmed and kept in their order. "abc", 0, 70000, the reversed "9-5", "-5",
        // the empty entry and "7-x" are dropped. "65534-65537" is cut to 65534 and 65535 rather
        // than dropped. The trailing space after the IP is trimmed too.
        Config config = load("target.ip = 192.0.2.2 ", "ports=80, 1000-1002,abc,0,70000,65534-65537,9-5,-5,,443,7-x");
        assertEquals("192.0.2.2", config.targetIp);
        assertEquals(List.of(80, 1000, 1001, 1002, 65534, 65535, 443), config.ports);
    }

    @Test
    void proxyProtocolIsOnOnlyForTrueInAnyCase() throws IOException {
        assertTrue(load("proxy_protocol.enabled= TRUE ").proxyProtocolEnabled);
        assertFalse(load("proxy_protocol.enabled=yes").proxyProtocolEnabled);
    }

    @Test
    void idleTimeoutFallsBackOrClamps() throws IOException {
        // Zero is kept as given, while a negative or non-numeric value falls back to 900.
        assertEquals(0, load("idle_timeout.seconds=0").idleTimeoutSeconds);
        assertEquals(900, load("idle_timeout.seconds=-1").idleTimeoutSeconds);
        // 2147484 exceeds Integer.MAX_VALUE / 1000 = 2147483, so it is clamped there. 2147483 ×
        // 1000 = 2147483000 still fits in an int.
        assertEquals(Integer.MAX_VALUE / 1000, load("idle_timeout.seconds=2147484").idleTimeoutSeconds);
        assertEquals(900, load("idle_timeout.seconds=soon").idleTimeoutSeconds);
    }

    @Test
    void connectionCapFallsBackButKeepsZero() throws IOException {
        // Unlike the timeout's negatives, zero is kept as given here, while -3 falls back to 2000.
        assertEquals(0, load("max_connections.per_port=0").maxConnectionsPerPort);
        assertEquals(2000, load("max_connections.per_port=-3").maxConnectionsPerPort);
    }
}
