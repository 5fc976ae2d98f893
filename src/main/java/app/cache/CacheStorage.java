package app.cache;

import java.io.File;
import java.lang.reflect.Type;

/**
 * Writes values to and reads them from files; a load gives null when there is nothing to read.
 */
public interface CacheStorage {
    void save(File key, Object value);

    <T> T load(File key, Class<T> clazz);

    <T> T loadType(File key, Type type);
}
