/*
 * A plain stand-in for the outside ad server that com.dranedor.android.DranedorAdView asks for its
 * ads; it is not that service. It answers GET /ad/<slot> with the ad kept for that slot in
 * ads.properties beside this file, and any other slot with the server's error answer. Each request
 * is printed as it comes. JDK only; start it with: java stubs/AdServer.java <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class AdServer {

    public static void main(String[] args) throws Exception {
        Path here = Path.of(AdServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Properties ads = new Properties();
        try (Reader in = Files.newBufferedReader(here.resolveSibling("ads.properties"))) {
            ads.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/ad/", exchange -> answer(exchange, ads));
        server.start();
        System.out.println("ad server listening on 127.0.0.1:" + args[0]);
    }

    private static void answer(HttpExchange exchange, Properties ads) throws IOException {
        System.out.println("GET " + exchange.getRequestURI());
        String path = exchange.getRequestURI().getPath();
        String ad = ads.getProperty(path.substring("/ad/".length()));
        byte[] body = (ad != null ? ad : "{\"error\": \"no ad for this slot\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
