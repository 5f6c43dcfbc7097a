// Stand-in for the host platform: values kept for the request served on the current thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static boolean exists(String key) {
        return VALUES.get().containsKey(key);
    }

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    /** Called by the host when a request ends. */
    public static void clear() {
        VALUES.get().clear();
    }
}
