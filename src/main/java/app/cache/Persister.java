package app.cache;

import androidx.annotation.Nullable;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * A store of values under string keys.
 */
public interface Persister {
    void save(String key, Object obj);

    /** The value under key, or null when none is stored. */
    @Nullable
    <T> T load(String key, Class<T> type);

    @Nullable
    <T> T loadWithType(String key, Type type);

    /**
     * Every stored value by its key.
     */
    Map<String, Object> getDump();

    void remove(String key);

    void clear();
}
