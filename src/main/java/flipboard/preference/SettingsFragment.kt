/*
 * Builds the app's settings screen in code. onCreatePreferences points the preference manager at
 * the "flipboard_settings" store, creates an empty screen, and has six add* helpers each append a
 * category and its entries. Some categories appear only when a condition holds, such as an
 * internal build, the NGL experiment or the user's login state. Many entries store no value of
 * their own: they react to clicks by opening dialogs, activities or fragments, then rewrite their
 * own summary through a callback. A SharedPreferences listener, registered in onCreate and removed
 * in onDestroy, refreshes the cache entry's summary, and onResume can open one dialog directly
 * when newInstance passed a dialog argument.
 */
package flipboard.preference

import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.AboutActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.activities.SectionActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.app.AppState
import flipboard.app.PrivacyConsent
import flipboard.io.FavoritesManager
import flipboard.io.autoplayMode
import flipboard.model.ConfigContentGuide
import flipboard.service.AppPreferences
import flipboard.service.ConfigLoader
import flipboard.service.ContentGuideManager
import flipboard.service.FlipboardManager
import flipboard.service.muteCount
import flipboard.service.stateCopy
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityConsumer
import flipboard.util.ActivityHelper
import flipboard.util.FlipboardTvHelper
import flipboard.util.ImageManager
import flipboard.util.LocationHelper
import flipboard.util.NavigationUtil
import flipboard.util.ThemeManager
import flipboard.widget.FlipboardWidgetManager
import app.res.R
import app.experiments2.NglExperiment
import app.util.observeOnMainThread
import app.events.AdSubscriber
import app.events.ValueHolder
import io.reactivex.rxjava3.functions.Consumer

