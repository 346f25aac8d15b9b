/*
 * Stand-in for the cloud storage service that SinaFileHelper uploads engine log files to, which
 * can't be had here: a small HTTP server that stores the body of each PUT under the request's
 * file name in DIR and answers 200.
 *
 * Run: java stubs/UploadServer.java PORT DIR
 * and point ConstantParam.FILE_UPLOAD_URL at http://127.0.0.1:PORT/.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UploadServer {

    /** Listens on 127.0.0.1:port (0 picks a free port) until stopped. */
    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String name = new File(exchange.getRequestURI().getPath()).getName();
                if (!"PUT".equals(exchange.getRequestMethod()) || name.isEmpty()) {
                    exchange.sendResponseHeaders(400, -1);
                    return;
                }
                Files.write(new File(dir, name).toPath(), exchange.getRequestBody().readAllBytes());
                exchange.sendResponseHeaders(200, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args[1]);
        dir.mkdirs();
        HttpServer server = start(Integer.parseInt(args[0]), dir);
        System.out.println("UploadServer on http://127.0.0.1:" + server.getAddress().getPort() + "/ storing in " + dir);
    }
}
