/*
 * Creates one DefaultAdapter when the class initializes and shares it through a static field.
 */
package app.resources;

import app.util.adapter.Adapter;
import app.util.adapter.DefaultAdapter;

public final class SharedAdapterHolder {
    public static final Adapter sharedAdapter = new DefaultAdapter();
}
