/*
 * Files a bug report from a screenshot through a chain of dialogs, each opened from the previous
 * one's callback. start lists the issue categories, askText asks for the summary and then a
 * reporter name, pickReporter searches the tracker's users for that name, and file creates the
 * issue. Network calls run on the I/O scheduler and report back on the main thread. attach uploads
 * the screenshot, logs and app state to the new issue, and the key is shown only after that upload
 * completes. Any failure is shown as an error built by failure.
 */
package flipboard.jira

import android.graphics.Bitmap
import android.os.Build
import android.view.View
import android.widget.EditText
import app.AppResources
import app.experiments.ExperimentManager
import app.store.JsonHelper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.io.RequestLogger
import flipboard.jira.model.Field
import flipboard.jira.model.Issue
import flipboard.jira.model.IssueFields
import flipboard.jira.model.User
import flipboard.model.FeedItem
import flipboard.service.AppPreferences
import flipboard.service.ConfigLoader
import flipboard.service.FlintOverrides
import flipboard.service.FlipboardManager
import flipboard.service.JiraClientFactory
import flipboard.service.Section
import flipboard.service.stateCopy
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * The internal build's bug report, which the toolbar's capture action starts with a picture of the screen: the user
 * picks the issue's category, writes its summary and finds their name among the tracker's users (the reporter); the
 * issue is created on the tracker, the screenshot, logs and preferences attached to it, and its key shown.
 */
internal object BugReporter {
    /**
     * The dialogs nest, so cancelling any of them ends the report. The category is found by its
     * index in categories, which the list rows are built from in the same order.
     */
    fun start(activity: FlipboardActivity, screenshot: Bitmap, section: Section?, item: FeedItem?) {
        val categories = IssueCategory.values()
        MaterialAlertDialogBuilder(activity)
            .setTitle("Report a bug")
            .setItems(categories.map { it.displayName }.toTypedArray()) { _, which ->
                askText(activity, "Summary") { summary ->
                    askText(activity, "Reporter (your name on the tracker)") { name ->
                        pickReporter(activity, name) { reporter -> file(activity, categories[which], summary, reporter, screenshot, section, item) }
                    }
                }
            }
            .show()
    }

    /**
     * The text is read only when the user confirms, then trimmed and passed on even when empty;
     * cancel calls nothing.
     */
    private fun askText(activity: FlipboardActivity, title: String, onText: (String) -> Unit) {
        val layout = View.inflate(activity, AppResources.LayoutRes.edit_text_dialog, null)
        val textBox = layout.findViewById<EditText>(AppResources.IdRes.dialog_edit_text)
        MaterialAlertDialogBuilder(activity)
            .setTitle(title)
            .setView(layout)
            .setPositiveButton(AppResources.StringRes.picker_confirm) { _, _ -> onText(textBox.text.toString().trim()) }
            .setNegativeButton(AppResources.StringRes.cancel_button, null)
            .show()
    }

