package com.jalrinex.capes.agent;

import org.junit.jupiter.api.Test;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Drives CapeLookup with a hand-moved clock, a queue of canned API answers and a list that
 * collects background tasks instead of running them, so TTLs, background refresh, fetch sharing
 * and eviction can be traced step by step.
 */
class CapeLookupTest {

    static final CapeInfo X = CapeInfo.validated("x", "x", "X", "a".repeat(64), "http://h/x.png");
    final AtomicLong clock = new AtomicLong(1000);
    final AtomicInteger fetches = new AtomicInteger();
    final Queue<CapeApi.Result> answers = new ArrayDeque<>();
    final List<Runnable> background = new ArrayList<>();
    /**
     * With the 2 passed here, the eviction test sees at most two cached entries.
     */
    final CapeLookup lookup = new CapeLookup(uuid -> {
        fetches.incrementAndGet();
        return answers.poll();
    }, clock::get, background::add, 2, CapeLookup.MERGE_WAIT_NANOS);

    @Test
    void ttlsHoldAndAnErrorKeepsTheLastCapeForErrorTtl() {
        // Trace: fetch 1 caches X; HAS_CAPE_TTL - 1 later it is still served; at HAS_CAPE_TTL it
        // refetches, gets an error and keeps serving X; ERROR_TTL later a noCape answer replaces
        // it, three fetches in all.
        answers.add(CapeApi.Result.hasCape(X));
        assertEquals(Optional.of(X), lookup.resolve("u"));
        clock.addAndGet(CapeLookup.HAS_CAPE_TTL - 1);
        assertEquals(Optional.of(X), lookup.resolve("u"));
        assertEquals(1, fetches.get());
        clock.addAndGet(1);
        answers.add(CapeApi.Result.error());
        assertEquals(Optional.of(X), lookup.resolve("u"));
        clock.addAndGet(CapeLookup.ERROR_TTL - 1);
        assertEquals(Optional.of(X), lookup.resolve("u"));
        assertEquals(2, fetches.get());
        clock.addAndGet(1);
        answers.add(CapeApi.Result.noCape());
        assertEquals(Optional.empty(), lookup.resolve("u"));
        assertEquals(3, fetches.get());
    }

    @Test
    void peekServesWhatIsCachedAndRefreshesOnceInTheBackground() {
        // Nothing cached: both peeks return empty at once, and one refresh task is queued for the
        // two calls.
        assertEquals(Optional.empty(), lookup.peekAndRefresh("u"));
        assertEquals(Optional.empty(), lookup.peekAndRefresh("u"));
        assertEquals(1, background.size());
        answers.add(CapeApi.Result.hasCape(X));
        // Running the queued task fills the cache, so the next peek serves X and queues nothing.
        background.remove(0).run();
        assertEquals(Optional.of(X), lookup.peekAndRefresh("u"));
        assertTrue(background.isEmpty());
        // Once the entry reaches HAS_CAPE_TTL, peek still serves the old X and queues one refresh.
        clock.addAndGet(CapeLookup.HAS_CAPE_TTL);
        assertEquals(Optional.of(X), lookup.peekAndRefresh("u"));
        assertEquals(1, background.size());
    }

    @Test
    void concurrentResolvesOfOneUuidShareOneFetch() throws Exception {
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The fetcher blocks until released, so the second resolve arrives while the first fetch
        // is in flight.
        CapeLookup slow = new CapeLookup(uuid -> {
            fetches.incrementAndGet();
            entered.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return CapeApi.Result.hasCape(X);
        }, clock::get, Runnable::run);
        var threads = Executors.newCachedThreadPool();
        var first = CompletableFuture.supplyAsync(() -> slow.resolve("u"), threads);
        entered.await();
        var second = CompletableFuture.supplyAsync(() -> slow.resolve("u"), threads);
        // Gives the second resolve time to start waiting before the fetch is released.
        Thread.sleep(200);
        release.countDown();
        assertEquals(Optional.of(X), first.get());
        assertEquals(Optional.of(X), second.get());
        assertEquals(1, fetches.get());
        threads.shutdown();
    }

    @Test
    void theLeastRecentlyUsedEntryIsEvicted() {
        for (int i = 0; i < 5; i++) {
            answers.add(CapeApi.Result.hasCape(X));
        }
        // Trace: a and b fetched (2 fetches), a hit and now most recent, c fetched (3) and b
        // evicted; then a is still a hit while b must be fetched again (4).
        lookup.resolve("a");
        lookup.resolve("b");
        lookup.resolve("a");
        lookup.resolve("c");
        assertEquals(2, lookup.cacheSize());
        assertEquals(3, fetches.get());
        lookup.resolve("a");
        assertEquals(3, fetches.get());
        lookup.resolve("b");
        assertEquals(4, fetches.get());
    }
}
