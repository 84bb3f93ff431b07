// Stand-in for the app's two servers, on loopback (stubs/server/hosts maps their names here):
// the portal host app.portal.example:80 serves static files from a folder, and the registration
// service api.service.example:33596 is the app's licence check, so it always refuses.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A later start only changes the folder files are served from, because the servers are created
 * once; stop closes both, so the next start binds ports 80 and 33596 again. A request that escapes
 * the root or names no regular file gets a 404.
 */
public final class LoopbackServer {
    public static final Path DEFAULT_ROOT = Paths.get("stubs/server/www").toAbsolutePath();
    private static HttpServer portal;
    private static HttpServer register;
    private static volatile Path root = DEFAULT_ROOT;

    /** Starts both servers (once), serving the portal's files from webRoot. */
    public static synchronized void start(Path webRoot) throws IOException {
        root = webRoot.toAbsolutePath().normalize();
        if (portal != null) {
            return;
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        portal = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        portal.createContext("/", LoopbackServer::serveFile);
        portal.start();
        register = HttpServer.create(new InetSocketAddress(loopback, 33596), 0);
        register.createContext("/QRCodeVerify/Register",
                exchange -> send(exchange, 200, "{\"success\":\"false\"}".getBytes(StandardCharsets.UTF_8)));
        register.start();
    }

    public static synchronized void stop() {
        if (portal != null) {
            portal.stop(0);
            register.stop(0);
            portal = null;
            register = null;
        }
    }

    private static void serveFile(HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (file.startsWith(root) && Files.isRegularFile(file)) {
            send(exchange, 200, Files.readAllBytes(file));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