    /** Looks [name] up among the tracker's users; the one picked is handed to [onUser]. */
    private fun pickReporter(activity: FlipboardActivity, name: String, onUser: (User) -> Unit) {
        // An empty result ends the chain with an error. Otherwise the chosen row's index picks the
        // same user from users, since the rows are built from that list in order.
        JiraClientFactory()().api.searchUsers(name)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ users ->
                if (users.isEmpty()) {
                    activity.messageHelper.showError("No tracker user matches \"$name\"")
                } else {
                    MaterialAlertDialogBuilder(activity)
                        .setTitle("Reporter")
                        .setItems(users.map { it.displayName }.toTypedArray()) { _, which -> onUser(users[which]) }
                        .show()
                }
            }, { activity.messageHelper.showError(failure(it)) })
    }

    private fun file(activity: FlipboardActivity, category: IssueCategory, summary: String, reporter: User, screenshot: Bitmap, section: Section?, item: FeedItem?) {
        val fm = FlipboardManager.instance
        // The section and item lines read "null" when neither was given, as Kotlin templates print
        // null that way.
        val description = "Version ${fm.versionName}, Android ${Build.VERSION.RELEASE}, ${Build.MANUFACTURER} ${Build.MODEL}\n" +
            "Device: ${fm.udid}\nUser: ${fm.user.uid}\nSection: ${section?.remoteId}\nItem: ${item?.id}"
        // Positional fields: the category's project, its component as a one-element list (or null
        // when it has none), an empty slot, the bug issue type, the reporter's account id, the
        // summary and the description.
        val fields = IssueFields(Field(category.projectId), category.componentId?.let { listOf(Field(it)) }, null,
            Field(IssueType.BUG.id), Field(reporter.accountId), summary, description)
        val api = JiraClientFactory()().api
        // attach runs only once the issue exists, since it needs the key. andThen emits the key
        // only after every attachment is uploaded, so success is never reported for a half-filed
        // issue.
        api.createIssue(Issue(fields))
            .flatMap { issue -> attach(api, issue.key, screenshot, section, item).andThen(Observable.just(issue.key)) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ key -> activity.messageHelper.showInfo("Bug report filed: $key") }, { activity.messageHelper.showError(failure(it)) })
    }

    private fun json(value: Any?) = JsonHelper.toJson(value).toRequestBody("application/json".toMediaType())

    private fun text(value: String) = value.toRequestBody("text/plain".toMediaType())

    private fun attach(api: JiraApi, key: String, screenshot: Bitmap, section: Section?, item: FeedItem?): Completable {
        val fm = FlipboardManager.instance
        // The screenshot is compressed in memory to JPEG at quality 90.
        val jpeg = ByteArrayOutputStream().also { screenshot.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // An IOException from starting or reading logcat becomes a line of text in the attachment
        // instead of failing the report.
        val logcat = try {
            // -d dumps the buffer and exits and -t 1000 keeps the last 1000 lines, so reading
            // stdout to its end returns.
            val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-t", "1000"))
            try {
                process.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            } finally {
                // The other streams are closed and the process is destroyed even when reading
                // fails.
                process.errorStream.close()
                process.outputStream.close()
                process.destroy()
            }
        } catch (e: IOException) {
            "logcat unavailable: $e"
        }
        // Parts go in the order addIssueAttachments declares them. The request log is read twice;
        // the second copy keeps only entries whose URL starts with the Flint override base URL.
        return api.addIssueAttachments(key,
            json(fm.crashInfo.breadcrumbs.toList()),
            json(section?.let { mapOf("remoteId" to it.remoteId, "title" to it.title) }),
            json(listOfNotNull(item)),
            json(fm.user.stateCopy),
            json(AppPreferences.settingsPreferences.all),
            json(AppPreferences.noBackupPreferences.all),
            json(fm.user.sections.map { it.remoteId }),
            json(RequestLogger.loadEntries()),
            json(RequestLogger.loadEntries().filter { it.url.startsWith(FlintOverrides.baseUrl) }),
            jpeg.toRequestBody("image/jpeg".toMediaType()),
            text(ExperimentManager.getExperimentIds()),
            json(mapOf("connected" to fm.ioClient.hasConnection(), "mobileData" to fm.ioClient.getMobileDataSetting())),
            json(ConfigLoader.getConfig()),
            text(logcat))
    }

    /** The tracker's own words where it refused the request (its errorMessages and errors), else the failure's. */
    private fun failure(e: Throwable): String {
        // Only an HttpException's error body is parsed; any other failure falls back to its
        // message.
        val answer = (e as? HttpException)?.response()?.errorBody()?.string()?.let { JsonHelper.fromJson(it, Map::class.java) }
        // Example: {"errorMessages":["Bad"],"errors":{"summary":"Required"}} gives "Bug report
        // failed: Bad Required".
        val words = answer?.let { (it["errorMessages"] as? List<*>).orEmpty() + (it["errors"] as? Map<*, *>)?.values.orEmpty() }
        return "Bug report failed: " + (words?.joinToString(" ") ?: e.message)
    }
}
