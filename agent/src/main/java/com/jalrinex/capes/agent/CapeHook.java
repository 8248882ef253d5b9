package com.jalrinex.capes.agent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Único punto al que apuntan los advice sobre Authlib:
 *
 * <ul>
 *   <li>{@code rewritePacked} etiqueta el name del profile del dueño;</li>
 *   <li>{@code rewriteTextures} y {@code rewriteMap} reescriben el resultado
 *       de las dos entradas públicas de textures.</li>
 * </ul>
 *
 * <p><b>Contrato central: este hook jamás propaga una excepción.</b> Cualquier
 * {@link Throwable} se captura a la salida y se devuelve el resultado original.
 */
public final class CapeHook {

    /** Confirmación en el log de runtime de las primeras aplicaciones de capa. */
    private static final int LOG_FIRST = 20;

    /**
     * Counts only applications that actually changed the result, because the `&&` short-circuits
     * before the increment; after LOG_FIRST it keeps counting but logs nothing.
     */
    private static final AtomicInteger LOGGED = new AtomicInteger();
    /**
     * Only the first failure is logged; every later failure still returns the original result, but
     * silently.
     */
    private static final AtomicBoolean FAILED_ONCE = new AtomicBoolean();

    /** {@link Long#MIN_VALUE} = "no marcado todavía". */
    private static final AtomicLong lastStamp = new AtomicLong(Long.MIN_VALUE);

    /**
     * Stays null until init. Until then refreshState does nothing and the empty state is used.
     */
    private static volatile Path statePath;
    /** mtime leído; {@link Long#MIN_VALUE} = "nunca leído". */
    private static volatile long stateMtime = Long.MIN_VALUE;
    private static volatile CapeState state = CapeState.empty();
    private static volatile CapeLookup lookup;

    /**
     * Marca de inicio de esta sesión de juego. Una elección Mojang demasiado
     * anterior a esta marca se ignora para que no anule al cosmético ahora
     * equipado.
     */
    private static volatile long gameStartedAt = System.currentTimeMillis();

    private CapeHook() {}

    static void init(Path path, CapeLookup newLookup) {
        init(path, newLookup, System.currentTimeMillis());
    }

    /** Ídem con marca de inicio explícita. */
    static void init(Path path, CapeLookup newLookup, long startedAtMillis) {
        gameStartedAt = startedAtMillis;
        statePath = path;
        // Resetting to MIN_VALUE before refreshState forces a reload, since no real mtime and no
        // -1 can equal it.
        stateMtime = Long.MIN_VALUE;
        state = CapeState.empty();
        lookup = newLookup;
        LOGGED.set(0);
        FAILED_ONCE.set(false);
        // Cleared so the first tagged pack after init logs the state change again.
        lastStamp.set(Long.MIN_VALUE);
        refreshState();
    }

    /** Estado vigente revalidado contra el archivo. */
    static CapeState currentState() {
        refreshState();
        return state;
    }

    /**
     * Re-lee el estado solo si el mtime cambió. Así un cambio en el launcher
     * se refleja al instante, sin re-lecturas por render.
     */
    private static void refreshState() {
        Path current = statePath;
        if (current == null) {
            return;
        }
        long mtime;
        try {
            // A missing file maps to -1, not MIN_VALUE. So deleting the file triggers exactly one
            // reload to the empty state, and that result is then kept. An I/O error keeps the
            // previous state untouched.
            mtime = Files.exists(current) ? Files.getLastModifiedTime(current).toMillis() : -1L;
        } catch (IOException | RuntimeException e) {
            return;
        }
        if (mtime == stateMtime) {
            return;
        }
        // Double-checked under the class lock so concurrent renders load the file once.
        synchronized (CapeHook.class) {
            if (mtime == stateMtime) {
                return; // otro hilo ya lo recargó
            }
            // state is written before stateMtime. A thread that sees the new mtime and skips the
            // reload therefore already reads the new state.
            state = CapeState.load(current); // CapeState.load nunca lanza
            stateMtime = mtime;
        }
    }

    /**
     * Etiqueta el pack con el mtime del estado solo para el UUID del dueño.
     * Si no es el dueño (o no hay dueño), devuelve {@code result} sin tocar.
     */
    public static Object rewritePacked(Object result, Object gameProfile) {
        try {
            if (result == null || gameProfile == null) {
                return result;
            }
            String uuid = AuthlibBridge.profileIdFromGameProfile(gameProfile);
            CapeState current = currentState();
            // Read after currentState so the stamp matches the state just checked. A negative
            // stamp (-1 for a missing file, or MIN_VALUE) never tags.
            long stamp = stateMtime;
            if (uuid == null || !uuid.equals(current.ownerUuid()) || stamp < 0L) {
                return result;
            }
            // The suffix carries the state file's mtime, so the tagged name differs after every
            // state change, e.g. stamp 12345 gives "@jalrinex-12345".
            Object marked = AuthlibBridge.withNameSuffix(result, "@jalrinex-" + stamp);
            if (marked == null) {
                return result;
            }
            // Logs once per distinct stamp. Concurrent calls with the same stamp log only once,
            // because getAndSet is atomic.
            if (lastStamp.getAndSet(stamp) != stamp) {
                AgentLog.info("estado del launcher cambiado: se refresca la capa del dueño uuid=" + uuid);
            }
            return marked;
        } catch (Throwable t) {
            return failed(t, result);
        }
    }

