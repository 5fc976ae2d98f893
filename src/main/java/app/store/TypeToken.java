/*
 * Lets generic types be passed as tokens whose getType() Gson decodes.
 */
package app.store;

public class TypeToken<T> extends com.google.gson.reflect.TypeToken<T> {}
