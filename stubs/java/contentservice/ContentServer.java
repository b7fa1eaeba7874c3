/*
 * Stand-in for the app's content web service (Harvest.WS_URL), which can't be reached from here.
 * It serves a content folder on 127.0.0.1: tree.json at the service path, its update check
 * (?checkupdate=1) from the tree's own heroImage and lastUpdate, and the files under images/ with
 * an ETag of their content, answering 304 to a matching If-None-Match. "{base}" in tree.json
 * stands for this server's own address.
 */
package contentservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentServer {

    private final HttpServer server;
    private final String servicePath;
    private final String base;
    private volatile File content;

    /**
     * Listens on the host and port of serviceUrl (http://127.0.0.1:PORT/path) and answers from
     * the content folder.
     */
    public ContentServer(String serviceUrl, File content) throws IOException {
        URI uri = URI.create(serviceUrl);
        this.servicePath = uri.getPath();
        this.base = "http://" + uri.getHost() + ":" + uri.getPort();
        this.content = content;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort()), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves another content folder from now on. */
    public void setContent(File content) {
        this.content = content;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            File treeFile = new File(content, "tree.json");
            if (path.equals(servicePath) && treeFile.isFile()) {
                String tree = new String(Files.readAllBytes(treeFile.toPath()), StandardCharsets.UTF_8).replace("{base}", base);
                if ("checkupdate=1".equals(exchange.getRequestURI().getQuery())) {
                    tree = checkUpdate(tree);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                send(exchange, 200, tree.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/images/") && new File(content, path).isFile()) {
                byte[] body = Files.readAllBytes(new File(content, path).toPath());
                String etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(body)) + "\"";
                exchange.getResponseHeaders().set("ETag", etag);
                if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                    send(exchange, 304, null);
                } else {
                    send(exchange, 200, body);
                }
            } else {
                send(exchange, 404, null);
            }
        } catch (NoSuchAlgorithmException x) {
            throw new IOException(x);
        } finally {
            exchange.close();
        }
    }

    /**
     * The update check's reply: the tree's own heroImage and lastUpdate. A tree that is not a
     * JSON object is served as it is, so the app sees the same bad reply.
     */
    private static String checkUpdate(String tree) {
        try {
            JSONObject full = new JSONObject(tree);
            return new JSONObject().put("heroImage", full.opt("heroImage")).put("lastUpdate", full.opt("lastUpdate")).toString();
        } catch (JSONException x) {
            return tree;
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