    /** Sobre el packed {@code Property}. */
    public static Object rewriteTextures(Object result, Object property) {
        try {
            return rewrite(result, property, property == null ? null : AuthlibBridge.profileIdFromProperty(property));
        } catch (Throwable t) {
            return failed(t, result);
        }
    }

    /** Sobre el {@code GameProfile}. */
    public static Object rewriteMap(Object result, Object gameProfile) {
        try {
            return rewrite(result, gameProfile,
                    gameProfile == null ? null : AuthlibBridge.profileIdFromGameProfile(gameProfile));
        } catch (Throwable t) {
            return failed(t, result);
        }
    }

    private static Object failed(Throwable t, Object original) {
        if (FAILED_ONCE.compareAndSet(false, true)) {
            AgentLog.error("el hook falló; se devuelve el resultado original (no se repite este aviso)", t);
        }
        return original;
    }

    /**
     * Punto común. Con cualquier entrada ausente devuelve {@code result} tal
     * cual.
     */
    private static Object rewrite(Object result, Object authlibObject, String uuid)
            throws ReflectiveOperationException {
        CapeLookup activeLookup = lookup;
        if (result == null || authlibObject == null || uuid == null || activeLookup == null) {
            return result;
        }
        // La elección Mojang vigente del usuario manda sobre el lookup de capas.
        MojangChoice official = officialChoiceFor(uuid);
        if (official != null) {
            // Classes are loaded through Authlib's own loader, not this agent's.
            ClassLoader loader = authlibObject.getClass().getClassLoader();
            Object out = official.mode() == MojangChoice.Mode.CAPE
                    ? AuthlibBridge.withCape(result, official.url(), loader)
                    : AuthlibBridge.withoutCape(result, loader);
            if (out != result && LOGGED.getAndIncrement() < LOG_FIRST) {
                AgentLog.info("capa oficial del launcher uuid=" + uuid
                        + (official.mode() == MojangChoice.Mode.CAPE
                                ? " url=" + official.url() : " sin capa"));
            }
            return out;
        }
        CapeInfo cape = capeFor(uuid, activeLookup);
        if (cape == null) {
            return result;
        }
        Object out = AuthlibBridge.withCape(result, cape.publicUrl(), authlibObject.getClass().getClassLoader());
        if (out != result && LOGGED.getAndIncrement() < LOG_FIRST) {
            AgentLog.info("capa aplicada uuid=" + uuid + " url=" + cape.publicUrl());
        }
        // Capa animada: arranca el animador; las capas estáticas no pasan por aquí.
        if (cape.isAnimated()) {
            CapeAnimator.ensureAnimating(authlibObject.getClass().getClassLoader(), cape);
        }
        return out;
    }

    /**
     * Elección Mojang del usuario para {@code uuid} (o null si no hay alguna
     * vigente): solo aplica al perfil del dueño, y solo mientras no tenga
     * una capa cosmética equipada.
     */
    static MojangChoice officialChoiceFor(String uuid) {
        CapeState current = currentState();
        // An equipped cosmetic cape always overrides the Mojang choice.
        if (!uuid.equals(current.ownerUuid()) || current.equippedCape() != null) {
            return null;
        }
        MojangChoice choice = current.mojangChoice();
        return choice != null && choice.appliesTo(gameStartedAt) ? choice : null;
    }

    /**
     * Capa para este {@code uuid}, o null si no hay. Del dueño: su capa
     * equipada desde el estado. Del resto: lookup, resuelto bloqueante fuera
     * del render thread y por peek dentro de él.
     */
    static CapeInfo capeFor(String uuid, CapeLookup source) {
        CapeState current = currentState();
        // The owner's equipped cape comes from the state file without touching the lookup or the
        // network.
        if (uuid.equals(current.ownerUuid()) && current.equippedCape() != null) {
            return current.equippedCape();
        }
        // On the render thread this never blocks. A UUID seen for the first time yields null until
        // the background refresh fills the cache.
        return (isRenderThread() ? source.peekAndRefresh(uuid) : source.resolve(uuid))
                .orElse(null);
    }

    /**
     * Detección del hilo de render del cliente ("Render thread" o "Client
     * thread").
     */
    static boolean isRenderThread() {
        String n = Thread.currentThread().getName();
        // Detection relies on the thread name alone. Any other name counts as off-render and
        // resolves blocking.
        return "Render thread".equals(n) || "Client thread".equals(n);
    }
}
