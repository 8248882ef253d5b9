package com.mojang.blaze3d.systems;

import net.minecraft.class_4573;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Stand-in del sistema de render: hilo de render y cola de tareas para él. No es el juego real. */
public final class RenderSystem {

    private static final Queue<class_4573> QUEUE = new ConcurrentLinkedQueue<>();
    private static volatile Thread renderThread;

    private RenderSystem() {}

    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void recordRenderCall(class_4573 call) {
        QUEUE.add(call);
    }

    /** Corre en el hilo de render las tareas encoladas. */
    public static void replayQueue() {
        for (class_4573 call; (call = QUEUE.poll()) != null; ) {
            call.execute();
        }
    }
}
