/*
 * Keeps one map of cached values per ThreadCache scope, which the class's own comment describes as
 * a single action. The static get() finds or creates the shared instance under a fixed ThreadCache
 * key, and the instance methods read and write its map. The three-argument get nests a second map
 * under an outer key, fills it lazily from a supplier, and also remembers null results.
 */
package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;

/**
 * 本地线程缓存
 */
public class ActionLocalCache {

    /**
     * Holds both the plain values written by put and the inner maps created by the three-argument
     * get, so one key must not be used for both.
     */
    private Map<String, Object> cache = new HashMap<>();

    private ActionLocalCache() {}

    /**
     * 获取缓存对象 该对象只存在于单次action中
     */
    public static ActionLocalCache get() {
        // Because the key is fixed, every caller sharing the ThreadCache scope gets the same
        // instance; only the first call creates and registers it.
        String threadCacheKey = "kd.fi.er.business.utils.ActionLocalCache.get()";
        ActionLocalCache localCache = null;
        if(ThreadCache.exists( threadCacheKey)) {
            localCache = (ActionLocalCache) ThreadCache.get(threadCacheKey);
        } else {
            localCache = new ActionLocalCache();
            ThreadCache.put(threadCacheKey, localCache);
        }
        return localCache;
    }

    /**
     * 缓存放置值
     *
     * @param key   键值
     * @param value 数据
     */
    public void put(String key, Object value) {
        cache.put(key, value);
    }

    /**
     * 使用指定的key获取缓存数据
     *
     * @param key 缓存key
     * @return 缓存数据
     */
    public Object get(String key) {
        return cache.get(key);
    }

    /**
     * 获取缓存数据的值，如果不存在提供 supplier 的值
     *
     * @param outerKey key键
     * @param innerKey 缓存key
     * @param fn       获取缓存的值
     */
    public Object get(String outerKey, Object innerKey, Supplier<Object> fn) {
        Object value = null;
        // A null inner key bypasses caching entirely: the supplier runs on every call and nothing
        // is stored.
        if (innerKey == null) {
            return fn.get();
        }

        // The cast assumes any value under outerKey was created here as a map; a plain value put
        // under the same key would throw ClassCastException.
        Map<Object, Object> map = (Map<Object, Object>) cache.get(outerKey);
        if (map == null) {
            map = new HashMap<>();
            cache.put(outerKey, map);
        }
        value = map.get(innerKey);
        if (value == null) {
            value = fn.get();
            // A null supplier result is stored as the NULL_OBJECT marker so the supplier is not
            // called again for this key; a lookup that finds nothing runs once, and later calls
            // return null from the cache.
            if (value == null) {
                value = ErConstants.NULL_OBJECT;
            }
            map.put(innerKey, value);
        }
        // The reference comparison turns the marker back into null, so callers never receive it.
        if (ErConstants.NULL_OBJECT == value) {
            value = null;
        }
        return value;
    }
}
