package net.minecraft;

/** Stand-in de la tarea que el hilo de render ejecuta. No es el juego real. */
public interface class_4573 {
    void execute();
}
