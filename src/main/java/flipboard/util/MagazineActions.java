/*
 * Runs magazine actions for the current user by handing each one to the shared account store or
 * the network client: delete, add or remove an item, unfollow, and reset the cover. Results go
 * back through the caller's callback or observer, except delete, which updates the local user and
 * signals the failure to the user itself. Removing an item needs a resolved magazine target and
 * that the user owns the section or wrote the item. getResizedImagePath picks a pixel budget by
 * screen resolution and sends the image through FlipUtil's resize.
 */
package flipboard.util;

import android.app.Activity;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.board.BoardMagazineActions;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserProfileRequest;
import flipboard.service.UserSession;
import flipboard.service.AccountStore.DataCallback;

import java.io.IOException;
import java.util.Map;

public class MagazineActions {
    /**
     * Shares FlipboardActivity's logger.
     */
    public static final FlipLog log = FlipboardActivity.log;

    // Delete a magazine
    public static void deleteMagazine(final FlipboardActivity activity, final String remoteId) {
        final FlipboardManager manager = FlipboardManager.getInstance();
        manager.getAccountStore().deleteMagazine(manager.getUser(), remoteId, new DataCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                log.debug("magazine deleted %s", result);
                // On success the magazine leaves the local user, then a profile request is emitted
                // so listeners refresh the user's profile.
                manager.getUser().removeMagazine(remoteId);
                UserSession.eventBus.emit(new UserProfileRequest(FlipboardManager.getInstance().getUser()));
            }

            @Override
            public void onFailure(String error) {
                // The toast needs the main thread, so it is posted there instead of shown from the
                // callback.
                manager.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        BoardMagazineActions.showDeleteFailedToast(activity);
                    }
                });
                log.debug("deleting magazine failed %s", error);
            }
        });
    }

    public static void addItemToMagazine(Section magazineSection, FeedItem item, DataCallback<Map<String, Object>> dataCallback) {
        FlipboardManager manager = FlipboardManager.getInstance();
        // Unlike removal, adding uses only the target in the section meta, with no fallback
        // lookup.
        final String remoteid = magazineSection.getMeta().getMagazineTarget();
        manager.getAccountStore().addToMagazine(manager.getUser(), remoteid, item, dataCallback);
    }

    public static void removeItemFromMagazine(Section magazineSection, FeedItem item, DataCallback<Map<String, Object>> dataCallback) {
        FlipboardManager manager = FlipboardManager.getInstance();
        String magazineTarget = FlipUtil.resolveMagazineTarget(magazineSection, item);
        // When the target is missing or the user neither owns the section nor wrote the item, only
        // an error is logged and the callback is never invoked.
        if (magazineTarget != null && (magazineSection.isOwnedBy(manager.getUser()) || item.isAuthor(manager.getUser()))) {
            manager.getAccountStore().removeFromMagazine(manager.getUser(), magazineTarget, item, dataCallback);
        } else {
            FlipLog.main.error("can't remove item %s from magazine %s", item.getTitle(), magazineTarget);
        }
    }

    public static void unfollowMagazine(Magazine magazine, DataCallback<Map<String, Object>> dataCallback) {
        FlipboardManager manager = FlipboardManager.getInstance();
        // The account store's add call is made on the magazine's target with a null item.
        manager.getAccountStore().addToMagazine(manager.getUser(), magazine.magazineTarget, null, dataCallback);
    }

    public static String getResizedImagePath(Activity activity, String imagePath) {
        int maxPixels;
        if (FlipboardManager.getInstance().getIoClient().isHighResolution()) {
            // 512*512*8 is 2,097,152 px on high-resolution clients; otherwise 512*384*3 is 589,824
            // px.
            maxPixels = 512 * 512 * 8;
        } else {
            maxPixels = 512 * 384 * 3;
        }
        try {
            imagePath = FlipUtil.resizeImageForShare(activity, imagePath, maxPixels);
        } catch (IOException e) {
            FlipLog.main.warnThrowable(e);
            // A failed resize returns null, not the original path.
            imagePath = null;
        }
        return imagePath;
    }

    /** Puts [magazine] back on the cover the server picks; [observer] hears the result. */
    public static void resetMagazineCover(Magazine magazine, final flipboard.service.Flap.TypedResultObserver<Map<String, Object>> observer) {
        FlipboardManager.getInstance().getFlapClient().getNetwork().resetMagazineCover(magazine.magazineTarget)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .subscribe(response -> {
                    if (response.success) {
                        observer.notifySuccess(new java.util.HashMap<String, Object>());
                    } else {
                        // A missing server message becomes an empty string; for a thrown error,
                        // String.valueOf turns a null message into the text "null".
                        observer.notifyFailure(response.errormessage != null ? response.errormessage : "");
                    }
                }, error -> observer.notifyFailure(String.valueOf(error.getMessage())));
    }
}
