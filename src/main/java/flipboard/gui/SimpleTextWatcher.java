package flipboard.gui;

import android.text.TextWatcher;

/**
 * A {@link TextWatcher} that only asks for {@link #afterTextChanged}; the other two callbacks do nothing.
 */
public abstract class SimpleTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