class SettingsFragment : PreferenceFragmentCompat() {
    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly, and the same
     * instance must be handed to unregister in onDestroy. Only the two cache keys matter here;
     * every other key falls through to the empty branch.
     */
    private val preferenceListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
            when (key) {
                "cache_size", "cache_location" -> {
                    // Looks the cache entry up by the key set in addContentPreferences; if the
                    // screen has no such entry yet, the safe call skips the update.
                    findPreference<Preference>("pref_key_content_cache")?.summary = CacheSettingsFragment.describeCache()
                }
                else -> {
                    // Do nothing.
                }
            }
        }
    }

    /**
     * Adds the display category with four checkbox entries, three of them always shown. Each has a
     * key, so its checked state is persisted in the settings store, and its default value is used
     * until the user first changes it.
     */
    private fun addDisplayPreferences(screen: PreferenceScreen) {
        val context = requireContext()
        val category = PreferenceCategory(getContext())
        category.setTitle(R.string.settings_display_category)
        // The explicit order 0 replaces the as-added numbering the screen gives categories that
        // have no order. This puts Display at or near the top even though onCreatePreferences adds
        // it fifth.
        category.order = 0
        category.isSingleLineTitle = false
        screen.addPreference(category)

        val statusUpdates = FLCheckBoxPreference(context)
        statusUpdates.key = "show_status_updates"
        statusUpdates.setTitle(R.string.settings_show_status_updates)
        statusUpdates.setDefaultValue(true)
        statusUpdates.extraText = "546"
        statusUpdates.isSingleLineTitle = false

        category.addPreference(statusUpdates)

        // The GIF animation toggle is offered only when ImageManager reports a large heap;
        // otherwise the key is never shown and keeps whatever value it already has.
        if (ImageManager.isLargeHeap) {
            val animateGifs = FLCheckBoxPreference(context)
            animateGifs.key = "animate_gifs"
            animateGifs.setTitle(R.string.settings_animate_gifs)
            animateGifs.setDefaultValue(true)
            animateGifs.extraText = "548"
            animateGifs.isSingleLineTitle = false

            category.addPreference(animateGifs)
        }

        val fullscreen = FLCheckBoxPreference(context)
        fullscreen.key = "fullscreen"
        fullscreen.setTitle(R.string.settings_fullscreen)
        fullscreen.setDefaultValue(false)
        fullscreen.extraText = "549"
        // The checkbox toggles and persists its new value before this listener runs, so
        // applyFullscreen sees the updated setting. Hosts that are not a FlipboardActivity only
        // get the stored value.
        fullscreen.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val activity = activity
            if (activity is FlipboardActivity) {
                activity.applyFullscreen()
            }
            true
        }
        fullscreen.isSingleLineTitle = false

        category.addPreference(fullscreen)

        val autoplay = FLCheckBoxPreference(context)
        autoplay.key = "pref_key_autoplay_video_in_feeds"
        autoplay.setTitle(R.string.settings_autoplay_video_in_feeds)
        autoplay.setDefaultValue(true)
        autoplay.extraText = "805"
        // Because the toggle happens first, isChecked is already the new state. For example,
        // clicking an unchecked box sends toggle_on with the autoplay_video_enabled text.
        autoplay.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            UsageEvent.create(if (autoplay.isChecked) UsageEvent.EventAction.toggle_on else UsageEvent.EventAction.toggle_off, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, getString(if (autoplay.isChecked) R.string.autoplay_video_enabled else R.string.autoplay_video_disabled))
                    .submit()
            true
        }
        autoplay.isSingleLineTitle = false

        category.addPreference(autoplay)
    }

    /**
     * Always adds About and license info. The rest depends on login: logged-out users get sign-up,
     * log-in and reset entries (except in the Boxer app, which gets none of them), and logged-in
     * users get update, upgrade, optional subscription management and logout.
     */
    private fun addAccountPreferences(screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle(R.string.settings_account_category)
        category.isSingleLineTitle = false
        screen.addPreference(category)

        val about = Preference(context)
        about.setTitle(R.string.settings_about)
        // Produces a summary like "<app name> <versionName>, <buildNumber>", read from
        // FlipboardManager when the screen is built.
        about.summary = getString(R.string.app_name) + " " + FlipboardManager.instance.versionName + ", " + FlipboardManager.instance.buildNumber
        about.intent = Intent(about.context, AboutActivity::class.java)
        about.isSingleLineTitle = false

        category.addPreference(about)

        val licenseInfo = Preference(context)
        licenseInfo.setTitle(R.string.settings_license_info)
        licenseInfo.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            val activity = activity
            // The click still counts as handled when the fragment has no activity; nothing is
            // shown in that case.
            if (activity != null) {
                ActivityHelper.showLicenseInfo(activity)
            }
            true
        }
        licenseInfo.isSingleLineTitle = false

        category.addPreference(licenseInfo)

        val user = FlipboardManager.instance.user

        if (user.isNotLoggedIn) {
            if (!FlipboardManager.instance.isBoxerApp) {
                val loginOnly = Preference(context)
                loginOnly.setTitle(R.string.account_sign_up)
                loginOnly.setSummary(R.string.account_sign_up_summary)
                loginOnly.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // The sign-up entry passes false and the log-in entry below passes true, which
                    // is the only difference between the two paths into openAccountLogin.
                    openAccountLogin(false)
                    true
                }
                loginOnly.isSingleLineTitle = false

                category.addPreference(loginOnly)

                val logInOrRegister = Preference(context)
                logInOrRegister.setTitle(R.string.account_log_in)
                logInOrRegister.setSummary(R.string.account_log_in_summary)
                logInOrRegister.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    openAccountLogin(true)
                    true
                }
                logInOrRegister.isSingleLineTitle = false

                category.addPreference(logInOrRegister)

                val resetData = Preference(context)
                resetData.setTitle(R.string.reset_data_and_settings)
                resetData.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // An enter event is sent before the dialog opens, and the matching exit event
                    // is sent from the dismiss listener below.
                    val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
                    enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
                    enterEvent.submit(true)

                    // Shared by both dialog listeners. The positive button sets it before the
                    // dialog dismisses itself, so the dismiss listener reports success 1 only for
                    // a confirmed reset. Cancel, back and tapping outside all report 0.
                    var confirmed = false
                    val dialogBuilder = MaterialAlertDialogBuilder(resetData.context)
                    dialogBuilder.setTitle(R.string.reset_data_dialog_title)
                    dialogBuilder.setMessage(R.string.reset_data_dialog_message)
                    dialogBuilder.setPositiveButton(R.string.reset_data_dialog_confirm, DialogInterface.OnClickListener { _: DialogInterface, _: Int ->
                        confirmed = true
                        // Resetting data uses the same logoutAndRestart call as logging out; the
                        // logged-out state has no separate reset path here.
                        FlipboardManager.instance.logoutAndRestart(activity)
                    })
                    dialogBuilder.setNegativeButton(R.string.cancel, null)
                    dialogBuilder.setOnDismissListener(DialogInterface.OnDismissListener {
                        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
                        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
                        event.set(UsageEvent.CommonEventData.success, if (confirmed) 1 else 0)
                        event.submit(true)
                    })
                    dialogBuilder.show()
                    true
                }
                resetData.isSingleLineTitle = false

                category.addPreference(resetData)
            }
        } else {
            val update = Preference(context)
            update.setTitle(R.string.update_account)
            update.intent = Intent(update.context, UpdateAccountActivity::class.java)
            update.isSingleLineTitle = false

            category.addPreference(update)

            val upgrade = Preference(context)
            upgrade.setTitle(R.string.settings_upgrade)
            upgrade.intent = GenericFragmentActivity.createIntent(upgrade.context, getString(R.string.settings_upgrade), 2, "settings")
            upgrade.isSingleLineTitle = false

            category.addPreference(upgrade)

            // The subscription entry appears only when FlipboardTvHelper.hasThanksAccount() is
            // true at build time; the screen is not rebuilt if that changes later.
            if (FlipboardTvHelper.hasThanksAccount()) {
                val manageSubscription = Preference(context)
                manageSubscription.setTitle(R.string.manage_subscription)
                manageSubscription.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    FlipboardTvHelper.openManageSubscriptions(manageSubscription.context, "settings")
                    true
                }
                manageSubscription.isSingleLineTitle = false

                category.addPreference(manageSubscription)
            }

            val logout = Preference(context)
            logout.setTitle(R.string.log_out)
            logout.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val dialogBuilder = MaterialAlertDialogBuilder(logout.context)
                dialogBuilder.setTitle(getString(R.string.log_out_dialog_title_format, getString(R.string.app_name)))
                dialogBuilder.setMessage(R.string.log_out_dialog_message)
                // Unlike the reset dialog, logout sends no usage events; cancelling just closes
                // the dialog.
                dialogBuilder.setPositiveButton(R.string.log_out, DialogInterface.OnClickListener { _: DialogInterface, _: Int -> FlipboardManager.instance.logoutAndRestart(activity) })
                dialogBuilder.setNegativeButton(R.string.cancel, null)
                dialogBuilder.show()
                true
            }
            logout.isSingleLineTitle = false

            category.addPreference(logout)
        }
    }

    private fun addDeveloperPreferences(screen: PreferenceScreen) {
        // Non-internal builds return before anything is added, so the developer category is absent
        // entirely.
        if (!FlipboardManager.instance.hasInternalBuild()) {
            return
        }

        val category = PreferenceCategory(context)
        category.setTitle(R.string.settings_developer_category)
        category.isSingleLineTitle = false
        screen.addPreference(category)

        // Each developer entry sets only a fragment class name. PreferenceFragmentCompat hands
        // such clicks to the host's fragment-start callback rather than handling them here. Titles
        // are literal strings, not resources.
        val developer = Preference(context)
        developer.title = "Tools"
        developer.fragment = DeveloperSettingsFragment::class.java.name
        developer.isSingleLineTitle = false

        category.addPreference(developer)

        val educationReset = Preference(context)
        educationReset.title = "Edu & Hints"
        educationReset.fragment = ResetReaderEduFragment::class.java.name
        educationReset.isSingleLineTitle = false

        category.addPreference(educationReset)

        val ads = Preference(context)
        ads.title = "Ads"
        ads.fragment = AdsSettingsFragment::class.java.name
        ads.isSingleLineTitle = false

        category.addPreference(ads)

        val labs = Preference(context)
        labs.title = "Labs"
        labs.fragment = MiscSettingsFragment::class.java.name
        labs.isSingleLineTitle = false

        category.addPreference(labs)

        val experiments = Preference(context)
        experiments.title = "Experiments"
        experiments.fragment = ExperimentOverridesFragment::class.java.name
        experiments.isSingleLineTitle = false

        category.addPreference(experiments)

        val featureFlags = Preference(context)
        featureFlags.title = "Debug Logs"
        featureFlags.fragment = FeatureFlagsFragment::class.java.name
        featureFlags.isSingleLineTitle = false

        category.addPreference(featureFlags)
    }

    private fun addOptInPreferences(screen: PreferenceScreen) {
        // The whole opt-in category exists only while the experiment says to use NGL.
        if (NglExperiment.shouldUseNgl) {
            val category = PreferenceCategory(context)
            category.setTitle(R.string.ngl_opt_in_category)
            category.isSingleLineTitle = false
            screen.addPreference(category)

            // The switch has no key, so nothing is persisted by the preference itself. Its state
            // is read from NglExperiment here and written back to it in the click listener.
            val nglToggle = SwitchPreferenceCompat(context)
            nglToggle.isChecked = NglExperiment.isNglEnabled
            nglToggle.setTitle(R.string.ngl_opt_in_toggle)
            nglToggle.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Read inside the listener, after the switch has flipped, so this is the value the
                // user just chose.
                val isOnChecked = nglToggle.isChecked
                NglExperiment.setNglToggle(isOnChecked)
                // After the toggle is saved, favorites are refreshed and every open
                // SectionActivity is finished. Any section opened afterwards is created under the
                // new setting.
                FavoritesManager.refreshCache()
                FlipboardActivity.forEachInstance(SectionActivity::class.java, ActivityConsumer<SectionActivity> { activity ->
                    activity.finish()
                })

                val usageEvent = UsageEvent.create(
                    if (isOnChecked) UsageEvent.EventAction.toggle_on else
                    UsageEvent.EventAction.toggle_off, UsageEvent.EventCategory.general
                )
                usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.ngl_opt_in_settings)
                usageEvent.submit(true)
                true
            }
            nglToggle.isSingleLineTitle = false

            category.addPreference(nglToggle)
        }
    }

    /**
     * Builds the largest category. Several entries show a summary computed at build time, and
     * their dialog or activity callbacks refresh that summary in place, so the screen stays
     * current without being rebuilt.
     */
    private fun addContentPreferences(screen: PreferenceScreen) {
        val category = PreferenceCategory(getContext())
        category.setTitle(R.string.settings_content_category)
        category.isSingleLineTitle = false
        screen.addPreference(category)
        val context = requireContext()

        // The host type is checked once, at build time, and the click listener's cast relies on
        // it. The entry is skipped when location is unavailable.
        if (activity is FlipboardActivity && LocationHelper.isLocationAvailable()) {
            val location = Preference(context)
            location.setTitle(R.string.settings_location)
            location.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                LocationHelper.startLocationFlow(activity as FlipboardActivity, "settings")
                // Returning false lets default click handling continue, but this entry has no
                // intent or fragment for it to act on.
                false
            }
            location.isSingleLineTitle = false

            category.addPreference(location)
        }

        val theme = Preference(context)
        theme.setTitle(R.string.settings_theme)
        theme.summary = getString(ThemeManager.getSavedMode().displayNameResId)
        theme.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // The callback receives a ready display string, unlike the widget and autoplay
            // callbacks, which pass an object with a resource id.
            ThemeManager.showModeDialog(context) { newModeName ->
                theme.summary = newModeName
            }
            true
        }
        theme.isSingleLineTitle = false

        category.addPreference(theme)

        val editionPicker = FLPreference(context)
        editionPicker.setTitle(R.string.settings_content_guide)
        editionPicker.extraText = "395"
        // Shared by the picker callback and the content-guide stream. A null current edition shows
        // the "none" string.
        val editionNameSupplier = {
            val edition = ContentGuideManager.currentEdition
            edition?.displayName ?: getString(R.string.settings_content_guide_none)
        }
        editionPicker.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            ContentGuideManager.showEditionPickerDialog(context) {
                editionPicker.summary = editionNameSupplier()
            }
            true
        }
        // The edition summary stays blank until the content guide emits on the main thread or the
        // picker callback runs. Each emission rewrites it with the current edition's name.
        ContentGuideManager.fetchContentGuide().observeOnMainThread()
                .doOnNext(Consumer<ValueHolder<ConfigContentGuide?>> {
                    editionPicker.summary = editionNameSupplier()
                })
                .subscribe(AdSubscriber())
        editionPicker.isSingleLineTitle = false

        category.addPreference(editionPicker)

        // Push settings are offered only when both the config's grouped settings and the user's
        // notification settings are non-null.
        if (ConfigLoader.getConfig().pushNotificationSettingsGrouped != null &&
                FlipboardManager.instance.user.notificationSettings != null) {
            val pushNotifications = FLPreference(context)
            pushNotifications.setTitle(R.string.settings_push_notifications)
            pushNotifications.fragment = PushNotificationSettingsFragment::class.java.name
            pushNotifications.extraText = "539"
            pushNotifications.isSingleLineTitle = false

            category.addPreference(pushNotifications)
        }

        val blocked = Preference(context)
        blocked.setTitle(R.string.settings_blocked_users)
        blocked.intent = Intent(context, ManageBlockedUsersActivity::class.java)
        blocked.isSingleLineTitle = false

        category.addPreference(blocked)

        val muted = Preference(context)
        muted.setTitle(R.string.settings_muted_authors)
        // Recomputed from a fresh state copy each time it is called. A count of 0 gives the "none"
        // text, 1 the singular format, and anything else, such as 3, the plural format with 3.
        val mutedAuthorsSummary = {
            val count = FlipboardManager.instance.user.stateCopy.state.muteCount
            when (count) {
                0 -> getString(R.string.settings_muted_authors_none)
                1 -> getString(R.string.settings_muted_authors_singular_format, count)
                else -> getString(R.string.settings_muted_authors_plural_format, count)
            }
        }
        muted.summary = mutedAuthorsSummary()
        muted.onPreferenceClickListener = Preference.OnPreferenceClickListener  {
            val activity = activity as? FlipboardActivity
            // The result listener ignores the result and always recounts, so the summary updates
            // however MuteActivity ends. When the host is not a FlipboardActivity, the click does
            // nothing but is still reported as handled.
            activity?.startActivityForResultWithCallback(Intent(context, MuteActivity::class.java),
                    1338, FlipboardActivity.ActivityResultListener { _, _, _ ->
                run {
                    muted.summary = mutedAuthorsSummary()
                }
            })
            true
        }
        muted.isSingleLineTitle = false

        category.addPreference(muted)

        val widgets = Preference(context)
        widgets.setTitle(R.string.settings_widget_update_interval)
        widgets.summary = getString(FlipboardWidgetManager.updateInterval.displayNameResId)
        widgets.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // The dialog decides and stores the interval; this callback only turns the chosen
            // interval's resource id into the new summary.
            FlipboardWidgetManager.showIntervalDialog(context) { widgetUpdateInterval ->
                widgets.summary = getString(widgetUpdateInterval.displayNameResId)
            }
            true
        }
        widgets.isSingleLineTitle = false

        category.addPreference(widgets)

        val autoplayPrefs = Preference(context)
        autoplayPrefs.setTitle(R.string.settings_autoplay_mode)
        // An unknown or missing stored key shows as ENABLED. This is the same fallback
        // showAutoplayModeDialog uses for its pre-selection.
        val autoplayMode = AutoplayMode.values()
                .find {
                    it.key == FlipboardManager.instance.ioClient.autoplayMode
                } ?: AutoplayMode.ENABLED
        autoplayPrefs.summary = getString(autoplayMode.displayNameResId)
        autoplayPrefs.onPreferenceClickListener = Preference.OnPreferenceClickListener  {
            // Shares showAutoplayModeDialog with onResume. Here the callback only updates the
            // summary; there it finishes the activity.
            showAutoplayModeDialog { newSelectedOption ->
                autoplayPrefs.summary = getString(newSelectedOption.displayNameResId)
            }
            true
        }
        autoplayPrefs.isSingleLineTitle = false

        category.addPreference(autoplayPrefs)

        val cache = FLPreference(context)
        // This key is what the change listener's findPreference looks up, so the two must stay
        // equal or cache changes stop refreshing this summary.
        cache.key = "pref_key_content_cache"
        cache.isIconSpaceReserved = false
        cache.setTitle(R.string.settings_content_cache)
        cache.summary = CacheSettingsFragment.describeCache()
        // The summary is filled once here. Later changes made in CacheSettingsFragment reach it
        // only through the shared-preference listener.
        cache.fragment = CacheSettingsFragment::class.java.name
        cache.extraText = "550"
        cache.isSingleLineTitle = false

        category.addPreference(cache)
    }

    private fun addHelpPreferences(screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle(R.string.settings_help_category)
        category.isSingleLineTitle = false
        screen.addPreference(category)

        val privacyPolicy = Preference(context)
        privacyPolicy.setTitle(R.string.privacy_policy)
        privacyPolicy.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // The privacy URL is read from the config at click time, not when the screen is built.
            NavigationUtil.openUrl(privacyPolicy.context, getString(R.string.privacy_policy), ConfigLoader.getConfig().privacyPolicyURLString, "settings")
            true
        }
        privacyPolicy.isSingleLineTitle = false

        category.addPreference(privacyPolicy)

        // The consent and do-not-sell entries are each added only when their helper reports
        // availability, and each acts only when the host is a FlipboardActivity.
        if (PrivacyConsent.isAvailable()) {
            val pauseDataCollection = Preference(context)
            pauseDataCollection.setTitle(R.string.settings_pause_data_collection)
            pauseDataCollection.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val activity = activity as? FlipboardActivity
                if (activity != null) {
                    PrivacyConsent.showSettings(activity)
                }
                true
            }
            pauseDataCollection.isSingleLineTitle = false

            category.addPreference(pauseDataCollection)
        }

        if (AppState.isAvailable()) {
            val doNotSell = Preference(context)
            doNotSell.setTitle(R.string.settings_do_not_sell)
            doNotSell.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                val activity = activity as? FlipboardActivity
                if (activity != null) {
                    AppState.showSettings(activity)
                }
                true
            }
            doNotSell.isSingleLineTitle = false

            category.addPreference(doNotSell)
        }
    }

    /**
     * Does nothing unless the host is a FlipboardActivity. On a successful login, LaunchActivity
     * is started with NEW_TASK and CLEAR_TASK, which replaces the whole task, this screen
     * included.
     */
    private fun openAccountLogin(isLoginOnly: Boolean) {
        val activity = activity as? FlipboardActivity
        if (activity != null) {
            AccountLoginActivity.startForResultFrom(activity, "settings", null, isLoginOnly, false, false, false, false, 1337) { loginResult ->
                val context = context
                if (context != null && loginResult.success) {
                    val intent = LaunchActivity.createIntent(context, "settings")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Labels are built in enum order, so the tapped index `which` maps straight back to the same
     * constant. Selecting one stores its key in ioClient, calls the callback, then dismisses.
     * Example: picking index 0 stores values()[0].key. With no context, no dialog is shown and the
     * callback never runs.
     */
    private fun showAutoplayModeDialog(onOptionSelected: (AutoplayMode) -> Unit) {
        val autoplayMode = AutoplayMode.values()
        val autoplayLabels = autoplayMode.map { getString(it.displayNameResId) }.toTypedArray()
        val autoplaySelectedOption = autoplayMode.find {
            it.key == FlipboardManager.instance.ioClient.autoplayMode
        } ?: AutoplayMode.ENABLED
        val context = context
        if (context != null) {
            val dialogBuilder = MaterialAlertDialogBuilder(context)
            dialogBuilder.setTitle(R.string.settings_autoplay_mode)
            // Pre-selects by ordinal, which matches the label index only because the labels came
            // from values() in order. An unknown stored key pre-selects ENABLED.
            dialogBuilder.setSingleChoiceItems(autoplayLabels, autoplaySelectedOption.ordinal, DialogInterface.OnClickListener { dialog, which ->
                val option = autoplayMode[which]
                FlipboardManager.instance.ioClient.autoplayMode = option.key
                onOptionSelected(option)
                dialog.dismiss()
            })
            dialogBuilder.show()
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any preference is created or attached, so every keyed entry reads and writes
        // the "flipboard_settings" file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val screen = preferenceManager.createPreferenceScreen(context)
        // The call order fixes the as-added order of categories on the screen; only Display
        // overrides it with an explicit order.
        addOptInPreferences(screen)
        addAccountPreferences(screen)
        addHelpPreferences(screen)
        addContentPreferences(screen)
        addDisplayPreferences(screen)
        addDeveloperPreferences(screen)
        // Assigned last so the fully built tree is bound to the fragment in one step.
        preferenceScreen = screen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and removed in onDestroy, so cache summary updates keep arriving for as
        // long as the fragment object exists.
        AppPreferences.settingsPreferences.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onDestroy() {
        AppPreferences.settingsPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        val context = context
        if (context != null) {
            // A null arguments bundle gives null, and a bundle without the key gives 0 from
            // getInt. Both fall to the empty branch. The argument is never cleared, so the dialog
            // opens again on every resume.
            val argumentDialogType = arguments?.getInt("argument_dialog_to_open")
            when (argumentDialogType) {
                // Value 123 opens the widget interval dialog and 124 the autoplay dialog. In both
                // cases, making a choice finishes the host activity instead of updating a summary.
                123 -> FlipboardWidgetManager.showIntervalDialog(context) {
                    val activity = activity
                    activity?.finish()
                }
                124 -> showAutoplayModeDialog {
                    val activity = activity
                    activity?.finish()
                }
                else -> {
                    // Do nothing.
                }
            }
        }
    }

    companion object {
        /**
         * A null dialogToOpen leaves the bundle empty, so onResume opens no dialog; any other
         * value is stored under the key that onResume reads.
         */
        fun newInstance(dialogToOpen: Int?): SettingsFragment {
            val fragment = SettingsFragment()
            val args = Bundle()
            if (dialogToOpen != null) {
                args.putInt("argument_dialog_to_open", dialogToOpen)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
