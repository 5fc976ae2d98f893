/*
 * Data callback for account requests that, when asked to log in again, opens the login screen for
 * the named service with a relogin origin.
 */
package flipboard.service;

import android.content.Intent;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;

import java.util.Map;

/**
 * A data callback that prepares a new login to a service from its activity.
 */
public abstract class ServiceReloginTask implements AccountStore.DataCallback<Map<String, Object>> {

    /**
     * Returns the activity that should host the login; it may be null.
     */
    protected abstract FlipboardActivity getActivity();

    public void relogin(final String service, String idOrDomain) {
        // The check runs on the main thread and opens the login screen only if the activity exists
        // and is resumed at that moment, so background screens never start it.
        FlipboardManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                FlipboardActivity activity = getActivity();
                if (activity != null && activity.isResumed()) {
                    Intent serviceLoginIntent = new Intent(activity, ServiceLoginActivity.class);
                    serviceLoginIntent.putExtra("service", service);
                    serviceLoginIntent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                    activity.startActivity(serviceLoginIntent);
                }
            }
        });
    }
}
