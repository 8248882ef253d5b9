package net.minecraft;

/** Stand-in del cliente del juego: la instancia única y su administrador de texturas. No es el juego real. */
public class class_310 {

    private static volatile class_310 instance;

    private final class_1060 textureManager = new class_1060();

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1060 method_1531() {
        return textureManager;
    }
}
