package flipboard.service

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.view.View
import flipboard.widget.FlipboardWidgetMedium
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetSmall
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.shadows.ShadowDialog
import android.content.Intent
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import flipboard.activities.DetailActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.ShareActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.briefing.BriefingRefreshTokenReceiver
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.SectionActivity
import flipboard.app.Screens
import flipboard.app.TestReaderApplication
import flipboard.fcm.FlipboardFcmMessagingService
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import flipboard.gui.board.HomeCarouselActivity
import flipboard.flip.FlipView
import flipboard.gui.section.SectionViewAdapter
import flipboard.gui.section.item.RateMeItemView
import flipboard.home.TabletTocActivity
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import flipboard.preference.FLPreferenceActivity
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.util.AccountSignInHelper
import flipboard.util.NavigationUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The system's ways into the app: links, as the device hands them to the manifest's handler. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SystemEntryTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** A new account signed in past the first run, following a section; its uid. */
    private fun signIn(): Long {
        val email = "links-${UUID.randomUUID()}@example.org"
        val uid = Regex("\"userid\":(\\d+)").find(Screens.post("flipboard/connect/0", "email" to email, "password" to "links-password", "realName" to "Lin"))!!.groupValues[1]
        Screens.post("social/putState/$uid", "revision" to "0", body = """{"state":{"data":{"tocSections":[{"remoteid":"feed/gadgets"}]}}}""")
        Screens.login(email, "links-password")
        FlipboardManager.instance.markFirstLaunchDone()
        return uid.toLong()
    }

    /** Opens [link] as the device does: the manifest's handler for a view of it; returns the screen it ends on. */
    private fun open(link: String, action: String = Intent.ACTION_VIEW): Activity {
        val intent = Intent(action, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)
        assertEquals(link, FlipboardUrlHandler::class.java.name, app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        val screen = Screens.start(intent.setClass(app, FlipboardUrlHandler::class.java))
        // a link the server resolves opens its screen once the server answers
        if (screen !is FlipboardUrlHandler || !Screens.settleUntil { shadowOf(app).peekNextStartedActivity() != null }) return screen
        return Screens.start(shadowOf(app).nextStartedActivity)
    }

    private fun shows(screen: Activity, text: String) = assertTrue(text, Screens.settleUntil { text in Screens.texts(screen) })

    @Test
    fun linksOpenTheirScreensForASignedInUser() {
        signIn()
        val section = open("flipboard://showsection/feed/software?title=Software")
        assertTrue(section.javaClass.name, section is SectionActivity)
        shows(section, "Open-source editor reaches version 2.0")
        // home's links open home, as do links that lack what they name (the url to open, the story's section)
        for (link in listOf("flipboard://showtoc", "flipboard://showhomefeed", "flipboard://nosuchhost", "flipboard://showlibraryitem?category=feed%2Fnature",
                "flipboard://openurl", "sstream://storyitem/technology-gadgets-03")) {
            val home = open(link)
            assertTrue(link + " " + home.javaClass.name, home is HomeCarouselActivity)
        }
        val settings = open("flipboard://shownotificationsettings")
        assertTrue(settings.javaClass.name, settings is FLPreferenceActivity)
        val guide = open("flipboard://showsearch")
        assertTrue(guide is HomeCarouselActivity)
        shows(guide, "U.S. Edition")
        // a story link of another app opens the item in its section
        val story = open("sstream://storyitem/technology-gadgets-03?source=feed%2Fgadgets")
        assertTrue(story.javaClass.name, story is DetailActivity)
        shows(story, "Smartwatch drops in price")
        shows(open("flipboard://showlibraryitem?category=feed%2Fnature&itemId=science-nature-02&contentType=post&locale=en_US"), "Coral reef is mapped from the air") // a section not had, fetched
        // a short link, lengthened by the server, opens what it stands for; one the server doesn't know shows the error
        val short = Regex("\"result\":\"([^\"]+)\"").find(Screens.post("social/shortenURL/0", "url" to "flipboard://showsection/feed/internet"))!!.groupValues[1]
        val lengthened = open("https://flip.it/" + short.substringAfterLast('/'))
        assertTrue(lengthened.javaClass.name, lengthened is SectionActivity)
        shows(lengthened, "Home router reaches rural towns")
        open("https://flip.it/nosuchcode")
        assertTrue(Screens.settleUntil { ShadowToast.getLatestToast()?.view?.let { Screens.find(it, TextView::class.java)?.text?.toString() } == app.getString(flipboard.app.R.string.lengthen_url_error) })
        shows(open("https://flipboard.com/feed/space"), "Mars rover sends back new pictures") // the site's other paths resolve as a section
        // the other hosts and the site's paths open the screens their code names
        for ((link, screen) in listOf("flipboard://showcontentguide" to HomeCarouselActivity::class.java, "flipboard://showconnectsocial" to HomeCarouselActivity::class.java,
                "flipboard://showfriendfinder" to HomeCarouselActivity::class.java, "flipboard://showfindpassion" to HomeCarouselActivity::class.java,
                "flipboard://showtopicpicker" to HomeCarouselActivity::class.java, "flipboard://authorize?token=device-1" to GenericFragmentActivity::class.java,
                "flipboard://showsignin?service=clippings" to ServiceLoginActivity::class.java, "flipboard://showsignup" to AccountLoginActivity::class.java,
                "flipboard://showaccount/clippings?url=https%3A%2F%2Fclippings.example%2Fsettings" to DetailActivity::class.java,
                "flipboard://showverifyemail" to SectionActivity::class.java, "https://flipboard.com/@lin" to SectionActivity::class.java,
                "https://flipboard.com/account/lin" to SectionActivity::class.java, "https://flipboard.com/share/?url=https%3A%2F%2Fexample.org%2Fa" to ShareActivity::class.java,
                "https://flipboard.com/section/x?section_url=flipboard%3A%2F%2Fshowsection%2Ffeed%2Fsoftware" to SectionActivity::class.java)) {
            val opened = open(link)
            assertTrue(link + " " + opened.javaClass.name, screen.isInstance(opened) && !opened.isFinishing)
        }
        assertTrue(open("flipboard://addsection/feed/software?title=Software").let { Screens.settleUntil { FlipboardManager.instance.user.sections.any { it.remoteId == "feed/software" } } }) // opened before, added now
        Robolectric.buildActivity(FlipboardUrlHandler::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showcreategroupmagazine?title=Team"))).setup()
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className == CreateCustomMagazineActivity::class.java.name })
    }

    @Test
    fun signedOutTheSitesShareAndAccountLinksAskForAnAccount() {
        FlipboardManager.instance.markFirstLaunchDone()
        for ((link, screen) in listOf("https://flipboard.com/share/?url=https%3A%2F%2Fexample.org%2Fa" to AccountLoginActivity::class.java,
                "flipboard://showsignup" to AccountLoginActivity::class.java, "https://flipboard.com/account/x" to UpdateAccountActivity::class.java,
                "flipboard://showsection/feed/software" to SectionActivity::class.java))
            assertTrue(link, screen.isInstance(open(link)))
    }

    @Test
    fun duringTheFirstRunLinksKeepToTheFirstRun() {
        val cover = open("flipboard://showprofile")
        assertTrue(cover.javaClass.name, cover is FirstLaunchCoverActivity)
        val search = Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra("query", "gadgets")
        assertEquals(FlipboardUrlHandler::class.java.name, app.packageManager.resolveActivity(search.setPackage(app.packageName), 0)?.activityInfo?.name)
        assertTrue(Screens.start(search.setClass(app, FlipboardUrlHandler::class.java)) is FirstLaunchCoverActivity)
    }

    @Test
    fun aBriefingTokenRequestKeepsTheUsersApiTokenAndTellsTheApiLibraries() {
        val request = Intent().setClass(app, BriefingRefreshTokenReceiver::class.java)
        assertEquals(BriefingRefreshTokenReceiver::class.java.name, app.packageManager.queryBroadcastReceivers(request, 0).single().activityInfo.name)
        // signed out, the server issues no token and nothing is kept
        app.sendBroadcast(request)
        Screens.settle(500)
        assertEquals(null, FlipboardManager.instance.accessToken)
        val uid = signIn()
        app.sendBroadcast(request)
        val token = Regex("\"access_token\":\"([^\"]+)").find(Screens.post("flipboard/getApiToken/$uid"))!!.groupValues[1]
        // the token is kept on a worker thread before the libraries are told: wait for both
        assertTrue(Screens.settleUntil { FlipboardManager.instance.accessToken == token && shadowOf(app).broadcastIntents.any { it.action == "flipboard.app.broadcast.SYNC_USER_CHANGE" } })
        val sync = shadowOf(app).broadcastIntents.last { it.action == "flipboard.app.broadcast.SYNC_USER_CHANGE" }
        assertEquals(listOf(uid.toString(), token), listOf(sync.getStringExtra("uid"), sync.getStringExtra("sstream.api.access.token")))
    }

    @Test
    fun aPlayInstallReferrersShortLinkOpensAtTheFirstStartAndItsCampaignIsKept() {
        val short = Regex("\"result\":\"([^\"]+)\"").find(Screens.post("social/shortenURL/0", "url" to "flipboard://showsection/feed/internet"))!!.groupValues[1]
        // the device's Play Store, whose referrer service answers with the install's referrer
        val play = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val bind = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(play)
        @Suppress("DEPRECATION") shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = play.packageName; versionCode = 83000000
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = play.packageName } })
        shadowOf(app.packageManager).addServiceIfNotPresent(play)
        shadowOf(app.packageManager).addIntentFilterForService(play, android.content.IntentFilter(bind.action))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, play, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle?) = Bundle().apply {
                putString("install_referrer", "utm_source=briefing&utm_campaign=spring&flipit=" + Uri.encode("https://flip.it/" + short.substringAfterLast('/')))
                putLong("install_begin_timestamp_seconds", System.currentTimeMillis() / 1000 - 60)
            }
        })
        try {
            // the launcher's first start: the cover opens the link, whose section sends the new user back to the cover with its message
            val cover = Screens.launch()
            assertTrue(Screens.settleUntil { (cover as FirstLaunchCoverActivity).supportFragmentManager.findFragmentByTag("smartlink_message") != null })
            assertEquals(listOf("spring", true), listOf(AppPreferences.settingsPreferences.getString("campaign", null), AppPreferences.settingsPreferences.getBoolean("from_briefing", false)))
        } finally {
            onboarding.TermsManager.lengthenUrlSubject = io.reactivex.rxjava3.subjects.ReplaySubject.create<flipboard.model.LengthenURLResponse>().toSerialized()
        }
    }

    /** The token that the device's Play services gave the messaging SDK earlier, as the SDK keeps it. */
    private fun deviceToken(token: String) {
        // the SDK's own store once an earlier test made it (it keeps what it read), else a new one over the same file
        val store = com.google.firebase.messaging.FirebaseMessaging::class.java.getDeclaredField("store").apply { isAccessible = true }.get(null)
            ?: Class.forName("com.google.firebase.messaging.Store").getConstructor(Context::class.java).apply { isAccessible = true }
            .newInstance(FirebaseApp.getInstance().applicationContext)
        store.javaClass.getDeclaredMethod("saveToken", String::class.java, String::class.java, String::class.java, String::class.java).apply { isAccessible = true }
            .invoke(store, "", FirebaseApp.getInstance().options.gcmSenderId, token, app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode.toString())
    }

    /** A push message as the messaging SDK hands it to the app's service. */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { putString("google.message_id", UUID.randomUUID().toString()); putString("from", "1"); data.forEach { (k, v) -> putString(k, v) } })

    @Test
    fun pushMessageShowsItsNotificationWhoseTapOpensTheLinkAndTheTokenReachesTheServer() {
        deviceToken("device-token-1")
        val uid = signIn()
        val services = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(FlipboardFcmMessagingService::class.java.name, services.single().serviceInfo.name)
        val service = Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get()
        service.onNewToken("device-token-1")
        assertTrue(Screens.settleUntil { TestReaderApplication.server.notificationTokens(uid) == setOf("device-token-1") })
        // an SDK's silent message (Adjust's) shows nothing; a message with a link shows on the app's channel, its picture loaded from the server
        val manager = app.getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(manager)
        service.onMessageReceived(message("adjust_purpose" to "uninstall detection"))
        service.onMessageReceived(message("uid" to "m-1", "title" to "Software", "alert" to "New stories in Software",
            "actionURL" to "flipboard://showsection/feed/software", "usage_event_type" to "section",
            "largeImage" to TestReaderApplication.server.baseUrl + "img/technology-software-01.jpg"))
        shows { notifications.allNotifications.isNotEmpty() }
        val shown = notifications.allNotifications.single()
        assertEquals("Software", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("New stories in Software", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue(shown.getLargeIcon() != null)
        assertEquals(app.getString(flipboard.app.R.string.notification_channel_general), manager.getNotificationChannel(shown.channelId).name)
        // a tap opens the link through the handler, which takes the notification down
        val section = Screens.start(shadowOf(shown.contentIntent).savedIntent)
        assertTrue(section.javaClass.name, section is SectionActivity)
        shows(section, "Open-source editor reaches version 2.0")
        assertEquals(0, notifications.size())
        // signed out, the device's token leaves the server and messages wait for a user
        FlipboardManager.instance.logoutAndRestart(null)
        assertTrue(Screens.settleUntil { TestReaderApplication.server.notificationTokens(uid).isEmpty() })
        service.onMessageReceived(message("title" to "Later", "alert" to "Not shown", "actionURL" to "flipboard://showtoc"))
        Screens.settle(300)
        assertEquals(0, notifications.size())
    }

    @Test
    fun leavingTheFirstRunUnfinishedRemindsAndTheReminderReopensTheCover() {
        Robolectric.buildActivity(FirstLaunchCoverActivity::class.java, NavigationUtil.createFirstLaunchIntent(app)).setup().pause().stop().destroy()
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + TimeUnit.HOURS.toMillis(23))
        val fired = shadowOf(alarm.operation).savedIntent
        assertEquals(FirstLaunchReminderReceiver::class.java.name, app.packageManager.queryBroadcastReceivers(fired, 0).single().activityInfo.name)
        app.sendBroadcast(fired)
        Screens.settle(300)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val reminder = notifications.allNotifications.single()
        assertEquals(app.getString(flipboard.app.R.string.first_launch_reminder_title), reminder.extras.getString(Notification.EXTRA_TITLE))
        // its tap reopens the cover, which counts the reminder as opened once and takes it down
        val cover = Screens.start(shadowOf(reminder.contentIntent).savedIntent)
        assertTrue(cover.javaClass.name, cover is FirstLaunchCoverActivity)
        assertTrue(!cover.intent.hasExtra("extra_from_reminder_notification"))
        assertEquals(0, notifications.size())
        // once the first run is done, a reminder that fires shows nothing
        FlipboardManager.instance.markFirstLaunchDone()
        app.sendBroadcast(fired)
        Screens.settle(300)
        assertEquals(0, notifications.size())
    }

    /** The headline that widget [id] shows once its picture is drawn. */
    private fun headline(id: Int) = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
        ?.takeIf { it.findViewById<View>(flipboard.app.R.id.image_progress)?.visibility != View.VISIBLE }?.findViewById<TextView>(flipboard.app.R.id.headline)?.text?.toString()

    /** Waits until [shown] holds (a widget or a notification shown): a picture the image loader has already is handed over as time passes. */
    private fun shows(shown: () -> Boolean) = assertTrue(Screens.settleUntil(30000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); shown() })

    @Test
    fun aPlacedWidgetShowsItsSectionsItemsPagesRefreshesAndItsTapOpensTheItem() {
        // placed as the launcher does: the widget id bound to the manifest's provider, then its update broadcast
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val provider = ComponentName(app, FlipboardWidgetMedium::class.java)
        val declared = app.packageManager.queryBroadcastReceivers(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName), PackageManager.GET_META_DATA)
        assertEquals(flipboard.app.R.xml.widget_medium, declared.single { it.activityInfo.name == provider.className }.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        val id = 7
        widgets.setAllowedToBindAppWidgets(true)
        fun place(widget: Int) = AppWidgetManager.getInstance(app).bindAppWidgetIdIfAllowed(widget, provider, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180) })
        place(id)
        fun update(action: String = AppWidgetManager.ACTION_APPWIDGET_UPDATE, widget: Int = id) { app.sendBroadcast(Intent(action).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widget))); Screens.settle(300) }
        fun headline() = headline(id)
        signIn()
        update(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        update()
        shows { !headline().isNullOrEmpty() }
        val first = headline()!!
        fun tap(view: Int) = widgets.getViewFor(id)!!.findViewById<View>(view).performClick()
        tap(flipboard.app.R.id.next)
        shows { headline() != first && !headline().isNullOrEmpty() }
        val second = headline()!!
        // paging before any interval is chosen also opens the interval setting
        assertEquals(FLPreferenceActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // a tap on the widget opens its item, also after another widget placed later shows the first item
        place(id + 1)
        update(widget = id + 1)
        shows { headline(id + 1) == first }
        tap(flipboard.app.R.id.root)
        val item = Screens.start(shadowOf(app).nextStartedActivity)
        assertTrue(item.javaClass.name, item is DetailActivity)
        shows(item, second)
        // previous pages back, the logo opens the app at home
        tap(flipboard.app.R.id.prev)
        shows { headline() == first }
        shadowOf(app).clearNextStartedActivities()
        tap(flipboard.app.R.id.logo)
        assertTrue(Screens.start(shadowOf(app).nextStartedActivity) is HomeCarouselActivity)
        tap(flipboard.app.R.id.next)
        shows { headline() == second }
        // the section's refresh brings the widget back to its first item
        val section = FlipboardManager.instance.user.coverStories
        assertTrue(Screens.settleUntil { !section.isUpdating } && FeedSectionUpdater.refreshSection(section, false))
        shows { headline() == first }
        // signed out, the widget shows the sample layout
        FlipboardManager.instance.logoutAndRestart(null)
        update()
        assertTrue(widgets.getViewFor(id)!!.findViewById<View>(flipboard.app.R.id.sample_title) != null)
    }

    @Test
    fun aSmallWidgetShowsTheSampleInTheFirstRunPagesOnTheIntervalSetAndIsForgottenWhenRemoved() {
        val manager = AppWidgetManager.getInstance(app)
        val provider = ComponentName(app, FlipboardWidgetSmall::class.java)
        val id = 9
        shadowOf(manager).setAllowedToBindAppWidgets(true)
        fun send(intent: Intent) { app.sendBroadcast(intent.setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))); Screens.settle(300) }
        fun place() { manager.bindAppWidgetIdIfAllowed(id, provider, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110) })
            send(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)); send(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) }
        fun headline() = headline(id)
        // placed during the first run, it shows the sample, whose tap opens the cover
        place()
        shadowOf(manager).getViewFor(id)!!.findViewById<View>(flipboard.app.R.id.sample_title).performClick()
        assertTrue(Screens.start(shadowOf(app).nextStartedActivity) is FirstLaunchCoverActivity)
        signIn()
        send(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
        shows { !headline().isNullOrEmpty() }
        val first = headline()!!
        // the interval picked in the settings' row schedules the paging, in place of the one picked before
        val settings = Screens.start(Intent(app, FLPreferenceActivity::class.java))
        for (interval in listOf(FlipboardWidgetManager.UpdateInterval.HalfDay, FlipboardWidgetManager.UpdateInterval.Hour)) {
            Screens.itemView(Screens.find(settings.window.decorView, RecyclerView::class.java)!!, app.getString(flipboard.app.R.string.settings_widget_update_interval)).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.run { performItemClick(getChildAt(interval.ordinal), interval.ordinal, 0) }
        }
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single { shadowOf(it.operation).savedIntent.component == provider }
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval)
        app.sendBroadcast(shadowOf(alarm.operation).savedIntent)
        shows { headline() != first && !headline().isNullOrEmpty() }
        // removed, the widget is forgotten: placed again, it starts at its section's first item
        send(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        send(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        assertTrue(FlipboardWidgetManager.getPreferences(app).all.keys.none { it.startsWith("$id") })
        place()
        shows { headline() == first }
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    fun aNewerReleaseInTheConfigPromptsAnUpdateWhenTheTabletHomeOpens() {
        signIn()
        val server = TestReaderApplication.server
        try {
            server.release["appLatestVersion"] = "4.3.0"
            // the config as the app's start fetches it, with the new release (the loader's copy of an earlier test's app gone)
            ConfigLoader::class.java.getDeclaredField("currentConfig").apply { isAccessible = true }.set(null, null)
            ConfigLoader.getConfig()
            FlipboardManager.instance.getOrCreateWatchedFile("config.json").refresh()
            assertTrue(Screens.settleUntil { ConfigLoader.getConfig().appLatestVersion == "4.3.0" })
            val home = Screens.launch()
            assertTrue(home.javaClass.name, home is TabletTocActivity)
            val prompt = Screens.settleUntil { (home as TabletTocActivity).supportFragmentManager.findFragmentByTag("upgrade") != null }
            assertTrue(prompt)
            val dialog = ((home as TabletTocActivity).supportFragmentManager.findFragmentByTag("upgrade") as DialogFragment).dialog as AlertDialog
            assertEquals(app.getString(flipboard.app.R.string.update_app_message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            // its Update opens the config's download link
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Screens.settle(300)
            assertEquals(Uri.parse(ConfigLoader.getConfig().appDownloadURL), shadowOf(app).nextStartedActivity.data)
        } finally {
            server.release.clear()
        }
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    fun aHappyUserStartingTheAppAgainIsAskedToRateItOnASectionsNextPage() {
        signIn()
        // the config as the app's start fetches it, with its rating link (the loader's copy of an earlier test's app gone)
        ConfigLoader::class.java.getDeclaredField("currentConfig").apply { isAccessible = true }.set(null, null)
        FlipboardManager.instance.getOrCreateWatchedFile("config.json").refresh()
        assertTrue(Screens.settleUntil { ConfigLoader.getConfig().appRatingURL != null })
        // an item read, then the app started twice: the first home only marks the time, the second asks the happy user
        assertTrue(open("sstream://storyitem/technology-gadgets-03?source=feed%2Fgadgets") is DetailActivity)
        assertTrue(Screens.launch() is TabletTocActivity)
        assertTrue(Screens.launch() is TabletTocActivity)
        val section = Screens.openSection("topic/travel", "Travel")
        val flip = Screens.find(section.window.decorView, FlipView::class.java)!!
        assertTrue(Screens.settleUntil(30000) { (flip.adapter?.count ?: 0) > 2 })
        // past the first page, the next page grouped starts with the rate item
        val adapter = flip.adapter as SectionViewAdapter
        flip.currentPageIndex = 1
        assertTrue(Screens.settleUntil(30000) { adapter.groups.any { g -> g.items.any { it.isRateMe() } } })
        flip.currentPageIndex = adapter.groups.indexOfFirst { g -> g.items.any { it.isRateMe() } }
        assertTrue(Screens.settleUntil { Screens.find(section.window.decorView, RateMeItemView::class.java) != null })
        // it shows its question and both answers
        val rate = Screens.find(section.window.decorView, RateMeItemView::class.java)!!
        assertEquals(listOf(flipboard.app.R.string.rate_me_question, flipboard.app.R.string.rate_me_request, flipboard.app.R.string.no_button_title, flipboard.app.R.string.yes_button_title).map { app.getString(it) },
            listOf(flipboard.app.R.id.rate_me_message, flipboard.app.R.id.rate_me_secondary, flipboard.app.R.id.rate_no, flipboard.app.R.id.rate_yes).map { rate.findViewById<TextView>(it).takeIf { v -> v.isShown }?.text?.toString() })
    }
}
