package com.mojang.blaze3d.platform;

/** Stand-in de las utilidades de textura: sin GPU, solo recuerda la textura preparada. No es el juego real. */
public final class TextureUtil {

    private static volatile int bound;

    private TextureUtil() {}

    public static void prepareImage(int id, int width, int height) {
        bound = id;
    }

    /** Id de GL de la última textura preparada. */
    public static int boundTexture() {
        return bound;
    }
}
