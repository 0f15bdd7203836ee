/*
 * Reads relay.properties from the working directory into an immutable settings object, falling
 * back to built-in defaults for a missing file, a read error, or any absent or unparseable key.
 * load() is the only way to build one. It fills a Properties object, then hands each key to a
 * parser that validates and logs instead of throwing, so bad values never make loading fail. Main
 * checks afterwards whether targetIp is blank or ports is empty.
 */
package com.priredex.proxyrelay;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Relay.properties file parser
 */
public final class Config {
    private static final Logger LOG = Logger.getLogger(Config.class.getName());

    /**
     * 900 seconds is 15 minutes of silence before a relayed connection's read times out; 0 turns
     * the timeout off in PortForwarder.
     */
    private static final int DEFAULT_IDLE_TIMEOUT_SECONDS = 900;
    /**
     * Concurrent connection cap for each listen port; 0 means unlimited in PortForwarder.
     */
    private static final int DEFAULT_MAX_CONNECTIONS_PER_PORT = 2000;

    public final String targetIp;
    /**
     * Listen ports in the order written, each within 1-65535; duplicates are not removed, and Main
     * uses the same number as the target port.
     */
    public final List<Integer> ports;
    public final boolean proxyProtocolEnabled;
    public final int idleTimeoutSeconds;
    public final int maxConnectionsPerPort;

    private Config(final String targetIp, final List<Integer> ports, final boolean proxyProtocolEnabled,
                   final int idleTimeoutSeconds, final int maxConnectionsPerPort) {
        this.targetIp = targetIp;
        this.ports = ports;
        this.proxyProtocolEnabled = proxyProtocolEnabled;
        this.idleTimeoutSeconds = idleTimeoutSeconds;
        this.maxConnectionsPerPort = maxConnectionsPerPort;
    }

    public static Config load() {
        Properties properties = new Properties();
        // working directory
        Path relayProperties = Path.of("relay.properties");
        // Resolved only for log messages; the file itself is opened through the relative path.
        Path resolvedPath = relayProperties.toAbsolutePath().normalize();
        if (Files.exists(relayProperties)) {
            try (InputStream inputStream = Files.newInputStream(relayProperties)) {
                properties.load(inputStream);
                LOG.info("Loaded config from " + resolvedPath);
            } catch (IOException e) {
                System.err.println("Failed to read relay.properties, using defaults: " + e.getMessage());
            }
        } else {
            LOG.warning("relay.properties not found at " + resolvedPath + " (cwd="
                    + System.getProperty("user.dir") + ") -- using built-in defaults");
        }

        // There is no default address, so an unset key yields an empty string for Main to reject.
        String targetIp = properties.getProperty("target.ip", "").trim();
        // The default expands to 2106 plus 7777 through 7790, fifteen ports in all.
        String portEntries = properties.getProperty("ports", "2106,7777-7790").trim();
        // parseBoolean accepts only "true", ignoring case; anything else, such as "yes" or "1",
        // means disabled.
        boolean proxyProtocolEnabled = Boolean.parseBoolean(
                properties.getProperty("proxy_protocol.enabled", "false").trim());
        int idleTimeoutSeconds = parseIdleTimeoutSeconds(properties);
        int maxConnectionsPerPort = parseMaxConnectionsPerPort(properties);
        return new Config(targetIp, parsePorts(portEntries), proxyProtocolEnabled, idleTimeoutSeconds, maxConnectionsPerPort);
    }

    /**
     * Splits on commas and accepts single ports or inclusive "start-end" ranges. Blank entries are
     * skipped, and each bad entry is logged and dropped without affecting the others, so "2106,
     * 7777-7779, abc" gives [2106, 7777, 7778, 7779].
     */
    private static List<Integer> parsePorts(String portEntries) {
        List<Integer> ports = new ArrayList<>();
        for (String entry : portEntries.split(",")) {
            String trimmed = entry.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            try {
                // Only the first hyphen splits a range, so "-5" yields an empty start that fails
                // to parse and is reported as unparseable rather than out of range.
                int rangeSeparator = trimmed.indexOf('-');
                if (rangeSeparator < 0) {
                    addPort(ports, Integer.parseInt(trimmed));
                    continue;
                }
                int rangeStart = Integer.parseInt(trimmed.substring(0, rangeSeparator).trim());
                int rangeEnd = Integer.parseInt(trimmed.substring(rangeSeparator + 1).trim());
                // A reversed range such as "7790-7777" is dropped whole, not swapped.
                if (rangeStart > rangeEnd) {
                    LOG.warning("Ignoring invalid port range '" + trimmed + "' in relay.properties (start > end)");
                    continue;
                }
                // Out-of-range ports inside a range are skipped one by one, so "65530-65540" keeps
                // 65530 through 65535.
                for (int port = rangeStart; port <= rangeEnd; port++) {
                    addPort(ports, port);
                }
            } catch (NumberFormatException e) {
                LOG.warning("Ignoring unparseable ports entry '" + trimmed + "' in relay.properties");
            }
        }
        return ports;
    }

    private static void addPort(List<Integer> ports, int port) {
        if (port < 1 || port > 65535) {
            LOG.warning("Ignoring out-of-range port " + port + " in relay.properties (must be 1-65535)");
            return;
        }
        ports.add(port);
    }

    private static int parseIdleTimeoutSeconds(Properties properties) {
        int value = parseIntOrDefault(properties, "idle_timeout.seconds", DEFAULT_IDLE_TIMEOUT_SECONDS);
        if (value < 0) {
            LOG.warning("idle_timeout.seconds must be >= 0, using default " + DEFAULT_IDLE_TIMEOUT_SECONDS);
            return DEFAULT_IDLE_TIMEOUT_SECONDS;
        }
        // PortForwarder multiplies seconds by 1000 into an int, so the value is capped at 2147483
        // seconds to keep that product from overflowing.
        if (value > Integer.MAX_VALUE / 1000) {
            LOG.warning("idle_timeout.seconds too large, clamping to " + (Integer.MAX_VALUE / 1000));
            return Integer.MAX_VALUE / 1000;
        }
        return value;
    }

    private static int parseMaxConnectionsPerPort(Properties properties) {
        int value = parseIntOrDefault(properties, "max_connections.per_port",
                DEFAULT_MAX_CONNECTIONS_PER_PORT);
        // Zero passes through unchanged and turns the cap off.
        if (value < 0) {
            LOG.warning("max_connections.per_port must be >= 0, using default "
                    + DEFAULT_MAX_CONNECTIONS_PER_PORT);
            return DEFAULT_MAX_CONNECTIONS_PER_PORT;
        }
        return value;
    }

    /**
     * A missing key falls back to the default's own string, so only a present, non-integer value
     * triggers the warning; surrounding whitespace is tolerated.
     */
    private static int parseIntOrDefault(Properties properties, String key, int defaultValue) {
        String raw = properties.getProperty(key, String.valueOf(defaultValue)).trim();
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            LOG.warning("Invalid value '" + raw + "' for " + key + " in relay.properties, using default "
                    + defaultValue);
            return defaultValue;
        }
    }
}
