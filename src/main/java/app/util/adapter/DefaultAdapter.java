package app.util.adapter;

/** The adapter used when nothing more specific is set; see Adapter. */
public class DefaultAdapter implements Adapter {
}
