/*
 * Saves a feed item's largest image into the device's MediaStore image collection, then posts a
 * notification for it. saveImageWithPermission gates saveImage on the storage permission.
 * saveImage logs a usage event, shows a loading dialog, downloads the image and writes it off the
 * main thread. On the main thread it then enqueues an ImageNotification and replaces the dialog
 * with a success message or a retry dialog. The "saving_image" tag ties the dialog from
 * showSavingDialog to those later dismissals. ImageNotification decodes the saved URI again to
 * build a big-picture notification with view and share actions, using cropToSquare for its large
 * icon.
 */
package flipboard.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.fragment.app.DialogFragment
import app.R
import app.events.AdSubscriber
import app.usage.detailViewDisplayStyle
import app.util.getColorCompat
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.BaseDialogFragment
import flipboard.gui.dialog.LoadingDialog
import flipboard.gui.section.SectionMetricFormatter
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import okio.sink
import java.io.IOException

object ImageSaver {
    private val saveLog = FlipLog.getLogger("imageSave")
    fun getSaveLog(): FlipLog = saveLog

    /**
     * Takes the centred square of the bitmap and scales it down to 512 px when its side is larger.
     * Example: 1200x800 gives x = 200, y = 0, size = 800 and ratio 0.64, so the result is 512x512.
     * A 300x400 image gives y = 50 and a 300x300 crop with no scaling.
     */
    private fun Bitmap.cropToSquare(): Bitmap {
        val x: Int
        val y: Int
        if (width > height) {
            x = (width - height) / 2
            y = 0
        } else {
            y = (height - width) / 2
            x = 0
        }
        val size = if (width > height) height else width

        // A null matrix means no scaling; the true filter flag passed to createBitmap smooths the
        // downscale.
        val matrix = if (size > 512) {
            val ratio = 512f / size
            Matrix().apply {
                setScale(ratio, ratio)
            }
        } else null

        return Bitmap.createBitmap(
                this,
                x,
                y,
                size,
                size,
                matrix,
                true
        )
    }

    @JvmStatic
    fun saveImageWithPermission(act: FlipboardActivity, item: FeedItem, section: Section?) {
        // The save only starts from the granted branch; a denial leaves a snackbar whose action
        // opens this app's system settings page.
        act.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .doOnNext { granted ->
                    if (granted) {
                        saveImage(act, item, section)
                    } else {
                        Snackbar.make(act.contentView, R.string.save_image_permission_denied, Snackbar.LENGTH_INDEFINITE).apply {
                            setAction(R.string.settings) {
                                val intent = Intent()
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                intent.data = Uri.fromParts("package", act.packageName, null)
                                act.startActivity(intent)
                            }
                            // Overrides the LENGTH_INDEFINITE given to make, so the snackbar
                            // closes after 8000 ms.
                            duration = 8000
                        }.show()
                    }
                }
                .subscribe(AdSubscriber())
    }

    private fun showSavingDialog(act: FlipboardActivity) {
        // Only shown while the activity is resumed; the later success and failure steps look it up
        // by the "saving_image" tag and find nothing if it was never shown.
        if (act.isResumed) {
            val saving = LoadingDialog()
            saving.setMessage(R.string.saving_image)
            saving.indeterminate(true)
            saving.isCancelable = false
            saving.show(act.supportFragmentManager, "saving_image")
        }
    }

