/*
 * Builds a new FlipPager.Config on each call, using FlipboardManager's app context and resources
 * for the color, title, subtitle, both drawables, action and cancel texts, dimension and typeface.
 * Because the values are read at call time, a config built later can differ, for example in
 * portrait after a rotation.
 */
package flipboard.gui

import app.res.R
import app.util.getColorCompat
import flipboard.app.flip.FlipPager
import flipboard.service.FlipboardManager

object DefaultFlipUIConfigProvider {
    fun getConfig() : FlipPager.Config {
        val flipboardManager = FlipboardManager.instance
        return FlipPager.Config().apply {
            color = flipboardManager.appContext.getColorCompat(R.color.black)
            title = flipboardManager.appContext.getString(R.string.add_magazine)
            subtitle = flipboardManager.appContext.getString(R.string.add_magazine_subtitle)
            drawable = flipboardManager.getDrawable(R.drawable.plus_24dp)
            secondDrawable = flipboardManager.getDrawable(R.drawable.ic_puzzle)
            actionText = flipboardManager.appContext.getString(R.string.share_and_earn)
            cancelText = flipboardManager.appContext.getString(R.string.skip)
            dimension = flipboardManager.resources.getDimensionPixelSize(R.dimen.m_res)
            typeface = flipboardManager.mediumTypeface
            flag = false
            // Read when getConfig runs, so this holds the orientation at that moment, not a later
            // one.
            portrait = flipboardManager.isPortraitPhone
        }
    }
}
