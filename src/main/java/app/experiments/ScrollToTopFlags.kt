package app.experiments

import app.util.getString
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager

object ScrollToTopFlags {
    /**
     * Flag to apply the newly crafted "Scroll to top" functionality
     */
    private var scrollToTopFlagA = false

    /**
     * Flag to apply the "Undo scroll to top" functionality
     */
    private var scrollToTopFlagB = false

    /**
     * Flag to apply the "Swipe up to dismiss the Undo prompt"
     */
    private var scrollToTopFlagC = false

    /**
     * Internal builds can override each flag with the settings value; 0 or a missing value keeps
     * the experiment-assigned flag. A non-numeric value makes toInt() throw.
     */
    fun isScrollToTopFlagA(): Boolean {
        return if (FlipboardManager.instance.hasInternalBuild()) {
            when ((AppPreferences.settingsPreferences.getString("pref_key_undo_scroll_to_top_override") ?: "0").toInt()) {
                0 -> scrollToTopFlagA
                1 -> false
                // Override values 3 to 6 turn A on, matching the experiment groups that set A in
                // ExperimentManager; 1 and any other value turn it off.
                3, 4, 5, 6 -> true
                else -> false
            }
        } else {
            scrollToTopFlagA
        }
    }

    fun isScrollToTopFlagB(): Boolean {
        return if (FlipboardManager.instance.hasInternalBuild()) {
            when ((AppPreferences.settingsPreferences.getString("pref_key_undo_scroll_to_top_override") ?: "0").toInt()) {
                0 -> scrollToTopFlagB
                // B is on only for overrides 3 and 5, the groups that enable the undo prompt.
                3, 5 -> true
                else -> false
            }
        } else {
            scrollToTopFlagB
        }
    }

    fun isScrollToTopFlagC(): Boolean {
        return if (FlipboardManager.instance.hasInternalBuild()) {
            when ((AppPreferences.settingsPreferences.getString("pref_key_undo_scroll_to_top_override") ?: "0").toInt()) {
                0 -> scrollToTopFlagC
                // C is on only for overrides 5 and 6.
                5, 6 -> true
                else -> false
            }
        } else {
            scrollToTopFlagC
        }
    }

    fun setScrollToTopFlagA(isEnabled: Boolean) {
        scrollToTopFlagA = isEnabled
    }

    fun setScrollToTopFlagB(isEnabled: Boolean) {
        scrollToTopFlagB = isEnabled
    }

    fun setScrollToTopFlagC(isEnabled: Boolean) {
        scrollToTopFlagC = isEnabled
    }

    /** The undo prompt after a scroll to top (flag B). */
    val isUndoScrollToTopEnabled: Boolean
        get() = isScrollToTopFlagB()

    /** The newly crafted scroll-to-top look (flag A) tints the undo action with the theme's colour. */
    val isThemedActionColorEnabled: Boolean
        get() = isScrollToTopFlagA()

    /** The newly crafted scroll-to-top look (flag A) shows the undo action as an icon. */
    val isUndoIconEnabled: Boolean
        get() = isScrollToTopFlagA()
}
