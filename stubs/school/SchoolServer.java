/*
 * A stand-in for the school's web server, https://www.school.example/, which can't be had here. It
 * serves the files of a folder over HTTP on 127.0.0.1: the request's path picks the file, the query
 * string is ignored and a missing file gets 404. It also points the JVM's https://www.school.example/
 * requests at itself, through the port that it puts in the system property school.port.
 */
package school;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

public class SchoolServer {
    private static final String HOST = "www.school.example";
    private final HttpServer server;

    public SchoolServer(File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("school.port", String.valueOf(server.getAddress().getPort()));
        URL https = new URL("https://" + HOST + "/");
        try {
            // Once per JVM; a factory set before, by another class loader, reads the same property.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) throws IOException {
                    if (!url.getHost().equals(HOST)) return new URL(https, url.toString()).openConnection();
                    return new URL("http", "127.0.0.1", Integer.getInteger("school.port"), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
        }
    }

    public void stop() {
        server.stop(0);
    }
}
