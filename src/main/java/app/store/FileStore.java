/*
 * Implements CacheStorage with JSON files, using the File itself as the key. save overwrites the
 * file through JsonHelper, and both loads return null when the file is absent or cannot be read.
 */
package app.store;

import app.cache.CacheStorage;

import java.io.File;
import java.lang.reflect.Type;

public class FileStore implements CacheStorage {
    @Override
    public void save(File key, Object value) {
        JsonHelper.writeFile(value, key);
    }

    @Override
    public <T> T load(File key, Class<T> clazz) {
        if (key.exists()) {
            return JsonHelper.readFile(key, clazz);
        }
        return null;
    }

    @Override
    public <T> T loadType(File key, Type type) {
        if (key.exists()) {
            return JsonHelper.readFile(key, type);
        }
        return null;
    }
}
