// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubeInitializationResult
// (the library is not served here): the outcome of reaching the YouTube service.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING;

    /**
     * Whether the user can fix the failure (by installing or updating the YouTube app). No YouTube
     * service is had here, so nothing the user does can fix it.
     */
    public boolean isUserRecoverableError() {
        return false;
    }

    /** A dialog that names the failure; the request code is kept for the caller's result. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage(name())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
