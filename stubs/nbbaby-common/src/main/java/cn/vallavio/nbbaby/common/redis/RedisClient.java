/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.redis;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * An in-process key-value store with per-key expiry and hashes. It hands back the very object
 * stored. No Redis server is used.
 */
public class RedisClient {

    private static final Map<String, Entry> STORE = new ConcurrentHashMap<>();

    private record Entry(Object value, long expireAtMillis) {
        boolean expired() {
            return System.currentTimeMillis() >= expireAtMillis;
        }
    }

    private static Entry entry(String key) {
        Entry entry = STORE.get(key);
        if (entry != null && entry.expired()) {
            STORE.remove(key, entry);
            return null;
        }
        return entry;
    }

    private static void put(String key, Object value, long millis) {
        STORE.put(key, new Entry(value, System.currentTimeMillis() + millis));
    }

    public static Object get(String key) {
        Entry entry = entry(key);
        return entry == null ? null : entry.value();
    }

    public static void set(String key, Object value, long seconds) {
        put(key, value, TimeUnit.SECONDS.toMillis(seconds));
    }

    public static void setSecond(String key, Object value, long seconds) {
        set(key, value, seconds);
    }

    public static void setMin(String key, Object value, int minutes) {
        put(key, value, TimeUnit.MINUTES.toMillis(minutes));
    }

    /**
     * true when this call set the key.
     */
    public static boolean setIfAbsent(String key, Object value, long timeout, TimeUnit unit) {
        Entry fresh = new Entry(value, System.currentTimeMillis() + unit.toMillis(timeout));
        return STORE.compute(key, (k, old) -> old == null || old.expired() ? fresh : old) == fresh;
    }

    public static void setExpireAt(String key, Object value, LocalDateTime expireAt) {
        STORE.put(key, new Entry(value, expireAt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()));
    }

    public static boolean del(String key) {
        return STORE.remove(key) != null;
    }

    public static boolean hasKey(String key) {
        return entry(key) != null;
    }

    @SuppressWarnings("unchecked")
    public static Object hget(String key, String field) {
        Object hash = get(key);
        return hash instanceof Map ? ((Map<String, Object>) hash).get(field) : null;
    }

    /**
     * Sets a field of the hash and gives the whole hash the expiry.
     */
    @SuppressWarnings("unchecked")
    public static void hset(String key, String field, Object value, long seconds) {
        Object hash = get(key);
        Map<String, Object> map = hash instanceof Map ? (Map<String, Object>) hash : new ConcurrentHashMap<>();
        map.put(field, value);
        set(key, map, seconds);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getList(String key, Class<T> clazz) {
        return (List<T>) get(key);
    }

    public static void setList(String key, List<?> list, int seconds) {
        set(key, list, seconds);
    }
}
