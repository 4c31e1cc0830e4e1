// Stand-in for the shop server, for runs and tests on this machine only: serves the shop pages
// from a folder, echoes the fields a form sends to "search", and answers "moved" with a 302
// and "missing" with a 404. Start: java stubs/ShopServer.java PORT DIR (DIR holds the pages,
// e.g. stubs/shop; they are served under /shop/).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class ShopServer {

    public static HttpServer start(int port, File dir) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/shop/", ex -> {
            try {
                handle(ex, dir);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    static void handle(HttpExchange ex, File dir) throws Exception {
        String name = ex.getRequestURI().getPath().substring("/shop/".length());
        if (name.equals("moved")) {
            ex.getResponseHeaders().add("Location", "page.html");
            ex.sendResponseHeaders(302, -1);
        } else if (name.equals("search")) {
            String data = ex.getRequestURI().getRawQuery();
            if (ex.getRequestMethod().equals("POST")) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                ex.getRequestBody().transferTo(body);
                data = body.toString("UTF-8");
            }
            StringBuilder card = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wml><card title=\"Echo\"><p>"
                    + ex.getRequestMethod() + " search</p>");
            for (String pair : data == null ? new String[0] : data.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    card.append("<p>").append(escape(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))).append(": ")
                            .append(escape(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"))).append("</p>");
                }
            }
            send(ex, "text/vnd.wap.wml; charset=UTF-8", card.append("<p><a href=\"index.wml\">Home</a></p></card></wml>")
                    .toString().getBytes("UTF-8"));
        } else {
            File f = new File(dir, name);
            if (name.contains("..") || !f.isFile()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            String type = name.endsWith(".wml") ? "text/vnd.wap.wml" : name.endsWith(".html") ? "text/html"
                    : name.endsWith(".css") ? "text/css" : name.endsWith(".wav") ? "audio/x-wav" : "application/octet-stream";
            send(ex, type, Files.readAllBytes(f.toPath()));
        }
    }

    static void send(HttpExchange ex, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("shop stand-in on http://127.0.0.1:" + args[0] + "/shop/");
    }
}
