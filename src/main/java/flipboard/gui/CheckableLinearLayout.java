/*
 * Lets a whole row act as Checkable by forwarding isChecked, setChecked and toggle to one child
 * view found after inflation.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import app.AppResources.IdRes;

/**
 * LinearLayout that is checkable by delegating to a checkable child view.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

	/**
	 * Set only in onFinishInflate, so the Checkable methods work only after inflation finishes.
	 */
	private Checkable checkable;

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isChecked() {
        return checkable.isChecked();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child with this id must implement Checkable or the cast throws.
        checkable = (Checkable) findViewById(IdRes.checkable);
    }

    public void setChecked(boolean b) {
        checkable.setChecked(b);
    }

    public void toggle() {
        checkable.toggle();
    }
}
