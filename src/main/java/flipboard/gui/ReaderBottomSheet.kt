/*
 * Shows an article's reader-mode HTML in a WebView inside a bottom sheet dialog, under a toolbar
 * offering the section menu, author options and sharing. The arguments packed by newInstance are
 * read back in onCreate. onCreateDialog then inflates the layout, stores the sheet behavior, and
 * wires the toolbar and WebView; onStart later relies on that stored behavior to keep the sheet
 * fully expanded. Each lifecycle callback pushes its matching FragmentEvent into one
 * BehaviorSubject, which lifecycle() exposes to subscribers.
 */
package flipboard.gui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import app.R
import app.util.isInDarkTheme
import app.util.events.LifecycleProvider
import com.trello.rxlifecycle4.android.FragmentEvent
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.FeedItem
import flipboard.model.ReaderDocument
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.SocialActions
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * Acts as its own lifecycle source: each overridden callback below emits one FragmentEvent, so
 * lifecycle-bound subscriptions can follow this fragment.
 */
class ReaderBottomSheet : BottomSheetDialogFragment(), LifecycleProvider<FragmentEvent> {

    private var readerDocument: ReaderDocument? = null
    private var readerHtml: String? = null
    private var launchedFromInside = false
    private var partnerId: String? = null
    /**
     * Assigned only inside the arguments block in onCreate, so the fragment must be built with
     * arguments (as newInstance does) before the toolbar reads it.
     */
    private lateinit var item: FeedItem

    private var section: Section? = null
    /**
     * Set in onCreateDialog through initBehavior and first read in onStart, so dialog creation
     * must come before start.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>

    /**
     * A BehaviorSubject replays the latest event to each new subscriber, so late subscribers still
     * learn the current lifecycle state.
     */
    private val lifecycleSubject = BehaviorSubject.create<FragmentEvent>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE)
        arguments?.run {
            // unpack args.
            launchedFromInside = getBoolean("argument_launched_from_inside_flipboard", launchedFromInside)
            partnerId = getString("argument_partner_id", partnerId)
            readerDocument = getParcelable("reader_document")
            readerHtml = getString("reader_html")
            // lookup section
            section = FlipboardManager.instance.user.getOrCreateFlipboardSection(getString("argument_section_id") ?: "")
            // Falls back to an empty FeedItem when there is no section or no matching item, so the
            // lateinit item is always assigned once arguments exist.
            item = section?.findItemByIdOrOriginal(getString("argument_item_id")) ?: FeedItem()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // BottomSheetDialogFragment creates a BottomSheetDialog, which this cast relies on to
        // reach its behavior.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        val view = View.inflate(context, R.layout.reader_bottom_sheet, null)
        dialog.setContentView(view)

        // Must run before onStart, which uses bottomSheetBehavior.
        initBehavior(dialog)
        setupToolbar(view)
        setupWebView(view)

        // Back closes the whole host activity, not just the sheet. Only the key release is
        // consumed; the press returns false and goes on to normal handling.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                activity?.finish()
                true
            } else false
        }

        return dialog
    }

    private fun initBehavior(dialog: BottomSheetDialog) {
        bottomSheetBehavior = dialog.behavior
    }

    private fun setupToolbar(bottomSheetView: View) {
        val toolbar: FLToolbar = bottomSheetView.findViewById(R.id.toolbar)
        // The second flag is the inverse of launchedFromInside, so a sheet opened from outside the
        // app gets the other navigation setup.
        toolbar.configureNavigation(true, launchedFromInside.not(), partnerId)
        // The section menu is added only when a section was resolved.
        section?.let { section ->
            toolbar.setupSectionMenu(
                section,
                item,
                isEnabled = true,
                shouldUseSocialLinkForMagazineTitle = false,
                targetItemForTopicTitle = item,
                navFrom = "detail",
                hasTuningOptions = false
            )
        }

        // The reader action always shows as an icon, and clicking it dismisses the sheet.
        toolbar.menu.findItem(R.id.action_reader).apply {
            this.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            this.isEnabled = true
            this.setIcon(R.drawable.ic_reader)
        }
        toolbar.tintMenuIcons()
        // The listener returns true for the three handled ids and false for any other id, leaving
        // that item unhandled here.
        toolbar.addMenuListener(Toolbar.OnMenuItemClickListener { clicked ->
            when (clicked.itemId) {
                R.id.action_reader -> dialog?.dismiss()
                R.id.action_author -> {
                    dialog?.dismiss()
                    // Uses the author link, or the topic link when there is no author, and passes
                    // its title as the name shown in the options.
                    val authorSection = item.getAuthorSectionLink() ?: item.getTopicSectionLink()
                    // The cast requires the host activity to be a FlipboardActivity.
                    SocialActions.showAuthorOptions(activity as FlipboardActivity, null, section, item, "detail", authorSection?.title)
                }
                R.id.action_share -> {
                    dialog?.dismiss()
                    SocialActions.showShareSheet(activity as FlipboardActivity, section = section, item = item, navFrom = "detail")
                }
                else -> return@OnMenuItemClickListener false
            }
            true
        })
    }

    private fun setupWebView(bottomSheetView: View) {
        val webView: WebView = bottomSheetView.findViewById(R.id.reader_view_preview)
        // Make the web content follow the app's dark theme where the WebView supports it.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            // Chooses the force-dark setting from the WebView's own context theme, so dark app
            // theme means darkened page content.
            val forceDark = if (webView.context.isInDarkTheme) WebSettingsCompat.FORCE_DARK_ON else WebSettingsCompat.FORCE_DARK_OFF
            WebSettingsCompat.setForceDark(webView.settings, forceDark)
        }

        webView.webChromeClient = ProgressWebChromeClient()
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = ArticleWebViewClient(bottomSheetView.context)
            .apply { readerDocument?.let { this.readerDocument = it } }
        // The HTML is loaded straight from the string argument, with an empty base URL and an
        // empty history URL.
        webView.loadDataWithBaseURL("", readerHtml, "text/html", "UTF-8", "")
    }

    override fun lifecycle(): Observable<FragmentEvent> {
        // hide() hides the subject's identity, so callers cannot cast the stream back and emit
        // events.
        return lifecycleSubject.hide()
    }

    override fun onDestroy() {
        // Teardown events are emitted before super, while setup events are emitted after super.
        lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDetach() {
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        super.onDetach()
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentEvent.START)

        // Opens fully expanded each time the sheet starts.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Dragging or resting half open snaps back to expanded, so a user drag never
                // leaves the sheet partly open.
                if (newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) = Unit
        })
    }

    override fun onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)
    }

    companion object {
        /**
         * Makes the factory callable from Java as a static method.
         */
        @JvmStatic
        fun newInstance(
            readerDocument: ReaderDocument,
            readerHtmlFile: String,
            itemId: String,
            sectionId: String,
            launchedFromInside: Boolean,
            partnerId: String?
        ) = ReaderBottomSheet().apply {
            // These keys must match the ones onCreate reads; the HTML string itself travels in the
            // bundle.
            arguments = Bundle().apply {
                putParcelable("reader_document", readerDocument)
                putString("reader_html", readerHtmlFile)
                putBoolean("argument_launched_from_inside_flipboard", launchedFromInside)
                putString("argument_partner_id", partnerId)
                putString("argument_item_id", itemId)
                putString("argument_section_id", sectionId)
            }
        }
    }
}

