package flipboard.gui;

/**
 * The text calls shared by the app's text views, for code that only knows a view shows text.
 */
public interface FLTextIntf {
    void setText(CharSequence text);

    void setTextColor(int color);

    void setVisibility(int visibility);
}
