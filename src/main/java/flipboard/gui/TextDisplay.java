package flipboard.gui;

/**
 * interface for elements that display text
 */
public interface TextDisplay {
    /**
     * These signatures match TextView's, so a TextView subclass can implement this directly.
     */
    void setText(CharSequence text);
    void setTextColor(int color);
    void setVisibility(int visibility);
}
