/*
 * Opens the URL from a lengthen-URL result: flipboard-scheme URLs go to the app's URL handler, and
 * anything else goes out through an ACTION_VIEW intent. isSuccessful checks that a URL is present,
 * since openLengthenedUrl reads it without checking.
 */
package flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import flipboard.model.LengthenURLResponse;
import flipboard.service.FlipboardUrlHandler;

public class LengthenedUrlHandler {
    public static void openLengthenedUrl(Context activity, LengthenURLResponse.Result result, String navFrom, Intent intentFromAnotherActivity) {
        Uri parsedUri = Uri.parse(result.url);
        if (parsedUri.getScheme().equals("flipboard")) {
            FlipboardUrlHandler.handleUrl(activity, parsedUri, navFrom, intentFromAnotherActivity);
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(parsedUri));
        }
    }

    public static boolean isSuccessful(LengthenURLResponse response) {
        return response != null && response.success && response.result != null && response.result.url != null;
    }
}