/**
 * The section menu of a reader sheet: [isEnabled] turns on detail mode, and [targetItemForTopicTitle]
 * is the item whose use is logged; the sheet has no comment button and no tuning options.
 */
@Suppress("UNUSED_PARAMETER")
private fun FLToolbar.setupSectionMenu(section: Section, feedItem: FeedItem, isEnabled: Boolean, shouldUseSocialLinkForMagazineTitle: Boolean,
                                       targetItemForTopicTitle: FeedItem, navFrom: String, hasTuningOptions: Boolean) =
    setupSectionMenu(section, feedItem, isEnabled, false, targetItemForTopicTitle, navFrom, false)

/**
 * Offers the author of [item] (or its topic when there is no author): open their section, or mute
 * them. [title] names them in the list; without it the link's own title is used.
 */
@Suppress("UNUSED_PARAMETER")
private fun SocialActions.showAuthorOptions(activity: FlipboardActivity, anchor: View?, section: Section?, item: FeedItem, navFrom: String, title: String?) {
    // Without an author or topic link no dialog is shown.
    val link = item.getAuthorSectionLink() ?: item.getTopicSectionLink() ?: return
    // The given title wins over the link's title; with neither, nothing is shown.
    val name = title ?: link.title ?: return
    com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
        .setTitle(name)
        .setItems(arrayOf<CharSequence>(activity.getString(R.string.open), activity.getString(R.string.mute))) { _, which ->
            if (which == 0) {
                // Index 0 is the first array entry (open); any other index is mute.
                flipboard.gui.section.SectionLauncher.fromSectionLink(link, originSection = section).openSection(activity, navFrom)
            } else {
                showMuteProfileDialog(activity, link)
            }
        }
        .show()
}
