package flipboard.activities

import flipboard.app.R
import flipboard.service.FlipboardManager

/**
 * The item density setting of section pages: "highDensity" puts more items on a page, "lowDensity" fewer, and no
 * override keeps the layout each section chooses (see Group.itemScore).
 */
class SettingsDensityActivity {
    companion object {
        /**
         * The label of a density override type for menus and settings: the short name when [short] is true, else a
         * sentence describing it. An unknown or missing type is the default density.
         */
        @JvmStatic
        fun densityLabel(overrideType: String?, short: Boolean): String {
            val resId = when (overrideType) {
                "highDensity" -> if (short) R.string.density_high else R.string.density_high_description
                "lowDensity" -> if (short) R.string.density_low else R.string.density_low_description
                else -> if (short) R.string.density_normal else R.string.density_normal_description
            }
            return FlipboardManager.instance.resources.getString(resId)
        }
    }
}
