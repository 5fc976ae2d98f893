/*
 * Drives a flow that finds the user's location, asks the server for nearby local topics, and lets
 * the user follow some of them. It also keeps a process-wide last known location fed by background
 * updates. startLocationFlow and showSoftPrompt use the location permission and two settings flags
 * to decide between a soft prompt, the system permission request, or going straight to
 * fetchLocalTopics. fetchLocalTopics shows a progress choice dialog, then chains
 * LastLocationSource, a ten-second timeout and NearbyLocationMapper; NearbyTopicsConsumer fills
 * the dialog, and LocalTopicErrorConsumer turns failures into a settings resolution or error
 * dialogs. The lastLocation field is shared by the update callback, LocationSetter and
 * LastLocationSource, and onActivityResult resumes the flow after a settings resolution.
 */
package flipboard.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import app.R
import app.events.AdSubscriber
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import app.util.subscribeOnMainThread
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import flipboard.activities.FlipboardActivity
import flipboard.app.AppState
import flipboard.app.LocaleOverride
import flipboard.gui.dialog.ChoiceAlertDialog
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.NearbyLocationResponse
import flipboard.service.AppPreferences
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.jvm.internal.Ref

object LocationHelper {
    /**
     * Most recent fix from any source, and the first thing LastLocationSource checks, so once it
     * is set a fetch skips the provider entirely. It stays null until a fix arrives, and a null
     * passed to setLastLocation clears it again.
     */
    private var lastLocation: Location? = null
    /**
     * One minute, used as the fastest interval, so updates may arrive this often even when the
     * configured interval is longer.
     */
    private val updateIntervalMillis = TimeUnit.MINUTES.toMillis(1)
    /**
     * Built once, when the object is first used, so the configured interval read here is the value
     * at that moment. Both startLocationUpdates and the settings check in LastLocationSource use
     * this same request.
     */
    private val locationRequest = LocationRequest.create().apply {
        setInterval(ConfigLoader.getConfig().locationIntervalMs)
        setFastestInterval(updateIntervalMillis)
        setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
    }

