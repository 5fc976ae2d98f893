package flipboard.util;

/**
 * The names that metering tags a metered view's events with (see MeteredView): what kind of view
 * was read and how the reader left it.
 */
public final class MeteringHelper {
    private MeteringHelper() {
    }

    /** The kind of metered view. */
    public enum ViewType {
        article,
        video,
        audio
    }

    /** How the reader left a metered view. */
    public enum ExitPath {
        back_button,
        swipe,
        link
    }
}
