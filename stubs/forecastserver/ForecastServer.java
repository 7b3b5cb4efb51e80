/*
 * Stand-in for the forecast server behind the weather library, which can't be had here: it serves
 * one forecast JSON file, such as stubs/forecast.json, to every request on 127.0.0.1, and
 * points the library's forecast.url setting at itself.
 */
package forecastserver;

import com.johnhiott.darkskyandroidlib.ForecastApi;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ForecastServer {

    private ForecastServer() {
    }

    public static HttpServer start(Path forecastFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(forecastFile);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(ForecastApi.URL_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/forecast");
        return server;
    }
}
