package com.jalrinex.capes.agent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Estado del mecanismo de capes, escrito por el launcher en
 * {@code capes-state.json}. El parseo es tolerante: archivo ausente o
 * corrupto =&gt; {@link #empty()}; un campo fuera de forma queda tratado como
 * {@code null}.
 *
 * @param equippedCape capa cosmética equipada.
 * @param mojangChoice capa/ausencia Mojang elegida explícitamente por el
 *        usuario desde el launcher (manda mientras no tenga una capa
 *        cosmética equipada). null = no hay elección.
 */
record CapeState(String apiBaseUrl, String ownerUuid, CapeInfo equippedCape, MojangChoice mojangChoice) {

    /**
     * Used when apiBaseUrl is missing or lacks an http(s) scheme.
     */
    static final String DEFAULT_API = "https://api.capestore.example";

    /** Estado sin dueño, sin capa y con la API por defecto. */
    static CapeState empty() {
        // A null owner never equals a profile UUID, so no owner-only path applies.
        return new CapeState(DEFAULT_API, null, null);
    }

    /** Sin elección Mojang. */
    CapeState(String apiBaseUrl, String ownerUuid, CapeInfo equippedCape) {
        this(apiBaseUrl, ownerUuid, equippedCape, null);
    }

    /**
     * UUID canónico (32 hex lowercase). Acepta formato con guiones;
     * cualquier otra cosa es inválido.
     */
    private static final Pattern UUID32 =
            Pattern.compile("[0-9a-f]{32}");

    static String normalizeUuid(String raw) {
        if (raw == null) {
            return null;
        }
        // Dashes are removed and case is folded, so the 36-character dashed form becomes the same
        // 32-hex string. Any other length or character yields null.
        String u = raw.replace("-", "").trim().toLowerCase(Locale.ROOT);
        return UUID32.matcher(u).matches() ? u : null;
    }

    /**
     * Combina {@code JALRINEX_CAPES_STATE} (override de la ruta) con
     * {@code user.home} y {@code os.name} como fallbacks multiplataforma.
     */
    static Path resolvePath() {
        return resolvePath(System::getenv, System::getProperty);
    }

    static Path resolvePath(Function<String, String> env, Function<String, String> prop) {
        String fromEnv = env.apply("JALRINEX_CAPES_STATE");
        // A blank override is ignored and falls back to the platform default.
        if (fromEnv != null && !fromEnv.isBlank()) {
            return Paths.get(fromEnv);
        }
        String home = prop.apply("user.home");
        if (home == null) {
            // Without user.home, the path ends up relative to the working directory.
            home = "";
        }
        // A missing os.name becomes "null", which falls through to the home-directory branch.
        String os = String.valueOf(prop.apply("os.name")).toLowerCase(Locale.ROOT);
        Path base;
        if (os.contains("win")) {
            String appData = env.apply("APPDATA");
            // On Windows, a missing or blank APPDATA falls back to the home directory.
            base = appData != null && !appData.isBlank() ? Paths.get(appData) : Paths.get(home);
        } else if (os.contains("mac")) {
            base = Paths.get(home, "Library", "Application Support");
        } else {
            base = Paths.get(home);
        }
        // Example: home /home/u on Linux gives /home/u/.ethernalclient/capes-state.json.
        return base.resolve(".ethernalclient").resolve("capes-state.json");
    }

    /** Lee y valida el JSON. Nunca lanza: cualquier falla =&gt; {@link #empty()}. */
    static CapeState load(Path path) {
        try {
            if (!Files.isRegularFile(path)) {
                return empty();
            }
            String body = Files.readString(path);
            // An empty or blank file means the empty state, with no warning logged.
            if (body.isBlank()) {
                return empty();
            }
            Map<String, Object> root = MiniJson.parseObject(body);

            String api = MiniJson.str(root, "apiBaseUrl");
            if (api == null || !(api.startsWith("https://") || api.startsWith("http://"))) {
                api = DEFAULT_API;
            }
            String owner = normalizeUuid(MiniJson.str(root, "ownerUuid"));

            CapeInfo cape = null;
            Map<String, Object> equipped = MiniJson.obj(root, "equippedCape");
            if (equipped != null) {
                // JSON numbers arrive as Double and are truncated by intValue, e.g. 12.9 becomes
                // 12 frames.
                Double frameCount = MiniJson.num(equipped, "frameCount");
                cape = CapeInfo.validated(
                        MiniJson.str(equipped, "capeId"),
                        MiniJson.str(equipped, "slug"),
                        MiniJson.str(equipped, "name"),
                        MiniJson.str(equipped, "sha256"),
                        MiniJson.str(equipped, "publicUrl"),
                        MiniJson.str(equipped, "kind"),
                        frameCount == null ? null : frameCount.intValue());
            }
            Map<String, Object> mojang = MiniJson.obj(root, "mojangChoice");
            MojangChoice choice = mojang == null ? null : MojangChoice.validated(
                    MiniJson.str(mojang, "mode"),
                    MiniJson.str(mojang, "url"),
                    MiniJson.num(mojang, "changedAt"));
            return new CapeState(api, owner, cape, choice);
        } catch (IOException | RuntimeException e) {
            AgentLog.warn("no se pudo leer " + path + ": " + e.getMessage());
            return empty();
        }
    }
}
