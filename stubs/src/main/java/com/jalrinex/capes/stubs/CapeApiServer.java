package com.jalrinex.capes.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Stand-in de la API de capas, solo en loopback. Responde desde una carpeta de datos:
 * <ul>
 *   <li>{@code GET /api/capes/lookup?uuid=U}: {@code {"cape": <capes/U.json>}}, o
 *       {@code {"cape": null}} si no hay archivo; 400 si el uuid falta o no tiene forma;</li>
 *   <li>cualquier otro {@code GET}: el archivo bajo {@code files/} (PNGs y frames), o 404.</li>
 * </ul>
 * Uso: {@code CapeApiServer <puerto> <carpeta de datos>}. No es el servidor real.
 */
public final class CapeApiServer {

    private CapeApiServer() {}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("[cape-api] escuchando en http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Arranca el servidor; el puerto 0 elige uno libre. */
    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, data);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path data) throws IOException {
        URI uri = exchange.getRequestURI();
        if (uri.getPath().equals("/api/capes/lookup")) {
            String uuid = null;
            for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
                if (pair.startsWith("uuid=")) {
                    uuid = pair.substring(5).replace("-", "").toLowerCase(Locale.ROOT);
                }
            }
            if (uuid == null || !uuid.matches("[0-9a-f]{32}")) {
                send(exchange, 400, "application/json", "{\"error\":\"uuid inválido\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path entry = data.resolve("capes").resolve(uuid + ".json");
            String cape = Files.isRegularFile(entry) ? Files.readString(entry).trim() : "null";
            send(exchange, 200, "application/json", ("{\"cape\": " + cape + "}").getBytes(StandardCharsets.UTF_8));
        } else {
            Path root = data.resolve("files").toAbsolutePath().normalize();
            Path file = root.resolve(uri.getPath().substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                send(exchange, 200, "image/png", Files.readAllBytes(file));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }
}
