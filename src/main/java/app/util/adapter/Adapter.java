package app.util.adapter;

/**
 * The app-wide adapter that SharedAdapterHolder shares. No code calls members of it, so it
 * declares none.
 */
public interface Adapter {
}
