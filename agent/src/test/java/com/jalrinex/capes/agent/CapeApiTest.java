package com.jalrinex.capes.agent;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Drives CapeApi.lookup against a loopback HTTP server whose single handler picks a canned answer
 * from the first path segment, covering a valid cape, a null cape, broken or failing answers, and
 * redirect chains.
 */
class CapeApiTest {

    static final String UUID = "6a1b2c3d4e5f47a8b9c0d1e2f3a4b5c6";
    static final String CAPE = "{\"cape\":{\"id\":\"ember\",\"slug\":\"e\",\"name\":\"Ember\",\"sha256\":\""
            + "a".repeat(64) + "\",\"public_url\":\"http://h/e-0000.png\",\"kind\":\"animated\",\"frame_count\":3}}";
    static HttpServer server;
    static String base;
    /**
     * Counts requests to the loop path, to check how many redirects were followed.
     */
    static final AtomicInteger loops = new AtomicInteger();

    /** El primer segmento de la ruta elige la respuesta. */
    @BeforeAll
    static void start() throws Exception {
        // Port 0 binds a free port on the loopback address only.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String lookup = "/api/capes/lookup?uuid=" + UUID;
            int status = 200;
            // E.g. a path starting /cape/ gives "cape"; any unknown segment such as "ftp" reaches
            // the default branch.
            String body = switch (path.substring(1, path.indexOf('/', 1))) {
                case "cape" -> CAPE;
                case "none" -> "{\"cape\": null}";
                // Truncated JSON behind status 200.
                case "bad" -> "{\"cape\": ";
                // A valid body behind status 500 must still count as an error.
                case "fail" -> { status = 500; yield CAPE; }
                case "redirect" -> { status = 302; exchange.getResponseHeaders().set("Location", "/cape" + lookup); yield ""; }
                // Points back at itself, so following never ends on its own.
                case "loop" -> { status = 301; loops.incrementAndGet(); exchange.getResponseHeaders().set("Location", "/loop" + lookup); yield ""; }
                // A redirect to a non-HTTP scheme.
                default -> { status = 307; exchange.getResponseHeaders().set("Location", "ftp://127.0.0.1/cape" + lookup); yield ""; }
            };
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // -1 tells HttpServer there is no body, while 0 would mean a chunked body.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // base ends with a slash, so a prefix such as "cape/" forms the first segment.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static CapeApi.Status status(String prefix) {
        return CapeApi.lookup(base + prefix, UUID).status();
    }

    @Test
    void aCapeIsValidatedFromTheAnswer() {
        CapeApi.Result result = CapeApi.lookup(base + "cape/", UUID);
        assertEquals(CapeApi.Status.HAS_CAPE, result.status());
        assertEquals(new CapeInfo("ember", "e", "Ember", "a".repeat(64), "http://h/e-0000.png", "animated", 3), result.cape());
    }

    @Test
    void nullCapeIsNoCapeAndBadAnswersAreErrors() {
        assertEquals(CapeApi.Status.NO_CAPE, status("none"));
        assertEquals(CapeApi.Status.ERROR, status("fail"));
        assertEquals(CapeApi.Status.ERROR, status("bad"));
        // An uppercase UUID must be refused as an error.
        assertEquals(CapeApi.Status.ERROR, CapeApi.lookup(base + "cape", UUID.toUpperCase()).status());
    }

    @Test
    void redirectsAreFollowedByHandUpToThreeAndOnlyToHttp() {
        assertEquals(CapeApi.Status.HAS_CAPE, status("redirect"));
        assertEquals(CapeApi.Status.ERROR, status("loop"));
        // The initial request plus MAX_REDIRECTS followed hops must hit the loop path before the
        // lookup gives up.
        assertEquals(1 + CapeApi.MAX_REDIRECTS, loops.get());
        assertEquals(CapeApi.Status.ERROR, status("ftp"));
    }
}