    /**
     * Receives the periodic updates requested in startLocationUpdates and stores only the newest
     * fix of each batch. stopLocationUpdates must pass this same instance to remove it, which is
     * why it is a single shared field.
     */
    private val locationCallback = object: LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            locationResult?.let { result ->
                result.lastLocation?.let { location ->
                    setLastLocation(location)
                }
            }
        }
    }

    /**
     * Both parts must hold: monitoring is not turned off in config, and coarse location is
     * granted. With monitoring disabled this returns false even when the system permission is
     * granted, so every caller takes its no-permission branch.
     */
    private fun hasLocationPermission(context: Context): Boolean {
        return !ConfigLoader.getConfig().disableLocationMonitoring
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Follows the local topics chosen in the dialog and shows the user a dialog
     * letting them know that they are now following these local topics.
     *
     * @param context Activity Context
     * @param choices Location topics selected in the dialog
     */
    private fun choicesSelected(context: Context, choices: Set<TopicInfo>) {
        val user = FlipboardManager.instance.user
        // Each choice is followed with a toast; the last one is also sent to the server as the
        // follow of this prompt. With an empty set the index is -1 and nothing is sent.
        val finalChoiceIndex = choices.size - 1
        // The third argument is true only when the index equals size minus one. For three choices
        // the indexes 0, 1 and 2 are compared to 2, so only the third topic passes true.
        choices.forEachIndexed { index, topic ->
            user.addSection(user.getOrCreateFlipboardSection(topic.remoteid), true,
                index == finalChoiceIndex, "local_prompt", null, null)
        }

        // Exactly one choice gets the singular title. Any other count, including zero, is
        // formatted into the plural title.
        val title = if(choices.size == 1) {
            context.getString(R.string.local_topics_location_found_title)
        } else {
            context.getString(R.string.local_topics_multi_location_found_title, choices.size.toString())
        }
        val message = context.getString(R.string.local_prompt_success_message)
        val endString = context.getString(R.string.local_prompt_success_button)

        // Both click listeners are empty and no selection listener is passed, so this dialog leads
        // to no further step from this object.
        val dialog = ChoiceAlertDialog.createWithText(context,
                false,
                title,
                message,
                endString,
                null,
                View.OnClickListener { },
                View.OnClickListener { },
                null)
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Creates the dialog shown when location detection fails.
     *
     * @param context Activity Context
     * @param errorString location detection error reason
     * @param navFrom navigation pathway tracking string
     */
    private fun createErrorDialog(context: Context, errorString: String, navFrom: String): ChoiceAlertDialog {
        // Re-arms the soft prompt flag so that a later showSoftPrompt can offer the flow again
        // after this failure.
        AppPreferences.settingsPreferences.edit {
            putBoolean("pref_key_should_show_location_dialog", true)
        }
        // The failure reason is logged as the target id of a display_error event under the given
        // navigation source, before the dialog is built.
        val usageEvent = UsageEvent.create(EventAction.display_error, EventCategory.general, navFrom)
        usageEvent.set(CommonEventData.type, EventDataType.local_category_selector)
        usageEvent.set(CommonEventData.method, MethodEventData.fetch_topics)
        usageEvent.set(CommonEventData.target_id, errorString)
        usageEvent.submit(true)
        return ChoiceAlertDialog.create(context,
                false,
                R.string.local_topics_location_error_title,
                R.string.local_topics_location_error_body,
                R.string.local_topics_location_error_enter_categories,
                null,
                View.OnClickListener { },
                View.OnClickListener { },
                null)
    }

    /**
     * Returns a cold Observable, so nothing runs until subscription. If no location arrives within
     * ten seconds, the stream switches to an error carrying LOCATION_RETRIEVAL_TIMEOUT, which
     * showLocationError treats as a reprompt case. Because the timeout sits before the flatMap in
     * fetchLocalTopics, it covers only finding the location, not the nearby-topics request.
     */
    private fun getLocation(activity: Activity): Observable<Location> {
        val cancelSource = CancellationTokenSource()
        val cancelToken = cancelSource.token
        val client = LocationServices.getFusedLocationProviderClient(activity)
        return Observable.create(LastLocationSource(client, activity, cancelToken))
                .timeout(10, TimeUnit.SECONDS, Observable.error(LocationException(LocationException.LocationErrorType.LOCATION_RETRIEVAL_TIMEOUT, TimeoutException())))
    }

    /**
     * Set the flag to indicate that location permission was granted
     */
    private fun setLocationPermissionGranted() {
        // Set at the start of every fetchLocalTopics call. checkPermissionRevoked later compares
        // it with the live permission.
        AppPreferences.settingsPreferences.edit().putBoolean("pref_key_location_permission_granted", true).apply()
    }

    /**
     * Shows location detection error.
     *
     * If we timeout in the process of location detection, show the user a reprompt dialog to see if they want to enter manually.
     * Otherwise, show the user a generic error dialog.
     */
    private fun showLocationError(activity: Activity, error: LocationException, navFrom: String) {
        // The reprompt appears only when the location lookup itself timed out and permission still
        // holds. A LOCAL_TOPIC_TIMEOUT from the topics step, a retrieval error, or a lost
        // permission all get the generic dialog, which also re-arms the soft prompt flag.
        val showRepromptDialog: Boolean = error.errorType == LocationException.LocationErrorType.LOCATION_RETRIEVAL_TIMEOUT && hasLocationPermission(activity)
        val dialog = if (showRepromptDialog) {
            createRepromptDialog(activity, navFrom)
        } else {
            createErrorDialog(activity, error.errorType.errorString, navFrom)
        }
        dialog.setCancelable(false)
        dialog.show()
        LocationAnalytics.reportError(error, error.errorType.errorString)
    }

    /**
     * Requests ACCESS_COARSE_LOCATION permission.
     *
     * @param activity Flipboard activity context
     * @param from navigation pathway tracking string
     */
    private fun requestLocationPermission(activity: FlipboardActivity, from: String) {
        // If permission is already granted, the system request is skipped and the fetch starts
        // directly.
        if (!hasLocationPermission(activity)) {
            UsageEvent.create(EventAction.enter, EventCategory.alert, from)
                    .apply {
                        set(CommonEventData.type, EventDataType.gps_prompt_system)
                        submit(true)
                    }

            // The grant result arrives as a Boolean and goes to LocationPermissionResultConsumer,
            // which logs it and continues to fetchLocalTopics only on true.
            activity.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    .subscribeOnMainThread()
                    .doOnNext(LocationPermissionResultConsumer(from, activity))
                    .subscribe()
        } else {
            fetchLocalTopics(activity, from)
        }
    }

    /**
     * The defaults differ. The soft prompt shows until something clears its flag, while the local
     * topic dialog stays off until EnableLocalTopicClickListener sets its flag. Both also require
     * shouldPromptForLocation.
     */
    private fun shouldShowLocationDialog() = shouldPromptForLocation() && AppPreferences.settingsPreferences.getBoolean("pref_key_should_show_location_dialog", true)
    private fun shouldShowLocalTopicDialog() = shouldPromptForLocation() && AppPreferences.settingsPreferences.getBoolean("pref_key_should_show_local_topic_dialog", false)

    /**
     * RetryLocationClickListener reruns the whole fetch. EnableLocalTopicClickListener only arms a
     * flag, so the fetch happens on a later showSoftPrompt. The selection listener logs the
     * outcome when the dialog reports acceptance.
     */
    private fun createRepromptDialog(activity: Activity, from: String): ChoiceAlertDialog {
        UsageEvent.create(EventAction.enter, EventCategory.alert, from)
                .apply {
                    set(CommonEventData.type, EventDataType.gps_reprompt)
                    submit(true)
                }
        val selectionListener = RepromptSelectionListener(from)
        return ChoiceAlertDialog.create(activity,
                false,
                R.string.local_topic_reprompt_title,
                R.string.local_topic_reprompt_message,
                R.string.local_topic_reprompt_retry,
                R.string.local_topic_reprompt_select_from_list,
                RetryLocationClickListener(activity, from),
                EnableLocalTopicClickListener,
                selectionListener)
    }
    /**
     * Check if we should allow local topic requests.
     *
     * @return Boolean - whether local topic prompts are allowed
     */
    fun shouldPromptForLocation(): Boolean {
        // Don't let the user do local stuff if we aren't in a supported locale
        if (!isLocationAvailable()) return false

        // A restricted state blocks prompts only while its restriction is active.
        if (AppState.isRestricted() && AppState.isRestrictionActive()) return false

        return true
    }

    /**
     * Function for checking if location monitoring is currently available
     */
    fun isLocationAvailable(): Boolean {
        // Disabled monitoring wins over the locale list. Otherwise the current locale tag must
        // appear exactly in the configured list.
        if (ConfigLoader.getConfig().disableLocationMonitoring) return false

        return ConfigLoader.getConfig().locationAvailableLocales.contains(LocaleOverride.currentLocaleTag)
    }

    /**
     * This function exists in order to track analytics events for when a location permission has
     * been subsequently revoked after first-time acquisition
     *
     * @param context App context
     */
    fun checkPermissionRevoked(context: Context) {
        // The flag is written by setLocationPermissionGranted, so the check runs only after a
        // fetch has happened. Removing the flag makes the unsubscribe event fire once per
        // revocation, until the next fetch writes the flag again.
        val accessGranted = AppPreferences.settingsPreferences.getBoolean("pref_key_location_permission_granted", false)
        if (accessGranted && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Access was recorded as granted, but it is no longer granted.
            // Remove the flag and notify analytics
            AppPreferences.settingsPreferences.edit().remove("pref_key_location_permission_granted").apply()
            UsageEvent.create(EventAction.unsubscribe, EventCategory.general)
                    .apply {
                        set(CommonEventData.type, EventDataType.gps_prompt_system)
                        submit(true)
                    }
        }
    }

    /**
     * Starts the local topic flow. If the user has already granted system location permission,
     * we will dive straight into the topic selection flow. Otherwise, we will provide the user
     * with a soft prompt for permission.
     *
     * @param activity The activity for launching.
     * @param navFrom navigation pathway tracking string
     */
    fun startLocationFlow(activity: FlipboardActivity, navFrom: String) {
        // Uses hasLocationPermission, so disabled monitoring also leads to the soft prompt branch,
        // where shouldPromptForLocation then shows nothing.
        if (hasLocationPermission(activity)) {
            fetchLocalTopics(activity, navFrom)
        } else {
            // Re-arming the flag first means an explicit start always passes the flag check in
            // showSoftPrompt, even if an earlier prompt cleared it.
            AppPreferences.settingsPreferences.edit().putBoolean("pref_key_should_show_location_dialog", true).apply()
            showSoftPrompt(activity, navFrom)
        }
    }

    /**
     * Returns null until any fix has been stored.
     */
    fun getLastLocation(): Location? {
        return lastLocation
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, navFrom: String) {
        // Only the settings-resolution request code is handled; results for any other code are
        // ignored.
        if (requestCode == REQUEST_CODE_CHECK_LOCATION_SETTINGS) {
            when (resultCode) {
                // Any result other than RESULT_OK, including a cancellation, is logged with
                // success 0 and ends the flow.
                Activity.RESULT_OK -> {
                    UsageEvent.create(EventAction.exit, EventCategory.alert, navFrom).apply {
                        set(CommonEventData.type, EventDataType.gps_prompt_location_services)
                        set(CommonEventData.success, 1)
                        submit(true)
                    }
                    // After the user fixes the settings, the fetch restarts only if permission
                    // still holds.
                    if (hasLocationPermission(activity)) {
                        fetchLocalTopics(activity, navFrom)
                    }
                }
                else -> {
                    UsageEvent.create(EventAction.exit, EventCategory.alert, navFrom).apply {
                        set(CommonEventData.type, EventDataType.gps_prompt_location_services)
                        set(CommonEventData.success, 0)
                        submit(true)
                    }
                }
            }
        }
    }

    fun startLocationUpdates(context: Context) {
        // Without permission nothing is registered, and lastLocation keeps its current value.
        if (hasLocationPermission(context)) {
            val client = LocationServices.getFusedLocationProviderClient(context)
            // Updates are delivered on the main looper into locationCallback until
            // stopLocationUpdates removes that callback.
            client.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
            // Seeds lastLocation with the provider's cached fix. A successful task with a null
            // result clears the field through LocationSetter.
            client.lastLocation.addOnSuccessListener(LocationSetter)
        }
    }

    fun setLastLocation(location: Location?) {
        // Overwrites the cache unconditionally. Null clears it, which sends the next
        // LastLocationSource subscription back to the provider.
        lastLocation = location
    }

    /**
     * Starts async location retrieval.
     * We will show the user a progress dialog during this task.
     * If location retrieval is successful, we will show the user a list of their local topics.
     * If the process times out or throws a location exception, we will either reprompt the user to continue, or show a generic location error dialog.
     *
     * @param activity The activity for launching.
     * @param navFrom navigation pathway tracking string
     */
    fun fetchLocalTopics(activity: Activity, navFrom: String) {
        // Starting updates here keeps lastLocation refreshing after the flow ends, until
        // stopLocationUpdates is called.
        startLocationUpdates(activity)
        setLocationPermissionGranted()
        // Shared counter. NearbyTopicsConsumer writes the number of already-followed topics into
        // it, and TopicSelectionListener reads it when the user accepts. The IntRef lets both
        // objects see the same value; it stays 0 if the user accepts before results arrive.
        val page = Ref.IntRef()

        page.element = 0
        val selectionListener = TopicSelectionListener(navFrom, page)
        // showchoiceAlertDialog
        val locationDialog = ChoiceAlertDialog.create(activity,
                true,
                R.string.local_topics_location_progress_title,
                R.string.local_topics_location_found_body,
                R.string.local_topics_location_cancel,
                R.string.online_dialog_view_button_text,
                View.OnClickListener { },
                View.OnClickListener { },
                selectionListener)
        // This progress dialog is reused for the results. NearbyTopicsConsumer rewrites its text
        // and binds the choices, and LocalTopicErrorConsumer dismisses it on failure.
        locationDialog.setCancelable(false)
        locationDialog.show()

        // The location lookup is subscribed on the IO scheduler. The location it emits is then
        // swapped for the nearby-locations request, which the getLocation timeout does not cover.
        val getLocation = getLocation(activity)
                .subscribeOnIo()
                .flatMap(NearbyLocationMapper)

        // Results and errors are handled on the main thread because both consumers touch dialogs.
        // doOnNext and doOnError run before AdSubscriber receives the same events.
        getLocation
                .observeOnMainThread()
                .doOnNext(NearbyTopicsConsumer(locationDialog, activity, navFrom, page))
                .doOnError(LocalTopicErrorConsumer(locationDialog, navFrom, activity))
                .subscribe(AdSubscriber())
    }

    fun stopLocationUpdates(context: Context) {
        // Must receive the same callback object passed in startLocationUpdates, or the updates are
        // not removed.
        LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(locationCallback)
    }

    /**
     * Entry point for showing prompts to the user
     *
     * @param activity FlipboardActivity to show prompt in
     * @param navFrom tracking source string
     */
    fun showSoftPrompt(activity: FlipboardActivity, navFrom: String) {
        // The soft prompt wins whenever its flag is set, and it clears that flag after showing, so
        // it appears once per arming. Otherwise, if the reprompt armed the local topic flag and
        // permission exists, the fetch starts directly and that flag is cleared.
        if (shouldShowLocationDialog()) {
            UsageEvent.create(EventAction.enter, EventCategory.alert, navFrom)
                    .apply {
                        set(CommonEventData.type, EventDataType.gps_prompt_soft)
                        submit(true)
                    }
            val dialog = ChoiceAlertDialog.create(activity,
                    false,
                    R.string.local_topic_soft_prompt_title,
                    R.string.local_topic_soft_prompt_positive_message,
                    R.string.local_topic_soft_prompt_yes,
                    R.string.online_dialog_view_button_text,
                    OpenPermissionClickListener(activity, navFrom),
                    View.OnClickListener { },
                    SoftPromptSelectionListener(navFrom))
            dialog.setCancelable(false)
            dialog.show()
            // Cleared right after showing, so calling this again won't stack a second prompt until
            // startLocationFlow or createErrorDialog sets the flag again.
            AppPreferences.settingsPreferences.edit { putBoolean("pref_key_should_show_location_dialog", false) }
        } else if (shouldShowLocalTopicDialog() && hasLocationPermission(activity)) {
            fetchLocalTopics(activity, navFrom)
            AppPreferences.settingsPreferences.edit {
                putBoolean("pref_key_should_show_local_topic_dialog", false)
            }
        }
    }

    /**
     * Logs the reprompt outcome only when the dialog reports acceptance: success is 1 if a choice
     * was tapped, and 0 otherwise.
     */
    private class RepromptSelectionListener(val navFrom: String) : ChoiceAlertDialog.ChoiceSelectionListener {
        override fun onChoicesChanged(topicList: List<TopicInfo>,
                                      userChoices: Set<TopicInfo>,
                                      choiceTapped: Boolean, accepted: Boolean) {
            if (accepted) {
                UsageEvent.create(EventAction.exit, EventCategory.alert, navFrom)
                        .apply {
                            set(CommonEventData.type, EventDataType.gps_reprompt)
                            set(CommonEventData.success, if (choiceTapped) 1 else 0)
                            submit(true)
                        }
            }
        }
    }

    private class RetryLocationClickListener(val activity: Activity, val from: String) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Restarts the whole fetch with a new progress dialog. If updates started by the
            // earlier attempt have since stored a fix, LastLocationSource returns it at once.
            fetchLocalTopics(activity, from)
        }
    }

    private object EnableLocalTopicClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // Only arms the flag. The fetch runs the next time showSoftPrompt is called with
            // permission while the soft prompt flag is cleared.
            AppPreferences.settingsPreferences.edit {
                putBoolean("pref_key_should_show_local_topic_dialog", true)
            }
        }
    }

    private class OpenPermissionClickListener(val activity: FlipboardActivity, val from: String) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Moves from the soft prompt to the system permission request, or straight to the
            // fetch if permission is already granted.
            requestLocationPermission(activity, from)
        }
    }

    private class SoftPromptSelectionListener(val navFrom: String) : ChoiceAlertDialog.ChoiceSelectionListener {
        override fun onChoicesChanged(topicList: List<TopicInfo>,
                                      userChoices: Set<TopicInfo>,
                                      choiceTapped: Boolean, accepted: Boolean) {
            // Same logging as the reprompt listener, but tagged as the soft prompt.
            if (accepted) {
                UsageEvent.create(EventAction.exit, EventCategory.alert, navFrom)
                        .apply {
                            set(CommonEventData.type, EventDataType.gps_prompt_soft)
                            set(CommonEventData.success, if(choiceTapped) 1 else 0)
                            submit(true)
                        }
            }
        }
    }

    class TopicSelectionListener(val navFrom: String, val pageNum: Ref.IntRef) : ChoiceAlertDialog.ChoiceSelectionListener {
        override fun onChoicesChanged(
            topicList: List<TopicInfo>,
            userChoices: Set<TopicInfo>,
            choiceTapped: Boolean,
            accepted: Boolean
        ) {
            // Dismissals without acceptance log nothing. page_num holds whatever
            // NearbyTopicsConsumer stored at the moment of acceptance.
            if (!accepted) return
            UsageEvent.create(EventAction.exit, EventCategory.general, navFrom)
                .apply {
                    set(CommonEventData.type, EventDataType.local_category_selector)
                    set(CommonEventData.number_items, topicList.size)
                    set(CommonEventData.page_num, pageNum.element)
                    if (choiceTapped) {
                        set(CommonEventData.tap_count, userChoices.size)
                        // view_count is the position in topicList of the first element of
                        // userChoices, in the set's iteration order, or -1 if that topic is not in
                        // the list. For topicList [A, B, C] and choices iterating C then A, it
                        // logs 2.
                        userChoices.map {
                            topicList.indexOf(it)
                        }.firstOrNull()?.let { set(CommonEventData.view_count, it) }
                        set(CommonEventData.success, 1)
                    } else {
                        set(CommonEventData.success, 0)
                    }
                    submit(true)
                }
        }
    }

    private object LocationSetter: OnSuccessListener<Location> {
        /**
         * Receives the provider's cached location; a null result clears lastLocation.
         */
        override fun onSuccess(location: Location?) {
            setLastLocation(location)
        }
    }

    /**
     * A class that gets the last known, or current, location from
     * Google Play Services.
     * If last known location is not available, the location settings are checked
     * and a current location request is started.
     */
    private class LastLocationSource(val client: FusedLocationProviderClient, val activity: Activity, val token: CancellationToken) : ObservableOnSubscribe<Location> {
        /**
         * Tries three sources in order and stops at the first that yields a location: the cached
         * lastLocation, the provider's last known location, then a fresh current location once the
         * settings check passes. Each location found in the last two steps is also stored through
         * setLastLocation.
         */
        override fun subscribe(emitter: ObservableEmitter<Location>) {
            // use the cached location if there is one
            getLastLocation()?.let { location ->
                emitter.onNext(location)
                emitter.onComplete()
                // Returning here keeps the provider calls from running, so at most one location is
                // emitted.
                return
            }

            // ask the provider for its last known location
            client.lastLocation.addOnCompleteListener(object : OnCompleteListener<Location> {
                override fun onComplete(lastLocationTask: Task<Location>) {
                    // try last location
                    lastLocationTask.takeIf { it.isSuccessful }?.result?.let { location ->
                        setLastLocation(location)
                        emitter.onNext(location)
                        emitter.onComplete()
                        return
                    }

                    val builder = LocationSettingsRequest.Builder()
                    builder.addLocationRequest(locationRequest)
                    // Checks the device settings against the shared balanced-power request before
                    // asking for a fresh fix.
                    val settingsTask = LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build())
                    settingsTask.addOnSuccessListener(object : OnSuccessListener<LocationSettingsResponse> {
                        override fun onSuccess(locationSettingsResponse: LocationSettingsResponse?) {
                            // try getting location from device
                            client.getCurrentLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, token).addOnSuccessListener(object : OnSuccessListener<Location> {
                                override fun onSuccess(location: Location?) {
                                    location?.let {
                                        setLastLocation(it)
                                        emitter.onNext(it)
                                        emitter.onComplete()
                                    } ?: run {
                                        // A null current location is reported as a retrieval
                                        // timeout, so showLocationError offers the reprompt rather
                                        // than the generic dialog.
                                        emitter.onError(LocationException(LocationException.LocationErrorType.LOCATION_RETRIEVAL_TIMEOUT, NullPointerException()))
                                    }
                                }
                            })
                                    .addOnFailureListener(object : OnFailureListener {
                                        override fun onFailure(exception: Exception) {
                                            // Provider failures become LOCATION_RETRIEVAL_ERROR,
                                            // which leads to the generic error dialog.
                                            emitter.onError(LocationException(LocationException.LocationErrorType.LOCATION_RETRIEVAL_ERROR, exception))
                                        }
                                    })
                        }
                    }).addOnFailureListener(object : OnFailureListener {
                        // prompt the user to enable high accuracy location in device settings
                        override fun onFailure(exception: Exception) {
                            // A resolvable settings failure is passed on as is;
                            // LocalTopicErrorConsumer wraps it as LOCAL_TOPIC_ERROR and then
                            // launches its resolution. Other failures emit nothing here, so the
                            // stream ends only when the ten-second timeout in getLocation fires.
                            if (exception is ResolvableApiException) {
                                emitter.onError(exception)
                            }
                        }
                    })
                }
            })
        }
    }

    private object NearbyLocationMapper : Function<Location, ObservableSource<out NearbyLocationResponse>> {
        override fun apply(location: Location): ObservableSource<out NearbyLocationResponse> {
            // Each location becomes one nearby-locations request by latitude and longitude. Its
            // result or error flows to the consumers attached in fetchLocalTopics.
            return FlipboardManager.instance.flapClient.network.getNearbyLocations(location.latitude, location.longitude)
        }
    }

    private class NearbyTopicsConsumer(val dialog: ChoiceAlertDialog, val activity: Activity, val navFrom: String, val pageNum: Ref.IntRef) : Consumer<NearbyLocationResponse> {
        override fun accept(nearbyLocations: NearbyLocationResponse) {
            val nearbyList = nearbyLocations.results
            // No results at all: the progress dialog is replaced by an informational one, and the
            // page counter stays at 0.
            if (nearbyList.isEmpty()) {
                dialog.dismiss()
                val failureDialog = ChoiceAlertDialog.create(activity,
                        false,
                        R.string.local_topics_no_locations_title,
                        R.string.local_topics_no_locations_body,
                        R.string.local_prompt_success_button,
                        null,
                        View.OnClickListener { },
                        View.OnClickListener { },
                        null)
                failureDialog.setCancelable(false)
                failureDialog.show()
            } else {
                UsageEvent.create(EventAction.enter, EventCategory.general, navFrom).apply {
                    set(CommonEventData.type, EventDataType.local_category_selector)
                    submit(true)
                }
                // filter locations
                val sectionRemoteIds = FlipboardManager.instance.user.sections.map { it.remoteId }
                val locationRemoteIds = nearbyList.map { it.remoteid }

                // check for any existing follows
                val alreadyExists = locationRemoteIds.any { sectionRemoteIds.contains(it) }
                when {
                    // fallback locations were returned
                    nearbyLocations.defaultLocations -> {
                        // Fallback results take precedence over the existing-follow wording, so
                        // the title and message both change and no result title is named.
                        dialog.setTitleText(activity.getString(R.string.local_prompt_fallback_title))
                        dialog.setMessageText(activity.getString(R.string.local_prompt_fallback_message))
                    }
                    // if there is already overlap with a certain city, change the wording
                        alreadyExists -> {
                        // The message always names nearbyList.first(), whichever result matched an
                        // existing section.
                        dialog.setMessageText(activity.getString(R.string.local_topics_location_found_body_existing, nearbyList.first().title))
                    }
                    // simple case
                    else -> {
                        dialog.setMessageText(activity.getString(R.string.local_topics_location_found_body, nearbyList.first().title))
                    }
                }

                // Results already followed are dropped by remote id. For example, with 5 results
                // of which 2 are followed, 3 remain and page_num becomes 2.
                val filteredList = nearbyList.filter { !sectionRemoteIds.contains(it.remoteid) }
                pageNum.element = nearbyList.size - filteredList.size

                // choicesSelected is passed as the callback that follows the picked topics and
                // shows the success dialog.
                dialog.bindChoices(filteredList, ::choicesSelected)

                // If every result was already followed, the progress dialog is dismissed and
                // replaced by an informational one.
                if (filteredList.isEmpty()) {// all topics already followed
                    dialog.dismiss()
                    val failureDialog = ChoiceAlertDialog.create(activity,
                            false,
                            R.string.local_topics_all_locations_followed_title,
                            R.string.local_topics_all_locations_followed_body,
                            R.string.local_prompt_success_button,
                            null,
                            View.OnClickListener { },
                            View.OnClickListener { },
                            null)
                    failureDialog.setCancelable(false)
                    failureDialog.show()
                }
            }
        }
    }

    private class LocalTopicErrorConsumer(val dialog: ChoiceAlertDialog, val navFrom: String, val activity: Activity) : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            // Normalizes any throwable into a LocationException. A raw TimeoutException becomes
            // LOCAL_TOPIC_TIMEOUT, a LocationException from the lookup stays as it is, and
            // anything else, including network errors and ResolvableApiException, becomes
            // LOCAL_TOPIC_ERROR with the original kept in error.exception.
            val error = when (throwable) {
                is TimeoutException -> {
                    LocationException(LocationException.LocationErrorType.LOCAL_TOPIC_TIMEOUT, throwable)
                }
                is LocationException -> {
                    throwable
                }
                else -> { // generic
                    LocationException(LocationException.LocationErrorType.LOCAL_TOPIC_ERROR, throwable)
                }
            }
            // Checked because the dialog may already be dismissed; the error dialog or the system
            // resolution then takes its place.
            if (dialog.isShowing) {
                dialog.dismiss()
            }

            // the location settings can be fixed by the user through the system dialog
            if (error.exception is ResolvableApiException) {
                // A resolvable settings problem opens the system dialog with the shared request
                // code, and onActivityResult handles its result.
                val usageEvent = UsageEvent.create(EventAction.enter, EventCategory.alert, navFrom)
                usageEvent.set(CommonEventData.type, EventDataType.gps_prompt_location_services)
                usageEvent.submit(true)
                (error.exception as ResolvableApiException).startResolutionForResult(activity, REQUEST_CODE_CHECK_LOCATION_SETTINGS)
            } else {
                // Every other error gets a reprompt or a generic dialog, decided by its error type
                // and the current permission.
                showLocationError(activity, error, navFrom)
            }
        }
    }

    private class LocationPermissionResultConsumer(val navFrom: String, val activity: FlipboardActivity): Consumer<Boolean> {
        /**
         * Logs the system prompt outcome with success 1 or 0. Only a grant continues to the fetch;
         * a denial ends the flow without a dialog.
         */
        override fun accept(accepted: Boolean) {
            val event = UsageEvent.create(EventAction.exit, EventCategory.alert, navFrom)
            event.set(CommonEventData.type, EventDataType.gps_prompt_system)
            event.set(CommonEventData.success, if (accepted) 1 else 0)
            event.submit(true)
            if (accepted) {
                fetchLocalTopics(activity, navFrom)
            }
        }
    }

    /**
     * Request code shared by startResolutionForResult in LocalTopicErrorConsumer and the check in
     * onActivityResult.
     */
    private const val REQUEST_CODE_CHECK_LOCATION_SETTINGS = 120
}
