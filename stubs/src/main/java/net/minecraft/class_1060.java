package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in del administrador de texturas: crea la textura de un identificador al pedirla. No es el juego real. */
public class class_1060 {

    private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

    public class_1044 method_4619(class_2960 identifier) {
        return textures.computeIfAbsent(identifier, class_1044::new);
    }
}
