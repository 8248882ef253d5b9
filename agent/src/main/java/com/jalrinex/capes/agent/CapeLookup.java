package com.jalrinex.capes.agent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.LongSupplier;

/**
 * Cache LRU con TTLs sobre un fetcher de capas, con coalescing de peticiones
 * en vuelo por UUID (varias resoluciones simultáneas para el mismo UUID
 * comparten un único resultado). Ninguna excepción del fetcher llega al
 * caller.
 *
 * <p><b>Peek-and-refresh</b> ({@link #peekAndRefresh}) es la primitiva para
 * el render thread: devuelve siempre el valor cacheado (o empty si no hay
 * nada) y, si la entrada está vencida, dispara una resolución en segundo plano
 * que poblará el cache para el próximo peek.
 *
 * <p>El ausente se cachea con su TTL. Los errores conservan la última capa
 * propia y la vuelven a guardar con {@link #ERROR_TTL}. El reloj es inyectable
 * ({@link LongSupplier}, nanosegundos).
 *
 * <p><b>Acotado:</b> el cache tiene un tope de entradas con expulsión LRU
 * (access-order), la espera a un fetch en vuelo tiene un tiempo máximo, y las
 * resoluciones en segundo plano corren en un pool propio con backlog acotado.
 */
final class CapeLookup {

    /** Resultado presente. */
    static final long HAS_CAPE_TTL = TimeUnit.SECONDS.toNanos(15);
    /** Ausente. */
    static final long NO_CAPE_TTL = TimeUnit.SECONDS.toNanos(15);
    /**
     * Tras una falla la entrada propia se conserva solo este tiempo: la capa
     * sobrevive a un fallo momentáneo de la red.
     */
    static final long ERROR_TTL = TimeUnit.SECONDS.toNanos(3);

    /** Tope de entradas del cache (LRU). */
    static final int MAX_CACHE_ENTRIES = 4096;

    /** Pool de resoluciones en segundo plano (peek-and-refresh): acotado. */
    static final int BACKGROUND_THREADS = 4;
    /**
     * With AbortPolicy, once 4 threads are busy and 64 tasks are queued, execute throws.
     * peekAndRefresh catches that.
     */
    static final int BACKGROUND_QUEUE = 64;

    /** Espera máxima a un fetch en vuelo del mismo UUID. */
    static final long MERGE_WAIT_NANOS = TimeUnit.SECONDS.toNanos(20);

    /**
     * cape == null caches an absence. expiresAt is on the injected clock, in nanoseconds.
     */
    private record Entry(CapeInfo cape, long expiresAt) {}

    private final Function<String, CapeApi.Result> fetcher;
    private final LongSupplier clock;
    private final Executor background;
    private final long mergeWaitNanos;

    private final Map<String, Entry> cache;
    private final ConcurrentHashMap<String, CompletableFuture<CapeApi.Result>> inFlight = new ConcurrentHashMap<>();
    private final Set<String> refreshing = ConcurrentHashMap.newKeySet();

    /** Reloj monótono real y pool propio. */
    CapeLookup(Function<String, CapeApi.Result> fetcher) {
        this(fetcher, System::nanoTime, boundedBackgroundPool());
    }

    CapeLookup(Function<String, CapeApi.Result> fetcher, LongSupplier clock, Executor background) {
        this(fetcher, clock, background, MAX_CACHE_ENTRIES, MERGE_WAIT_NANOS);
    }

