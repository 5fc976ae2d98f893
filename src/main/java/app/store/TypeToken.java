package app.store;

/**
 * Carries a generic type to the readers, which pass getType() on to Gson.
 */
public class TypeToken<T> extends app.store.TypeToken<T> {}
