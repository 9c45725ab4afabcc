// Stand-in for the met office's web site: not the real site; a small HTTP server on 127.0.0.1
// that answers each request with the bytes of a file in a folder. The app reaches it through
// Java's proxy setting (http.proxyHost / http.proxyPort), so its URLs stay as they are.
// A request for http://HOST/PATH?QUERY is answered with the file ROOT/HOST/PATH?QUERY
// (ROOT/HOST/PATH when there is no query), path and query as sent; a PATH that is a folder (it also
// holds deeper pages) is answered with its index.html; 404 when there is no such file.
package standin.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class SiteServer {

    private final File root;
    private final HttpServer server;

    private SiteServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        this.server.start();
    }

    /**
     * Serves root on a free port of 127.0.0.1 and points http.proxyHost / http.proxyPort at it.
     */
    public static SiteServer start(File root) throws IOException {
        SiteServer site = new SiteServer(root, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(site.getPort()));
        return site;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops serving; the proxy properties stay, so later requests fail as when the site is down. */
    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = exchange.getRequestHeaders().getFirst("Host");
                if (host != null && host.indexOf(':') >= 0) {
                    host = host.substring(0, host.indexOf(':'));
                }
            }
            File file = fileFor(host, uri.getRawPath(), uri.getRawQuery());
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } finally {
            exchange.close();
        }
    }

    /** The file for a request, or null when there is none (or the path leaves the folder). */
    private File fileFor(String host, String path, String query) throws IOException {
        if (host == null || host.isEmpty() || path == null) {
            return null;
        }
        String name = host + path + (query == null ? "" : "?" + query);
        for (String part : name.split("/")) {
            if (part.equals("..")) {
                return null;
            }
        }
        File file = new File(root, name).getCanonicalFile();
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            return null;
        }
        return file;
    }

    private static String contentType(String name) {
        int q = name.indexOf('?');
        String base = (q >= 0 ? name.substring(0, q) : name).toLowerCase();
        String ext = base.substring(base.lastIndexOf('.') + 1);
        switch (ext) {
            case "xml":
                return "text/xml";
            case "html":
            case "htm":
                return "text/html";
            case "csv":
                return "text/csv";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            default:
                return "application/octet-stream";
        }
    }

    /** Usage: SiteServer FOLDER [PORT]. Serves FOLDER until killed and prints the port. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java standin.site.SiteServer <folder> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        SiteServer site = new SiteServer(new File(args[0]), port);
        System.out.println(site.getPort());
        System.out.flush();
    }
}
