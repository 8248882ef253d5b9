package com.jalrinex.capes.agent;

/**
 * Descriptor de una capa resuelta.
 *
 * <p>El kind y la cantidad de frames son opcionales: un estado sin ellos
 * lee como {@code static/null} y se aplica la capa normal.
 */
record CapeInfo(
        String capeId,
        String slug,
        String name,
        String sha256,
        String publicUrl,
        /** "static" o "animated". */
        String kind,
        /** Frames de la capa animada; null si no hay un valor usable. */
        Integer frameCount) {

    /** Capa animada con al menos un frame. */
    boolean isAnimated() {
        // kind "animated" with a null or non-positive frameCount is treated as static.
        return "animated".equals(kind) && frameCount != null && frameCount > 0;
    }

    /**
     * Sin capeId/sha256 de forma válida o publicUrl sin esquema http(s) no hay
     * capa. El kind es laxo: un valor desconocido cae a static, y un
     * frameCount no positivo queda en null.
     */
    static CapeInfo validated(String capeId, String slug, String name, String sha256, String publicUrl,
                              String kind, Integer frameCount) {
        // 1 to 64 characters from letters, digits, '_' and '-'. Anything else, including an empty
        // id, means no cape.
        if (capeId == null || !capeId.matches("[a-zA-Z0-9_-]{1,64}")) {
            return null;
        }
        // Only lowercase hex. A digest with uppercase letters is rejected rather than normalized.
        if (sha256 == null || !sha256.matches("[a-f0-9]{64}")) {
            return null;
        }
        if (publicUrl == null || !(publicUrl.startsWith("https://") || publicUrl.startsWith("http://"))) {
            return null;
        }
        String normalizedKind = "animated".equals(kind) ? "animated" : "static";
        Integer normalizedFrames = (frameCount != null && frameCount > 0) ? frameCount : null;
        // A null slug or name becomes "", so callers never see null in those fields.
        return new CapeInfo(capeId, slug == null ? "" : slug, name == null ? "" : name, sha256, publicUrl,
                normalizedKind, normalizedFrames);
    }

    /** Forma sin kind ni frames. */
    static CapeInfo validated(String capeId, String slug, String name, String sha256, String publicUrl) {
        return validated(capeId, slug, name, sha256, publicUrl, null, null);
    }
}
