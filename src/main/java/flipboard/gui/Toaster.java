/*
 * A Toast showing a custom layout with an optional icon and a message, plus static helpers that
 * route messages to an activity's message helper. The constructor inflates the layout into a
 * FrameLayout, finds the icon and text views, and applies the initial icon and message.
 * showWithIcon, showInfo and showError set both and show the toast. hide() collapses the container
 * and clears its content, and show() makes it visible again, so one instance can be reused.
 */
package flipboard.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.AppResources.DrawableResIds;
import app.AppResources.IdRes;
import app.AppResources.LayoutRes;
import flipboard.activities.FlipboardActivity;
import flipboard.service.FlipboardManager;

/**
 * a Toast with a custom layout, and easier APIs for showing icon + text.
 */
public class Toaster extends Toast {
    private final ViewGroup container;
    private final ImageView iconView;
    private final TextView messageView;

    public Toaster(Context context) {
        this(context, null);
    }

    public Toaster(Context context, String message) {
        this(context, 0, message);
    }

    /**
     * Both public constructors pass icon 0, so a new toaster starts with its icon hidden.
     */
    private Toaster(Context context, int icon, String message) {
        super(context);

        container = new FrameLayout(context);
        // Inflates into the FrameLayout, which becomes the toast's view. The icon and text views
        // are looked up inside it and may be null if the layout lacks those ids, which the setters
        // check.
        View.inflate(context, LayoutRes.toast, container);
        setView(container);

        iconView = container.findViewById(IdRes.toastIcon);
        messageView = container.findViewById(IdRes.toastText);

        setIcon(icon);
        setText(message);

        setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    }

    private void setIcon(int icon) {
        if (iconView != null) {
            // Icon 0 means no icon: the view is taken out of layout with GONE rather than left
            // empty.
            if (icon != 0) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(icon);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * show a quick info message on the main thread
     */
    public static void showInfoOnMain(final FlipboardActivity context, final String message) {
        if (context != null) {
            // Posted to the main thread, where the activity's message helper is used; a null
            // activity is ignored.
            FlipboardManager.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    context.getMessageHelper().showInfo(message);
                }
            });
        }
    }

    /**
     * show a quick message without an icon on the main thread
     */
    public static void showWarningOnMain(final FlipboardActivity context, final String message) {
        if (context != null) {
            FlipboardManager.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    context.getMessageHelper().showWithIcon(0, message);
                }
            });
        }
    }

    /**
     * show a quick error message on the main thread
     */
    public static void showErrorOnMain(final FlipboardActivity context, final String message) {
        if (context != null) {
            FlipboardManager.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    context.getMessageHelper().showError(message);
                }
            });
        }
    }

    /** Shows a plain message, without an icon, in the activity's message view. */
    public static void show(FlipboardActivity activity, String message) {
        // Calls the helper directly on the calling thread and needs a non-null activity, unlike
        // the OnMain variants.
        activity.getMessageHelper().showWithIcon(0, message);
    }

    public static void showToast(FlipboardActivity activity, String message) {
        show(activity, message);
    }

    public static void showMessage(FlipboardActivity activity, String message) {
        show(activity, message);
    }

    /** Success is shown with the info icon. */
    public static void showSuccess(FlipboardActivity activity, String message) {
        activity.getMessageHelper().showInfo(message);
    }

    public static void showError(FlipboardActivity activity, String message) {
        activity.getMessageHelper().showError(message);
    }

    public void hide() {
        // Hides the container, not the toast window, so show() has to undo it.
        this.container.setVisibility(View.GONE);
        this.setIcon(0);
        this.setText(null);
    }

    public void showWithIcon(int icon, String message) {
        this.setIcon(icon);
        this.setText(message);
        this.show();
    }

    public void showInfo(String message) {
        this.showWithIcon(DrawableResIds.infoIcon, message);
    }

    public void showError(String message) {
        this.showWithIcon(DrawableResIds.errorIcon, message);
    }

    /**
     * Sends text to the custom layout's text view rather than through Toast's own setText, which
     * works only with a toast built by makeText.
     */
    @Override
    public void setText(int resId) {
        if (this.messageView != null) {
            messageView.setText(resId);
        }
    }

    @Override
    public void show() {
        super.show();

        // Set after super.show so that a toaster collapsed by hide() appears again.
        this.container.setVisibility(View.VISIBLE);
    }

    @Override
    public void setText(CharSequence s) {
        if (this.messageView != null) {
            messageView.setText(s);
        }
    }

    /** Success is shown with the info icon. */
    public void showSuccess(String message) {
        this.showInfo(message);
    }

    /** Shows a plain message, without an icon. */
    public void show(String message) {
        showWithIcon(0, message);
    }
}
