/*
 * Turns the answer to a storage permission request into the next step of an image upload: a denial
 * throws, which reaches the subscriber as an error, while a grant requests a reserved URL on the
 * io scheduler and maps the response through FlapResultToUpload with the stored image path.
 */
package flipboard.gui;

import flipboard.service.FlipboardManager;
import flipboard.util.PendingUpload;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

class ReserveUrlOnPermission implements Function<Boolean, Observable<PendingUpload>> {
    final MagazineShareSheet shareSheet;
    final String imagePath;

    ReserveUrlOnPermission(MagazineShareSheet shareSheet, String imagePath) {
        this.shareSheet = shareSheet;
        this.imagePath = imagePath;
    }

    @Override
    public Observable<PendingUpload> apply(Boolean granted) {
        if (!granted) {
            throw new RuntimeException("User denied permission!");
        }
        return FlipboardManager.getInstance().getFlapClient().getNetwork()
                .reserveUrl()
                .subscribeOn(Schedulers.io())
                .map(new FlapResultToUpload(this));
    }
}
