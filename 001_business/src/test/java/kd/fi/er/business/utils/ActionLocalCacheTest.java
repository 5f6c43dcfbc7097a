/*
 * Checks that ActionLocalCache.get gives one cache per thread. It also checks that the cache's get
 * with a type, an inner key and a supplier keeps one result per type and key, null included, while
 * a null inner key is not kept. Values stored with plain put are read back from the same
 * per-thread cache.
 */
package kd.fi.er.business.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ActionLocalCacheTest {
    @Test
    public void memoizesPerThreadIncludingNullResults() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        ActionLocalCache cache = ActionLocalCache.get();
        cache.put("user", "u1");

        assertEquals("v", cache.get("rate", 1L, () -> { calls.incrementAndGet(); return "v"; }));
        // Same thread, type and key, so the cached v is returned and the supplier producing w is
        // not called.
        assertEquals("v", ActionLocalCache.get().get("rate", 1L, () -> { calls.incrementAndGet(); return "w"; }));
        assertNull(cache.get("rate", 2L, () -> { calls.incrementAndGet(); return null; }));
        // The null stored for key 2 counts as cached, so late is never produced and the call count
        // stays at two.
        assertNull(cache.get("rate", 2L, () -> { calls.incrementAndGet(); return "late"; }));
        assertEquals(2, calls.get());
        assertEquals("u1", ActionLocalCache.get().get("user"));

        // A pool thread is expected to get a cache instance of its own.
        ActionLocalCache other = CompletableFuture.supplyAsync(ActionLocalCache::get).get();
        assertNotSame(cache, other);
        assertSame(cache, ActionLocalCache.get());
    }

    @Test
    public void nullInnerKeyIsNotCached() {
        AtomicInteger calls = new AtomicInteger();
        ActionLocalCache.get().get("nokey", null, calls::incrementAndGet);
        // Both calls run the supplier, so the second call returns 2.
        assertEquals(2, ActionLocalCache.get().get("nokey", null, calls::incrementAndGet));
    }
}
