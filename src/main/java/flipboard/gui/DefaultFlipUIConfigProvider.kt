package flipboard.gui

import app.res.R
import app.util.getColorCompat
import flipboard.app.flip.FlipPager
import flipboard.service.FlipboardManager

object DefaultFlipUIConfigProvider {
    /**
     * Builds a new Config on every call from app-wide resources. portrait is read now and is not
     * updated if the orientation changes later.
     */
    fun getConfig() : FlipPager.Config {
        val f = FlipboardManager.instance
        return FlipPager.Config().apply {
            color = f.appContext.getColorCompat(R.color.black)
            title = f.appContext.getString(R.string.add_magazine)
            subtitle = f.appContext.getString(R.string.add_magazine_subtitle)
            drawable = f.getDrawable(R.drawable.plus_24dp)
            secondDrawable = f.getDrawable(R.drawable.ic_puzzle)
            actionText = f.appContext.getString(R.string.share_and_earn)
            cancelText = f.appContext.getString(R.string.skip)
            dimension = f.resources.getDimensionPixelSize(R.dimen.m_res)
            typeface = f.mediumTypeface
            // flag is always false in this default config.
            flag = false
            portrait = f.isPortraitPhone
        }
    }
}
