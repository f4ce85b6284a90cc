/* Stand-in for the app's content server, which can't be had here: a small HTTP server on 127.0.0.1 that serves
 * the files of a folder (catalog JSON, covers, videos, book pages and music) with their real length, 404 for
 * what the folder doesn't hold, and a chosen error code for a path when a run asks for one. In .json files the
 * marker {{base}} stands for the server's own address, so that the catalog points back at it. */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentServer {
    private final File root;
    private final HttpServer server;
    private final Map<String, Integer> errors = new ConcurrentHashMap<>();

    public ContentServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Answers the path (without the query) with this status from now on; 0 clears it.
     */
    public void setError(String path, int status) {
        if (status == 0) {
            errors.remove(path);
        } else {
            errors.put(path, status);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Integer error = errors.get(path);
        File file = new File(root, path.substring(1));
        byte[] body;
        int status = 200;
        if (error != null) {
            status = error;
            body = ("{\"error\":" + error + "}").getBytes(StandardCharsets.UTF_8);
        } else if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        } else {
            body = Files.readAllBytes(file.toPath());
            if (path.endsWith(".json")) {
                body = new String(body, StandardCharsets.UTF_8).replace("{{base}}", getBaseUrl()).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
