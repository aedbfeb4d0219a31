/*
 * Stand-in for the https hosts the app reads: the GitHub API (releases), GitHub's release
 * downloads, and the driver catalog (manifest.json, sources.json, package zips). Not those
 * servers: a small HTTP server on 127.0.0.1 that answers from files in a folder, and an https
 * handler that sends every https URL to it.
 *
 * https://HOST/PATH?QUERY is answered with ROOT/HOST/PATH (the query is not used); a file
 * PATH.status beside it gives another status code, PATH.headers ("Name: value" lines) more
 * headers. ROOT is read from the system property stub.server.root at each request, and the
 * port from stub.server.port at each connection (a closed port plays a server that is down).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ReleaseServer {
    public static final String ROOT = "stub.server.root", PORT = "stub.server.port";

    private ReleaseServer() {}

    /** Starts the server once per JVM and routes https to it; answers come from root. */
    public static synchronized void serve(File root) throws IOException {
        System.setProperty(ROOT, root.getAbsolutePath());
        if (System.getProperty("stub.server.started") != null) {
            System.setProperty(PORT, System.getProperty("stub.server.started"));
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ReleaseServer::answer);
        server.start();
        String port = String.valueOf(server.getAddress().getPort());
        System.setProperty("stub.server.started", port);
        System.setProperty(PORT, port);
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORT)),
                        "/" + u.getHost() + u.getFile()).openConnection();
            }
        });
    }

    /** Plays a server that is down (true) or up again (false). */
    public static void down(boolean down) {
        System.setProperty(PORT, down ? "1" : System.getProperty("stub.server.started"));
    }

    private static void answer(HttpExchange x) throws IOException {
        File f = new File(System.getProperty(ROOT), x.getRequestURI().getPath());
        byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : "Not Found".getBytes(StandardCharsets.UTF_8);
        int status = f.isFile() ? 200 : 404;
        File st = new File(f.getPath() + ".status");
        if (st.isFile()) status = Integer.parseInt(new String(Files.readAllBytes(st.toPath()), StandardCharsets.UTF_8).trim());
        File hd = new File(f.getPath() + ".headers");
        if (hd.isFile())
            for (String line : Files.readAllLines(hd.toPath(), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon > 0) x.getResponseHeaders().add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
