import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the Telratro SDK's server, which can't be had here, on the JDK's own HTTP server.
 * It prints each event posted to /event and answers every other path from the folder it is given:
 * /seealso and /interstitial from seealso.json and interstitial.json, an image by its file name.
 * Start: java stubs/server/SdkServer.java PORT FOLDER (the manifest's TelratroSDKServer names
 * port 8765).
 */
public class SdkServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            byte[] body = exchange.getRequestBody().readAllBytes();
            Path file = folder.resolve(name.contains(".") ? name : name + ".json");
            if (name.equals("event")) {
                System.out.println("event received: " + new String(body, StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, -1);
            } else if (Files.isRegularFile(file)) {
                byte[] data = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type",
                        name.endsWith(".png") ? "image/png" : "application/json");
                exchange.sendResponseHeaders(200, data.length);
                exchange.getResponseBody().write(data);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("SDK server stand-in on http://127.0.0.1:" + port + ", serving " + folder);
    }
}