    CapeLookup(Function<String, CapeApi.Result> fetcher, LongSupplier clock, Executor background,
               int maxCacheEntries, long mergeWaitNanos) {
        this.fetcher = fetcher;
        this.clock = clock;
        this.background = background;
        this.mergeWaitNanos = mergeWaitNanos;
        // Access-order (true) makes get() move an entry to the tail, which is what turns this into
        // LRU. Because get() mutates the map, every access goes through the synchronized wrapper.
        this.cache = Collections.synchronizedMap(new LinkedHashMap<String, Entry>(256, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
                // Checked after each put: the entry over the limit (the least recently used) is
                // evicted, so size never exceeds maxCacheEntries.
                return size() > maxCacheEntries;
            }
        });
    }

    /** Pool dedicado, acotado y con threads daemon para las resoluciones de render thread. */
    private static Executor boundedBackgroundPool() {
        AtomicInteger n = new AtomicInteger();
        ThreadPoolExecutor pool = new ThreadPoolExecutor(
                BACKGROUND_THREADS, BACKGROUND_THREADS, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(BACKGROUND_QUEUE),
                r -> {
                    Thread t = new Thread(r, "jalrinex-cape-lookup-" + n.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                },
                new ThreadPoolExecutor.AbortPolicy());
        // Idle threads, core ones included, exit after 30 s, so an unused pool holds no threads.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /** Tamaño actual del cache. */
    int cacheSize() {
        return cache.size();
    }

    /** Resolución bloqueante con cache, TTLs y coalescing de in-flight. */
    Optional<CapeInfo> resolve(String uuid) {
        Entry e = cache.get(uuid);
        // The difference is compared, not the raw values, so nanoTime wraparound still orders
        // correctly. An entry counts as expired from exactly expiresAt onward.
        if (e != null && clock.getAsLong() - e.expiresAt < 0) {
            return Optional.ofNullable(e.cape);
        }
        // After an error this returns the previously cached cape, if any, rather than empty.
        return Optional.ofNullable(store(uuid, fetchMerged(uuid)).cape);
    }

    /**
     * Para el render thread. Sirve lo que haya cacheado ({@code empty} si
     * nunca hubo dato) y refresca en segundo plano si venció. Si el pool
     * rechaza el refresco se libera la marca y se reintenta en el próximo
     * peek.
     */
    Optional<CapeInfo> peekAndRefresh(String uuid) {
        Entry e = cache.get(uuid);
        boolean fresh = e != null && clock.getAsLong() - e.expiresAt < 0;
        // The refreshing set allows at most one queued or running background refresh per UUID.
        if (!fresh && refreshing.add(uuid)) {
            try {
                background.execute(() -> {
                    try {
                        resolve(uuid);
                    } finally {
                        refreshing.remove(uuid);
                    }
                });
            } catch (Throwable t) {
                // Pool saturado o rechazado: se reintenta en un próximo peek.
                refreshing.remove(uuid);
            }
        }
        // A stale entry is still served while the refresh runs, so the render thread keeps the
        // last known cape.
        return Optional.ofNullable(e == null ? null : e.cape);
    }

    /** Coalescing por UUID con espera acotada al fetch en vuelo ajeno. */
    private CapeApi.Result fetchMerged(String uuid) {
        CompletableFuture<CapeApi.Result> mine = new CompletableFuture<>();
        // The first caller to register becomes the producer; later ones wait on its future.
        CompletableFuture<CapeApi.Result> existing = inFlight.putIfAbsent(uuid, mine);
        if (existing != null) {
            return awaitMerged(existing);
        }
        try {
            // Ante cualquier Throwable se completa igual mine para no
            // colgar a ningún esperante.
            CapeApi.Result r = fetcher.apply(uuid);
            // A null from the fetcher is treated as an error, so store always sees a status.
            if (r == null) {
                r = CapeApi.Result.error();
            }
            mine.complete(r);
            return r;
        } catch (Throwable t) {
            CapeApi.Result r = CapeApi.Result.error();
            mine.complete(r);
            return r;
        } finally {
            // Removes only its own future. It runs after completion, so the next caller starts a
            // new fetch instead of reading a finished one.
            inFlight.remove(uuid, mine);
        }
    }

    /**
     * Espera acotada: el productor siempre completa su future; el tope de
     * tiempo es por si ese productor quedara colgado.
     */
    private CapeApi.Result awaitMerged(CompletableFuture<CapeApi.Result> existing) {
        try {
            CapeApi.Result r = existing.get(mergeWaitNanos, TimeUnit.NANOSECONDS);
            return r == null ? CapeApi.Result.error() : r;
        } catch (InterruptedException e) {
            // Restore the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
            return CapeApi.Result.error();
        } catch (TimeoutException | ExecutionException | RuntimeException e) {
            return CapeApi.Result.error();
        }
    }

    private Entry store(String uuid, CapeApi.Result r) {
        long now = clock.getAsLong();
        Entry previous = cache.get(uuid);
        Entry next;
        switch (r.status()) {
            case HAS_CAPE -> next = new Entry(r.cape(), now + HAS_CAPE_TTL);
            case NO_CAPE -> next = new Entry(null, now + NO_CAPE_TTL);
            // An error keeps the previous cape for ERROR_TTL. For example, cape X failing at t
            // stays cached until t+3 s, then the next resolve fetches again. With no previous
            // entry, it caches an absence for 3 s.
            default -> next = new Entry(previous == null ? null : previous.cape(), now + ERROR_TTL);
        }
        cache.put(uuid, next);
        return next;
    }
}
