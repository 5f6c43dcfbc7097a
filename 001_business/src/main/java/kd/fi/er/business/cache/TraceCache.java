/*
 * A key/value cache tied to a trace id. Callers check isCurrentTrace first and, when it is false,
 * call clearAndSetTraceId before get or put, so that entries from an earlier trace are dropped
 * before reuse.
 */
package kd.fi.er.business.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;

/**
 * 按调用链(trace)缓存: 只在同一次调用链内复用, 调用链变化时清空
 */
public class TraceCache<K, V> {

    private final Map<K, V> cache = new HashMap<>();

    private String traceId;

    public boolean isCurrentTrace() {
        // False before the first clearAndSetTraceId, because traceId starts as null.
        return traceId != null && Objects.equals(traceId, RequestContext.get().getTraceId());
    }

    public void clearAndSetTraceId() {
        cache.clear();
        traceId = RequestContext.get().getTraceId();
    }

    public boolean containKey(K key) {
        return cache.containsKey(key);
    }

    public V get(K key) {
        return cache.get(key);
    }

    public void put(K key, V value) {
        cache.put(key, value);
    }
}
