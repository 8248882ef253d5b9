package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Stand-in de una textura del juego: solo su id de GL, sin GPU. No es el juego real. */
public class class_1044 {

    private static final AtomicInteger NEXT_GL_ID = new AtomicInteger(1);
    private static final Map<Integer, class_2960> NAMES = new ConcurrentHashMap<>();

    private final int glId = NEXT_GL_ID.getAndIncrement();

    class_1044(class_2960 identifier) {
        NAMES.put(glId, identifier);
    }

    public int method_4624() {
        return glId;
    }

    /** Identificador de la textura con ese id de GL, para la línea que imprime una subida. */
    static class_2960 nameOf(int glId) {
        return NAMES.get(glId);
    }
}
