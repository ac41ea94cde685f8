/*
 * Stand-in for the radio's station-list web server: serves the files of a folder (stubs/ holds
 * stations.xml and the stations' streams) on 127.0.0.1:18080 and notes each path asked for.
 */
package radioserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StationServer {
    public static final String STATIONS_URL = "http://127.0.0.1:18080/stations.xml";

    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public StationServer(final File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            File file = new File(root, path);
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
