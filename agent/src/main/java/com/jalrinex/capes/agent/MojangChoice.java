package com.jalrinex.capes.agent;

import java.util.regex.Pattern;

/**
 * Elección Mojang explícita del usuario desde el launcher, leída de
 * {@code capes-state.json}. Dos modos:
 *
 * <ul>
 *   <li>{@link Mode#CAPE}: el usuario eligió una capa oficial
 *       ({@code textures.minecraft.net}).</li>
 *   <li>{@link Mode#NONE}: el usuario marcó no mostrar ninguna capa.</li>
 * </ul>
 */
record MojangChoice(Mode mode, String url, long changedAt) {

    enum Mode { CAPE, NONE }

    /**
     * Margen antes del inicio de la sesión de juego dentro del cual una
     * elección se sigue considerando vigente.
     */
    static final long FRESHNESS_MS = 600000L;

    /**
     * Solo capas servidas por el CDN oficial de Mojang: acota lo que el mod
     * fuerza a mostrar.
     */
    private static final Pattern MOJANG_TEXTURE =
            Pattern.compile(
                    "https?://textures\\.minecraft\\.net/texture/[a-f0-9]{16,64}");

    /**
     * La entrada que no cumple no existe: sin {@code changedAt} positivo, o
     * un mode "cape" sin URL Mojang válida, devuelve null.
     */
    static MojangChoice validated(String mode, String url, Double changedAt) {
        // Also rejects NaN, because every comparison with NaN is false.
        if (changedAt == null || !(changedAt > 0.0)) {
            return null;
        }
        // Fractional milliseconds are truncated.
        long at = changedAt.longValue();
        if ("none".equals(mode)) {
            return new MojangChoice(Mode.NONE, null, at);
        }
        // The whole URL must match. A query string, uppercase hex or a hash outside 16–64
        // characters is rejected.
        if ("cape".equals(mode) && url != null && MOJANG_TEXTURE.matcher(url).matches()) {
            return new MojangChoice(Mode.CAPE, url, at);
        }
        // An unknown mode, or "cape" without a valid URL, means no choice at all.
        return null;
    }

    /** Vigente si se hizo como mucho {@link #FRESHNESS_MS} antes del inicio de la sesión. */
    boolean appliesTo(long gameStartedAt) {
        // Example: a session starting at 1,000,000 ms accepts choices from 400,000 ms on, which is
        // 10 minutes earlier.
        return changedAt >= gameStartedAt - FRESHNESS_MS;
    }
}
