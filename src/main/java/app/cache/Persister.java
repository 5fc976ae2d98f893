package app.cache;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * A store of values under string keys.
 */
public interface Persister {
    void save(String key, Object obj);

    <T> T load(String key, Class<T> type);

    <T> T loadWithType(String key, Type type);

    /**
     * Every stored value by its key.
     */
    Map<String, Object> getDump();

    void remove(String key);

    void clear();
}
