/*
 * Takes text or a stream shared from another app, works out one link or one local image path from
 * it, and shows a bottom sheet of share targets for it. onCreate reads the intent extras and turns
 * a stream into a file path, copying it into the cache when no path can be found. It then moves
 * web addresses into the text, reads plain text files as text and drops files from the app's own
 * data folder. If neither a link found in the text nor a path without a scheme is left, it shows
 * an error and finishes. Otherwise it may ask the user to log in first; then prepareAndShare
 * builds a FeedItem, showShareSheet displays it, and dismissing the sheet finishes the activity.
 */
package flipboard.activities

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.View
import app.AppResources.StringRes
import app.usage.UsageLogger
import app.util.DisplayUtil
import app.util.UrlEncoder
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.gui.MagazineShareSheet
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.AccountSignInHelper
import flipboard.util.FlipLog
import flipboard.util.FlipUtil
import okio.buffer
import okio.sink
import okio.source
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.IOException

/**
 * The activity shows only a transparent bottom sheet over an empty view and closes itself once
 * that sheet is dismissed.
 */
class ShareActivity : FlipboardActivity() {

    /**
     * Show bottom sheet with share targets for [item].
     *
     * Section can be null.
     */
    private fun showShareSheet(section: Section?, item: FeedItem, navFrom: String) {
        // An item without a sourceURL only gets an error message; this branch opens no sheet.
        if (item.sourceURL != null) {
            val sheet = MagazineShareSheet(
                this,
                section,
                item,
                null,
                navFrom,
                object : MagazineShareSheet.DoneListener {
                    // Done dismisses the bottom sheet, which fires the dismissed listener added
                    // below and so finishes the activity.
                    override fun onDone() { bottomSheetLayout.dismissSheet() }
                },
                false)
            sheet.setDismissListener(object : MagazineShareSheet.DismissListener {
                override fun onDismiss() { bottomSheetLayout.expandSheet() }
            })
            bottomSheetLayout.addOnSheetStateChangeListener(object : BottomSheetLayout.OnSheetStateChangeListener {
                override fun onSheetStateChanged(newState: BottomSheetLayout.State) {
                    // The soft keyboard is hidden whenever the sheet leaves the expanded state;
                    // the listener removes itself once the sheet is HIDDEN.
                    if (newState != BottomSheetLayout.State.EXPANDED) {
                        DisplayUtil.hideSoftKeyboard(this@ShareActivity)
                    }
                    if (newState == BottomSheetLayout.State.HIDDEN) {
                        bottomSheetLayout.removeOnSheetStateChangeListener(this)
                    }
                }
            })
            // Posted to the layout's queue, so the sheet is set up and shown after onCreate has
            // returned on the main thread.
            bottomSheetLayout.post(object : Runnable {
                override fun run() {
                    bottomSheetLayout.peekSheetTranslation = 0f
                    bottomSheetLayout.addOnSheetDismissedListener(object : OnSheetDismissedListener {
                        override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                            // The activity closes with no exit animation (0, 0), and the listener
                            // unregisters itself.
                            finish()
                            overridePendingTransition(0, 0)
                            bottomSheetLayout.removeOnSheetDismissedListener(this)
                        }
                    })
                    bottomSheetLayout.showWithSheetView(sheet.view)
                }
            })
        } else {
            messageHelper.showError(getString(StringRes.share_error))
        }
    }

    private fun prepareAndShare(section: Section?, imagePath: String?, referenceLink: String?, navFrom: String) {
        // A link takes precedence over the image path; without a link the path becomes the source
        // URL and the item is typed "image". onCreate only calls this with at least one of the two
        // non-null.
        val feedItem = FeedItem()
        if (referenceLink != null) {
            feedItem.sourceURL = referenceLink
        } else {
            feedItem.sourceURL = imagePath
            feedItem.type = "image"
        }
        showShareSheet(section, feedItem, navFrom)
    }

    /**
     * Walks up from the file's canonical path and compares each ancestor with the canonical data
     * folder, so a path that reaches the folder through ".." segments or symbolic links still
     * matches. If canonicalizing fails, the file counts as inside and is not shared.
     */
    private fun isInsideAppDataDir(file: File): Boolean {
        return try {
            val dataDir = File(applicationInfo.dataDir).canonicalFile
            var current: File? = file.canonicalFile
            while (current != null) {
                if (current == dataDir) return true
                current = current.parentFile
            }
            false
        } catch (e: IOException) {
            true
        }
    }

    override val screenName: String? = "share"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stops early if the base class has already started finishing.
        if (isFinishing) return

        val extras = intent.extras ?: return

        isBottomSheetEnabled = true
        // Empty placeholder view; the bottom sheet is the only visible content.
        setContentView(View(this))

        bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT)
        bottomSheetLayout.setDefaultViewTransformer(null)

        val section: Section? =
            if (extras.containsKey("extra_section_id"))
                // The section stays null when the section id extra is absent.
                flipboardManager.user.findSectionByRemoteId(extras.getString("extra_section_id"))
            else null
        // A missing navigation extra defaults to "other_app", which also makes the usage event
        // below fire.
        val navigatingFrom = extras.getString("flipboard.extra.navigating.from", "other_app")
        val isCustomTab = extras.getBoolean("flipboard.extra.from.custom.tab", false)

        // This is the link or text the user wants to share.
        var sharedText = extras.getString(Intent.EXTRA_TEXT)
        // This is the stream the user wants to share.
        val sharedStream = extras[Intent.EXTRA_STREAM] as? Uri

        var log = FlipboardActivity.log
        if (log.isEnabled) {
            var logName = log.name
            // The log tag is FlipLog.tag for the main log; for other logs, the log's name is
            // appended to it.
            Log.i(if (log === FlipLog.main) FlipLog.tag else "${FlipLog.tag}: $logName", "User wants to share this text: $sharedText")
        }
        log = FlipboardActivity.log
        if (log.isEnabled) {
            val logName = log.name
            Log.i(if (log === FlipLog.main) FlipLog.tag else "${FlipLog.tag}: $logName", "and these are the extras: $extras")
        }

        // Record a usage event when the share comes from a custom tab or another app.
        if (isCustomTab || navigatingFrom == "other_app") {
            val usageEvent =
                UsageLogger.buildMagazineTapEvent(section?.feedType, navigatingFrom)
            usageEvent.submit()
        }

        var imagePath: String? = null
        if (sharedStream != null) {
            log = FlipboardActivity.log
            if (log.isEnabled) {
                val logName = log.name
                Log.i(if (log === FlipLog.main) FlipLog.tag else "${FlipLog.tag}: $logName", "User wants to share this URI: $sharedStream")
            }

            // If the URI cannot be turned into a path, its content is copied to "temp_file" in the
            // cache, the same file on every share. On any failure the exception is logged and
            // imagePath stays null.
            imagePath = FlipUtil.getImagePathFromUri(sharedStream, this)
            if (imagePath == null) {
                val path = File(cacheDir, "temp_file")
                try {
                    val fileDescriptor = contentResolver.openFileDescriptor(sharedStream, "r")
                    // Copy the shared stream into a temporary file in the cache directory.
                    val source = ParcelFileDescriptor.AutoCloseInputStream(fileDescriptor!!).source().buffer()
                    source.use { source ->
                        path.sink().buffer().use {
                            it.writeAll(source)
                            // imagePath is set only after writeAll has copied the whole stream.
                            imagePath = path.absolutePath
                        }
                    }
                } catch (e: Exception) {
                    FlipLog.main.debugThrowable(e)
                }
            } else {
                // A path that is really a web address is moved into sharedText, so it is treated
                // as a link by the URL extraction below.
                if (imagePath.startsWith("http://") || imagePath.startsWith("https://")) {
                    sharedText = imagePath
                    imagePath = null
                } else if (isInsideAppDataDir(File(imagePath))) {
                    // Files from this app's own data folder are not shared.
                    imagePath = null
                } else {
                    val fileResolved: File = File(imagePath)
                    val mimeType = UrlEncoder.getMimeType(fileResolved)
                    // The comparison ignores case and matches only the start of the type, so
                    // "text/plain; charset=utf-8" also counts as plain text.
                    if (mimeType != null && mimeType.startsWith("text/plain", true)) {
                        log = FlipboardActivity.log
                        if (log.isEnabled) {
                            val logName = log.name
                            Log.i(if (log === FlipLog.main) FlipLog.tag else "${FlipLog.tag}: $logName", "User wants to share a text file, trying to read it: $imagePath")
                        }
                        // Only one read of at most 10000 characters is done. If all 10000 come
                        // back, the last one is replaced, giving 9999 characters plus '…'.
                        val maxCharacters = 10000
                        val buffer = CharArray(maxCharacters)
                        var numCharactersRead = 0
                        try {
                            val reader = BufferedReader(FileReader(fileResolved))
                            reader.use {
                                numCharactersRead = reader.read(buffer, 0, maxCharacters)
                                if (numCharactersRead == maxCharacters) {
                                    // The buffer is full, so truncate the input.
                                    buffer[maxCharacters - 1] = '…'
                                }
                            }
                        } catch (e: IOException) {
                            FlipLog.main.debugThrowable(e)
                        }
                        // read returns -1 on an empty file, so coerceAtLeast(0) gives an empty
                        // string; after an IOException the count stays 0. The file's text replaces
                        // any EXTRA_TEXT, and imagePath is cleared, so only links inside the file
                        // can be shared.
                        sharedText = String(buffer, 0, numCharactersRead.coerceAtLeast(0))
                        imagePath = null
                    } else {
                        log = FlipboardActivity.log
                        if (log.isEnabled) {
                            val logName = log.name
                            Log.i(if (log === FlipLog.main) FlipLog.tag else "${FlipLog.tag}: $logName", "User wants to share this image: $imagePath")
                        }
                    }
                }
            }
        }

        val urls = if (sharedText != null)
            DisplayUtil.getUrlsFromText(sharedText, 0)
            else null
        // Only the first URL found in the text is used.
        val referenceLink = urls?.firstOrNull()

        if (referenceLink == null) {
            if (imagePath != null) {
                if (!Uri.parse(imagePath).isRelative) {  // Only a path without a scheme can be shared as an image.
                    messageHelper.showError(getString(StringRes.share_error))
                    finish()
                    return
                }
            } else {
                messageHelper.showError(getString(StringRes.share_error))
                finish()
                return
            }
        }

        // User wants to share, check if account setup is still pending.
        if (AccountSignInHelper.isAccountSetupPending()) {
            // Prompt the user to log in first
            AccountLoginActivity.startForResultFrom(this@ShareActivity, "flip_compose", null) { loginResult ->
                if (loginResult.success) {
                    // The callback uses the values captured before login, so the share goes on
                    // with the same section, path and link.
                    prepareAndShare(section, imagePath, referenceLink, navigatingFrom)
                } else {
                    // Login did not succeed, so close the share activity.
                    finish()
                }
            }
        } else {
            prepareAndShare(section, imagePath, referenceLink, navigatingFrom)
        }
    }
}
