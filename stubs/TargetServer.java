// Stand-in for the game server behind the relay, not the game server itself: it listens on each
// port given, prints every chunk that a connection sends (so a PROXY line shows) and echoes it back.
// Run with: java stubs/TargetServer.java PORT...
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class TargetServer {
    public static void main(String[] args) throws IOException {
        for (String arg : args) {
            int port = Integer.parseInt(arg);
            ServerSocket listener = new ServerSocket(port);
            System.out.println("stand-in listening on " + port);
            new Thread(() -> {
                while (true) {
                    try {
                        Socket connection = listener.accept();
                        new Thread(() -> echo(port, connection)).start();
                    } catch (IOException e) {
                        System.out.println(port + ": accept failed: " + e.getMessage());
                    }
                }
            }).start();
        }
    }

    private static void echo(int port, Socket connection) {
        try (connection) {
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                System.out.println(port + " <- " + new String(buffer, 0, count, StandardCharsets.US_ASCII).stripTrailing());
                connection.getOutputStream().write(buffer, 0, count);
            }
        } catch (IOException e) {
            System.out.println(port + ": " + e.getMessage());
        }
    }
}