    @SuppressLint("MissingPermission")
    fun saveImage(act: FlipboardActivity, item: FeedItem, section: Section?) {
        // Items that may not save images are reported and dropped before any event, dialog or
        // download.
        if (!item.allowedToSaveImage()) {
            CrashReporter.reportException(IllegalStateException("Trying to save invalid image"))
            return
        }
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.save_image, UsageEvent.EventCategory.general)
        section?.apply { usageEvent.set(UsageEvent.CommonEventData.section_id, remoteId) }
        usageEvent.set(UsageEvent.CommonEventData.item_id, item.getIdString())
            .set(UsageEvent.CommonEventData.item_type, item.type)
            .set(UsageEvent.CommonEventData.url, item.sourceURL)
            .set(UsageEvent.CommonEventData.display_style, item.detailViewDisplayStyle)
            .submit()
        // Requires the item to have a largest URL; the !! throws before the dialog is shown when
        // it has none.
        val url = item.getLargestUrl()!!
        showSavingDialog(act)
        ImageManager.createBuilder(act).load(url).fetchResponse()
                .map { body ->
                    var imageUri: Uri? = null
                    // Title plus a millisecond timestamp, so repeated saves of one item get
                    // distinct names, such as "Sunset-<millis>".
                    val filename = "${SectionMetricFormatter.getTitleOrDefault(item, act.getString(R.string.default_image_title))}-${System.currentTimeMillis()}"
                    try {
                        val contentValues = ContentValues().apply {
                            put(MediaStore.Images.Media.TITLE, filename)
                            put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                            put(MediaStore.Images.Media.MIME_TYPE, body.contentType().toString())
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // On Android 10 and later the entry is inserted as pending, which
                                // hides it from other apps until the bytes are written and the
                                // flag is cleared below.
                                put(MediaStore.Images.Media.IS_PENDING, 1)
                            }
                        }
                        // The insert yields the URI to write to; if it returns null, the let block
                        // below is skipped and nothing is written.
                        val resolver = FlipboardManager.instance.appContext.contentResolver
                        // Add placeholder entry to MediaStore collection
                        imageUri = resolver.insert(
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    MediaStore.Images.Media.getContentUri(
                                            MediaStore.VOLUME_EXTERNAL_PRIMARY
                                    )
                                } else {
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                },
                                contentValues
                        )
                        // Upload image bytes to the new MediaStore entry
                        imageUri?.let {uri ->
                            resolver.openOutputStream(uri)?.use {
                                // Streams the whole response body into the MediaStore entry; a
                                // null output stream becomes an IOException so it takes the
                                // failure path.
                                body.source().readAll(it.sink())
                            } ?: throw IOException("Failed to open output stream to save image")
                            // Commit the update to MediaStore collection
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // contentValues is cleared so that the update only sets IS_PENDING
                                // to 0, which publishes the finished image.
                                contentValues.clear()
                                contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                                resolver.update(uri, contentValues, null, null)
                            }
                            getSaveLog().i("Image saved to $uri")
                        }
                    } catch (e: IOException) {
                        FlipLog.main.w(e, "image save failed")
                        // Rewrapped as an unchecked exception so Rx delivers it to doOnError,
                        // which offers the retry dialog.
                        throw RuntimeException(e)
                    } finally {
                        // The body is closed on success and failure alike; a close failure is only
                        // logged, so it cannot replace the save result.
                        try {
                            @Suppress("BlockingMethodInNonBlockingContext")
                            body.close()
                        } catch (e: Exception) {
                            FlipLog.main.w(e, "couldn't close response body")
                        }
                    }
                    return@map imageUri
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    // After observeOn these steps run on the main thread; the saved URI is handed
                    // to enqueue with notification id 5 on the general_flipboard channel.
                    it?.let { uri ->
                        ImageNotification(5, uri).enqueue(act, "general_flipboard")
                    }
                }
                .doOnNext {
                    if (act.isResumed) {
                        (act.supportFragmentManager.findFragmentByTag("saving_image") as DialogFragment?)?.dismiss()
                    }
                    // The success message is shown even when the activity is not resumed; only the
                    // dialog dismissal is guarded.
                    act.messageHelper.showInfo(act.getString(R.string.image_saved))
                }
                .doOnError {
                    // Without a resumed activity the failure shows nothing; otherwise the loading
                    // dialog gives way to a non-cancelable retry dialog.
                    if (act.isResumed) {
                        (act.supportFragmentManager.findFragmentByTag("saving_image") as BaseDialogFragment?)?.dismiss()
                        val failed = AlertDialogFragment()
                        failed.setTitle(R.string.save_image_failed)
                        failed.isCancelable = false
                        failed.setPositiveButton(R.string.retry)
                        failed.setNegativeButton(R.string.cancel)
                        // The retry call is wired to the positive listener, and the negative
                        // button gets no listener here.
                        failed.setListener(object : ActionDialogFragment() {
                            override fun onPositive(dialog: DialogFragment) {
                                // Retry reruns the whole save, including the allowance check, a
                                // new usage event, a new dialog and a new download.
                                saveImage(act, item, section)
                            }
                        })
                        failed.show(act.supportFragmentManager, "save_failed")
                    }
                }
                .subscribe(AdSubscriber())
    }

    /**
     * Notification built from a saved image URI; the id goes to the base Notification class.
     */
    class ImageNotification(id: Int, private val imageUri: Uri) : flipboard.notifications.Notification(id) {
        override fun createNotification(context: Context, channelId: String): Observable<Notification> {
            // Intent for tapping notification picture
            val viewImageIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(imageUri, "image/*")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // FLAG_IMMUTABLE keeps the wrapped intent unmodifiable by the receiver; Android 12 and
            // later require either this flag or FLAG_MUTABLE.
            val viewImagePendingIntent = PendingIntent.getActivity(context, 0, viewImageIntent, PendingIntent.FLAG_IMMUTABLE)

            // Intent for sharing action
            val shareImageIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/*"
                // The share target receives the MediaStore URI as EXTRA_STREAM.
                putExtra(Intent.EXTRA_STREAM, imageUri)
            }
            val shareImagePendingIntent = PendingIntent.getActivity(context, 0, shareImageIntent, PendingIntent.FLAG_IMMUTABLE)

            // Load bitmap for rendering in notification
            val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.decodeBitmap(
                        ImageDecoder.createSource(FlipboardManager.instance.appContext.contentResolver, imageUri)
                )
            } else {
                MediaStore.Images.Media.getBitmap(FlipboardManager.instance.appContext.contentResolver, imageUri)
            }

            val builder = NotificationCompat.Builder(context, "general_flipboard").run {
                // action that will be taken when user taps the notification
                setContentIntent(viewImagePendingIntent)
                setAutoCancel(true)
                setContentTitle(context.getString(R.string.image_saved))
                addAction(R.drawable.ic_share, context.getString(R.string.share), shareImagePendingIntent)
                setSmallIcon(R.drawable.ic_notification)
                setColor(context.getColorCompat(R.color.notification_accent))
                setStyle(NotificationCompat.BigPictureStyle().run {
                    // The large icon uses the square crop, capped at 512 px per side, while the
                    // expanded view shows the full bitmap.
                    bigLargeIcon(bitmap.cropToSquare())
                    bigPicture(bitmap)
                })
            }
            // run returns the builder that setStyle hands back, so build() runs on the configured
            // builder and the notification is emitted once.
            return Observable.just(builder.build())
        }
    }

}
