/*
 * Converts objects to and from JSON text, files, streams and byte arrays through one static Gson
 * that registerTypes builds and every read and write helper uses, so registerTypes has to run
 * first. The public helpers catch any Throwable and print it. The readers then return null,
 * fromJsonList returns an empty list and the writers do nothing. Types implementing
 * UnknownFieldsHolder get an adapter. It turns their JSON into a generic map and decodes the model
 * from that map with a second, plain Gson. On writing, it lays the model's own fields over the
 * stored map.
 */
package app.store;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonHelper {
    /**
     * Stays null until registerTypes assigns it. Each call replaces it completely, so types passed
     * to an earlier call lose their adapter.
     */
    private static Gson gson;

    public static Gson getGson() {
        return gson;
    }

    /**
     * Used in finally blocks, so a failing close is only printed and does not replace the result
     * already computed.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts a parsed object recursively through toJavaValue: nested objects become maps and
     * arrays become lists.
     */
    private static Map<String, Object> toMap(JsonObject map) {
        ArrayMap<String, Object> newMap = new ArrayMap<>();
        for (Map.Entry<String, JsonElement> e : map.entrySet()) {
            newMap.put(e.getKey(), toJavaValue(e.getValue()));
        }
        return newMap;
    }

    // Numbers become BigInteger, or BigDecimal when they are not integral.
    private static Object toJavaValue(JsonElement value) {
        if (value.isJsonObject()) {
            return toMap(value.getAsJsonObject());
        }
        if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            List<Object> list = new ArrayList<>(array.size());
            Iterator<JsonElement> it = array.iterator();
            while (it.hasNext()) {
                list.add(toJavaValue(it.next()));
            }
            return list;
        } else if (value.isJsonNull()) {
            return null;
        } else {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isString()) {
                return primitive.getAsString();
            }
            // Any primitive that is neither boolean nor string is a number. Its text is tried as
            // an integer first: "42" gives BigInteger 42, while "1.5" or "1e3" makes BigInteger
            // throw and falls through to BigDecimal.
            String n = primitive.getAsString();
            try {
                return new BigInteger(n);
            } catch (NumberFormatException e) {
                return new BigDecimal(n);
            }
        }
    }

    /**
     * Builds the inner Gson handed to each adapter. It has no hierarchy adapters, so serializing a
     * model through it does not re-enter UnknownAwareAdapter. Raw Map values decode through toMap.
     */
    private static Gson createDefaultGson() {
        GsonBuilder gb = new GsonBuilder();
        gb.disableHtmlEscaping();
        gb.registerTypeAdapter(Map.class, new JsonDeserializer<Map>() {
            public Map deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
                return JsonHelper.toMap(jsonElement.getAsJsonObject());
            }
        });
        return gb.create();
    }

    /**
     * With no types, the result is a plain Gson with HTML escaping off. Each listed type, and its
     * subtypes through the hierarchy registration, is handled by UnknownAwareAdapter. nullSafe
     * lets a null value write as JSON null, and a JSON null read as null, without reaching the
     * adapter.
     */
    @SafeVarargs
    public static void registerTypes(Class<? extends UnknownFieldsHolder>... types) {
        GsonBuilder gb = new GsonBuilder();
        gb.disableHtmlEscaping();
        Gson g = createDefaultGson();
        for (Class<? extends UnknownFieldsHolder> type : types) {
            gb.registerTypeHierarchyAdapter(type, new UnknownAwareAdapter(type, g).nullSafe());
        }
        gson = gb.create();
    }

    /**
     * Returns null when the file cannot be opened or parsed. The reader is closed in every case.
     */
    public static <T> T readFile(File file, Class<T> tClass) {
        BufferedReader reader = null;
        T result = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            result = gson.fromJson(reader, tClass);
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            closeQuietly(reader);
        }
        return result;
    }

    /**
     * Same as the Class overload, but for generic types such as a TypeToken's getType().
     */
    public static <T> T readFile(File file, Type type) {
        BufferedReader reader = null;
        T result = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            result = gson.fromJson(reader, type);
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            closeQuietly(reader);
        }
        return result;
    }

    /**
     * Closes the caller's stream whether or not decoding succeeds. The reader uses the platform
     * default charset.
     */
    public static <T> T readStream(InputStream stream, TypeToken<T> typeToken) {
        try {
            return gson.fromJson(new InputStreamReader(stream), typeToken.getType());
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        } finally {
            closeQuietly(stream);
        }
    }

    public static <T> T readStream(InputStream stream, Class<T> type) {
        try {
            return gson.fromJson(new InputStreamReader(stream), type);
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        } finally {
            closeQuietly(stream);
        }
    }

    public static <T> T readStream(InputStream stream, Type type) {
        try {
            return gson.fromJson(new InputStreamReader(stream), type);
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        } finally {
            closeQuietly(stream);
        }
    }

    public static <T> T fromJson(String json, TypeToken<T> typeToken) {
        T t = null;
        try {
            t = gson.fromJson(json, typeToken.getType());
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return t;
    }


    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
    }

    /**
     * Wraps the array in a stream and reuses readStream, so a parse failure also gives null.
     */
    public static <T> T fromBytes(byte[] bytes, TypeToken<T> typeToken) {
        return readStream(new ByteArrayInputStream(bytes), typeToken);
    }

    public static <T> T fromBytes(byte[] bytes, Class<T> type) {
        return readStream(new ByteArrayInputStream(bytes), type);
    }

    public static <T> T fromBytes(byte[] bytes, Type type) {
        return readStream(new ByteArrayInputStream(bytes), type);
    }

    /**
     * The returned iterator holds the reader over the stream. Nothing here closes it, so the
     * caller releases it with close().
     */
    public static <T> ObjectLineIterator<T> streamObjects(InputStream stream, Class<T> type) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        try {
            return new ObjectLineIterator.ReaderIterator<>(reader, type);
        } catch (Throwable th) {
            th.printStackTrace();
            return new ObjectLineIterator.EmptyIterator<>();
        }
    }

    /**
     * A parse failure gives Collections.emptyList(), which cannot be modified, instead of null.
     */
    public static <T> List<T> fromJsonList(String json, TypeToken<List<T>> typeToken) {
        List<T> result;
        try {
            result = (List) gson.fromJson(json, typeToken.getType());
        } catch (Throwable th) {
            th.printStackTrace();
            result = Collections.emptyList();
        }
        return result;
    }

    public static String toJson(Object object) {
        String result = null;
        try {
            result = gson.toJson(object);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return result;
    }

    public static void writeFile(Object object, File file) {
        try {
            // mkdirs creates any missing parent directories plus a directory at the file's own
            // path. delete then removes that empty directory, or the previous file, so
            // createNewFile starts a fresh empty file.
            file.mkdirs();
            file.delete();
            file.createNewFile();
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            try {
                gson.toJson(object, writer);
            } finally {
                // The writer is closed even when toJson throws.
                closeQuietly(writer);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Flushes but does not close the stream, which stays with the caller. Characters are encoded
     * in the platform default charset.
     */
    public static void writeStream(Object object, OutputStream stream) {
        OutputStreamWriter writer = new OutputStreamWriter(stream);
        try {
            gson.toJson(object, writer);
            writer.flush();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public static byte[] toBytes(Object object) {
        byte[] result = null;
        try {
            // getBytes uses the platform default charset.
            result = gson.toJson(object).getBytes();
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return result;
    }

    /**
     * Links a model to its raw JSON. read keeps every field of the input object in the holder's
     * map, known ones included. write lays the model's current fields over that map, so fields the
     * model does not declare survive a round trip.
     */
    private static final class UnknownAwareAdapter<T extends UnknownFieldsHolder> extends TypeAdapter<T> {
        final Class<T> type;
        final Gson gson;

        UnknownAwareAdapter(Class<T> type, Gson gson) {
            this.type = type;
            this.gson = gson;
        }

        // Known fields take precedence over the stored unknown ones.
        public void write(JsonWriter out, T value) {
            Map<String, Object> unknown = value.getUnknownElements();
            // Cleared so that the inner Gson, which omits null fields by default, leaves the
            // stored map out of the model's own output. It is put back once writing is done.
            value.setUnknownElements(null);
            // The model goes through the inner Gson, which has no hierarchy adapter, then back to
            // a tree and through toMap so it can be merged key by key.
            JsonObject o = JsonParser.parseString(this.gson.toJson(value)).getAsJsonObject();
            Map<String, Object> map = JsonHelper.toMap(o);
            if (unknown != null && !unknown.isEmpty()) {
                Map<String, Object> merged = new ArrayMap<>();
                merged.putAll(unknown);
                // Example: a stored {"a":1,"x":2} and a model field a that is now 5 give a=5 and
                // x=2.
                merged.putAll(map);
                map = merged;
            }
            JsonHelper.gson.toJson(map, Map.class, out);
            value.setUnknownElements(unknown);
        }

        public T read(JsonReader in) {
            // The whole input object is read as a tree, so the resulting map holds the known
            // fields as well as the unknown ones.
            JsonObject element = JsonParser.parseReader(in).getAsJsonObject();
            Map<String, Object> unknown = JsonHelper.toMap(element);
            // The map is re-encoded to a string and decoded into the model type by the inner Gson.
            // BigInteger and BigDecimal values are written back as plain JSON numbers.
            T res = this.gson.fromJson(JsonHelper.toJson(unknown), this.type);
            res.setUnknownElements(unknown);
            return res;
        }
    }
}
