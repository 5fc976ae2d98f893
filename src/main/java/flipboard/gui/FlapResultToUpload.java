/*
 * Maps the result of a URL reservation into a PendingUpload: a failed result throws with the
 * server's error message, which ends the stream with an error, and otherwise the image at the
 * outer object's path is resized through the share sheet's activity and paired with the reserved
 * URL.
 */
package flipboard.gui;

import flipboard.model.FlapObjectResult;
import flipboard.util.MagazineActions;
import flipboard.util.PendingUpload;
import io.reactivex.rxjava3.functions.Function;

class FlapResultToUpload implements Function<FlapObjectResult<String>, PendingUpload> {
    final ReserveUrlOnPermission outer;

    FlapResultToUpload(ReserveUrlOnPermission outer) {
        this.outer = outer;
    }

    @Override
    public PendingUpload apply(FlapObjectResult<String> data) {
        if (!data.success) {
            throw new RuntimeException(data.errormessage);
        }
        String filePath = MagazineActions.getResizedImagePath(outer.shareSheet.activity, outer.imagePath);
        return new PendingUpload(data.result, filePath);
    }
}
