/*
 * Lets the user set, replace or clear their avatar through a dialog opened by tapping the image
 * view. The camera and gallery options start an activity for a result, and the callback passes the
 * returned image URI to uploadImage. uploadImage loads a 256x256 bitmap, corrects EXIF rotation
 * for camera files, compresses it to JPEG and uploads it, then updateAvatar stores and shows the
 * URL the server returns. avatarUrl is written only by updateAvatar and read by showPickerDialog
 * to decide whether to offer removal. onChooseComplete runs after a successful upload, after
 * removal, or when the dialog is cancelled.
 */
package flipboard.gui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import app.res.R
import app.util.DisplayUtil
import androidx.exifinterface.media.ExifInterface
import app.events.AdSubscriber
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.util.observeOnComputation
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager
import io.reactivex.rxjava3.functions.Consumer
import java.io.ByteArrayOutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * @param [imageView] is used both for setting/updating/removing the avatar image (as applicable) and
 * as a click trigger for showing the menu.
 */
class AvatarPicker(
    private val activity: FlipboardActivity,
    private val imageView: ImageView,
    private val onChooseComplete: () ->Unit = NoOpCallback
) {

    /**
     * Starts as the flipboard account's image URL and becomes an empty string, not null, after
     * removal.
     */
    var avatarUrl: String? = null
        private set

    init {
        // Initialize the view.
        val flipboardManager = FlipboardManager.instance
        // If no account is found, null reaches updateAvatar, which shows the placeholder.
        val account = flipboardManager.user.findAccount("flipboard")
        updateAvatar(account?.imageUrl)

        imageView.setOnClickListener {
            showPickerDialog()
        }
    }

    /**
     * fileLocation is a file path only for camera captures; gallery picks pass null and skip the
     * EXIF check. A null or blank uri returns without doing anything.
     */
    private fun uploadImage(uri: Uri?, fileLocation: String?) {
        if (uri == null || uri.toString().isBlank()) {
            return
        }
        // The bitmap is handled on the computation scheduler, so any UI work inside doOnNext must
        // be posted to the main thread.
        ImageManager.createBuilder(activity).load(uri.toString()).asBitmap(256, 256).observeOnComputation()
                // Fix image rotation if necessary.
                .doOnNext(Consumer<Bitmap> { bitmap ->
                    var uploadBitmap: Bitmap? = bitmap
                    // The progress dialog is posted to the main thread because this block runs off
                    // it.
                    FlipboardManager.instance.runFunctionOnMainThread {
                        activity.createProgressDialogBuilder().show()
                    }
                    if (fileLocation != null) {
                        // Only the three rotation values change the bitmap. Undefined, normal and
                        // mirrored orientations leave it as loaded. For example, ROTATE_90 turns a
                        // 400x300 bitmap into 300x400.
                        when (ExifInterface(fileLocation).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                            ExifInterface.ORIENTATION_ROTATE_180 -> uploadBitmap = rotate(uploadBitmap!!, 180f)
                            ExifInterface.ORIENTATION_ROTATE_90 -> uploadBitmap = rotate(uploadBitmap!!, 90f)
                            ExifInterface.ORIENTATION_ROTATE_270 -> uploadBitmap = rotate(uploadBitmap!!, 270f)
                        }
                    }
                    // Convert to the byte array for uploading.
                    val bos = ByteArrayOutputStream()
                    // Quality 85 on a 0 to 100 scale; the bytes become an image/jpeg request body.
                    uploadBitmap!!.compress(Bitmap.CompressFormat.JPEG, 85, bos)
                    val bitmapData = bos.toByteArray()
                    val flipboardManager = FlipboardManager.instance
                    (flipboardManager.flapClient.network.uploadAvatarImage(bitmapData.toRequestBody("image/jpeg".toMediaType()))).subscribeOnIo()
                            .observeOnMainThread()
                            .doOnNext(Consumer<FlapObjectResult<String>> {
                                // The result string is the new avatar URL. It is stored and
                                // displayed before the dialog closes and the caller is notified.
                                updateAvatar(it.result)
                                activity.dismissProgressDialog()
                                onChooseComplete()
                            })
                            .doOnError(Consumer<Throwable> {
                                // An upload failure only closes the progress dialog. No message is
                                // shown and onChooseComplete is not called.
                                activity.dismissProgressDialog()
                            })
                            .subscribe(AdSubscriber())
                })
                .doOnError(Consumer<Throwable> {
                    // A load or processing failure closes the dialog and shows the image load
                    // error on the main thread.
                    FlipboardManager.instance.runFunctionOnMainThread {
                        activity.dismissProgressDialog()
                        activity.messageHelper.showError(activity.getString(R.string.imageLoadError))
                    }
                })
                .subscribe(AdSubscriber())
    }

    /**
     * Rotates the full w by h source about the origin. createBitmap re-bases the result, and
     * filtering smooths it. The width and height swap for 90 and 270 degrees.
     */
    private fun rotate(bitmap: Bitmap, degree: Float): Bitmap {
        val w = bitmap.width
        val h = bitmap.height

        val matrix = Matrix()
        matrix.postRotate(degree)

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true)
    }

    private fun updateAvatar(avatarUrl: String?) {
        this.avatarUrl = avatarUrl

        // An empty string from removal lands here as well as null, so both show the placeholder
        // resource.
        if (avatarUrl == null || avatarUrl.isBlank()) {
            imageView.setImageResource(R.drawable.avatarPlaceholder)
        } else {
            ImageManager.createBuilder(activity).circleCrop().placeholder(R.drawable.avatarPlaceholder).load(avatarUrl).into(imageView)
        }
    }

    /**
     * Options are added in order: camera, gallery, then removal if allowed. The dialog's click
     * index maps directly to this list position.
     */
    private fun showPickerDialog() {
        val options = ArrayList<MenuOption>()
        options.add(MenuOption(R.string.takePhoto, R.drawable.cameraIcon, {
            // Call for camera option
            val cacheFile = DisplayUtil.createCacheFile(activity, "avatar_images", "${System.currentTimeMillis()}.jpg")
            if (cacheFile != null) {
                // A FileProvider content URI lets the external camera app write into the app's
                // private cache file.
                val takePictureOutputUri = FileProvider.getUriForFile(activity, activity.getString(R.string.fileProviderAuthority), cacheFile)
                val takePicture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                takePicture.putExtra(MediaStore.EXTRA_OUTPUT, takePictureOutputUri)
                // Get the list of activities that can accept a camera intent and grant
                // necessary permissions to any of those activities via the intent.
                val resolvedIntentActivities = activity.packageManager.queryIntentActivities(takePicture, PackageManager.MATCH_DEFAULT_ONLY)
                val cameraApps = resolvedIntentActivities.map { it.activityInfo.packageName }
                cameraApps.forEach{
                    // Read and write access is granted to every package that can handle the
                    // capture intent, since which one the user picks is unknown.
                    activity.grantUriPermission(it, takePictureOutputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                activity.startActivityForResultWithCallback(takePicture, 123) { requestCode: Int, resultCode: Int, data: Intent? ->
                    // Revoke the permissions granted to previously gathered activities.
                    activity.revokeUriPermission(takePictureOutputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (resultCode == Activity.RESULT_OK) {
                        // The absolute path is passed so uploadImage can read the photo's EXIF
                        // orientation.
                        uploadImage(takePictureOutputUri, cacheFile.absolutePath)
                    }
                }
            }
        }))
        options.add(MenuOption(R.string.chooseFromGallery, R.drawable.galleryIcon, {
            // Call for gallery option
            val chooseGallery = Intent()
            // If the result carries no data URI, null reaches uploadImage, which returns at once.
            chooseGallery.flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            chooseGallery.type = "image/*"
            chooseGallery.action = Intent.ACTION_GET_CONTENT
            activity.startActivityForResultWithCallback(chooseGallery, 124) { requestCode: Int, resultCode: Int, data: Intent? ->
                if (resultCode == Activity.RESULT_OK) {
                    uploadImage(data?.data, null)
                }
            }
        }))
        // This tests only for null, so after a removal has set an empty string the remove option
        // is still offered.
        if (avatarUrl != null) {
            options.add(MenuOption(R.string.removePhoto, R.drawable.removeIcon) {
                // Removal is local only: it shows the placeholder and stores an empty URL without
                // any network call.
                updateAvatar("")
                onChooseComplete()
            })
        }
        val optionAdapter = OptionsAdapter(options)
        MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.chooseAvatar)
                .setAdapter(optionAdapter){ dialogInterface: DialogInterface, i: Int ->
                    optionAdapter.getItem(i).optionAction()
                }
                .setOnCancelListener { onChooseComplete() }
                .show()
    }

    /**
     * Default callback when the caller supplies none; invoking it has no effect.
     */
    private object NoOpCallback : () -> Unit {
        override fun invoke() { }
    }
    /**
     * Shows each MenuOption as one row with its icon and title, in list order.
     */
    internal class OptionsAdapter(private val options: List<MenuOption>) : BaseAdapter() {
        override fun getCount(): Int = options.size
        override fun getItem(position: Int) = options[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            // A recycled row is reused; otherwise the option item layout is inflated without
            // attaching it to the parent.
            val convertView = view ?: LayoutInflater.from(parent.context).inflate(R.layout.avatarOptionItem, parent, false)
            val option = options[position]
            convertView.findViewById<ImageView>(R.id.optionIcon).setImageResource(option.iconRes)
            convertView.findViewById<TextView>(R.id.optionTitle).setText(option.titleRes)
            return convertView
        }
    }
}
