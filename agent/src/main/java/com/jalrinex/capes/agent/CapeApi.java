package com.jalrinex.capes.agent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

final class CapeApi {

    static final int CONNECT_TIMEOUT_MS = 6000;
    static final int READ_TIMEOUT_MS = 8000;
    /**
     * Plazo duro para TODO el lookup: ambos timeouts por socket se reinician en cada
     * conexión, así que cada redirección también los reinicia.
     */
    static final long TOTAL_TIMEOUT_MS = 10_000;
    /** Máximo de redirecciones que se siguen. */
    static final int MAX_REDIRECTS = 3;
    /** Tope de bytes que se leen del cuerpo de la respuesta. */
    private static final int MAX_BODY = 64 * 1024;
    static final String USER_AGENT = "JalrinexCapeAgent/1.0 (+https://cape-agent.example)";

    private CapeApi() {}

    enum Status { HAS_CAPE, NO_CAPE, ERROR }

    record Result(Status status, CapeInfo cape) {
        static Result hasCape(CapeInfo cape) { return new Result(Status.HAS_CAPE, cape); }
        static Result noCape() { return new Result(Status.NO_CAPE, null); }
        static Result error() { return new Result(Status.ERROR, null); }
    }

    /** Lookup con el plazo total por defecto ({@link #TOTAL_TIMEOUT_MS}). */
    static Result lookup(String baseUrl, String uuid) {
        return lookup(baseUrl, uuid, TOTAL_TIMEOUT_MS);
    }

    /**
     * Consulta síncrona de {@code GET /api/capes/lookup?uuid=}.
     *
     * <ul>
     *   <li>{@code HAS_CAPE} + cape → el jugador tiene capa.</li>
     *   <li>{@code NO_CAPE} → el jugador no tiene capa.</li>
     *   <li>{@code ERROR} → uuid inválido, red caída o respuesta inesperada.</li>
     * </ul>
     *
     * @param totalTimeoutMs plazo duro para TODO el lookup, redirecciones incluidas
     */
    static Result lookup(String baseUrl, String uuid, long totalTimeoutMs) {
        if (baseUrl == null || uuid == null || !uuid.matches("[0-9a-f]{32}")) {
            return Result.error();
        }
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(totalTimeoutMs);
        HttpURLConnection connection = null;
        try {
            String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
            URL url = URI.create(base + "/api/capes/lookup?uuid=" + uuid).toURL();

            String body = null;
            /* Seguimos el 3xx a mano en vez de dejar que HttpURLConnection lo siga solo,
             * para poder rechazar saltos de https a http y esquemas que no sean http(s). */
            for (int redirects = 0; body == null; redirects++) {
                connection = open(url, deadline);
                int code = connection.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    if (redirects >= MAX_REDIRECTS) {
                        throw new IOException("más de " + MAX_REDIRECTS + " redirecciones");
                    }
                    url = redirectTarget(url, connection.getHeaderField("Location"));
                    connection.disconnect();
                    continue;
                }
                if (code != 200) {
                    return Result.error();
                }
                body = readBody(connection, deadline);
            }

            Map<String, Object> root = MiniJson.parseObject(body);
            if (!root.containsKey("cape")) {
                return Result.error();
            }
            if (root.get("cape") == null) {
                return Result.noCape();
            }
            Map<String, Object> cape = MiniJson.obj(root, "cape");
            if (cape == null) {
                return Result.error();
            }
            Double frameCountNum = MiniJson.num(cape, "frame_count");
            CapeInfo info = CapeInfo.validated(
                    MiniJson.str(cape, "id"),
                    MiniJson.str(cape, "slug"),
                    MiniJson.str(cape, "name"),
                    MiniJson.str(cape, "sha256"),
                    MiniJson.str(cape, "public_url"),
                    MiniJson.str(cape, "kind"),
                    frameCountNum == null ? null : frameCountNum.intValue());
            return info == null ? Result.error() : Result.hasCape(info);
        } catch (Exception e) {
            /* Red caída, plazo total agotado o respuesta que no se puede parsear. */
            AgentLog.warn("lookup " + uuid + " falló: " + e);
            return Result.error();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Abre una conexión con el timeout de cada socket acotado por el plazo total. */
    private static HttpURLConnection open(URL url, long deadline) throws IOException {
        long remainingMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
        if (remainingMs <= 0) {
            throw new IOException("plazo total agotado");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout((int) Math.min(CONNECT_TIMEOUT_MS, remainingMs));
        connection.setReadTimeout((int) Math.min(READ_TIMEOUT_MS, remainingMs));
        /* Connect y read se suman: al vencer el plazo total se cierra la conexión. */
        CompletableFuture.delayedExecutor(remainingMs, TimeUnit.MILLISECONDS).execute(connection::disconnect);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    private static URL redirectTarget(URL from, String location) throws IOException {
        if (location == null || location.isBlank()) {
            throw new IOException("redirección sin Location");
        }
        URL to = URI.create(from.toString()).resolve(location.trim()).toURL();
        String proto = to.getProtocol();
        if (!proto.equals("http") && !proto.equals("https")) {
            throw new IOException("redirección a " + proto);
        }
        if (from.getProtocol().equals("https") && proto.equals("http")) {
            throw new IOException("redirección de https a http");
        }
        return to;
    }

    private static String readBody(HttpURLConnection connection, long deadline) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try (InputStream in = connection.getInputStream()) {
            while (out.size() < MAX_BODY) {
                if (System.nanoTime() - deadline >= 0) {
                    throw new IOException("plazo total agotado leyendo la respuesta");
                }
                int n = in.read(buf, 0, Math.min(buf.length, MAX_BODY - out.size()));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
