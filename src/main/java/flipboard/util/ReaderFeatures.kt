/*
 * Reads two reader checks from config: the reader intro shows only while the config flag is on and
 * "reader_view_visited" is unset, and the reader is available unless disabled or the locale string
 * is blacklisted.
 */
package flipboard.util

import flipboard.service.AppPreferences
import flipboard.service.ConfigLoader
import flipboard.service.ConfigSettingAccessor
import java.util.Locale

object ReaderFeatures {

    @JvmStatic
    fun shouldShowReaderEdu(): Boolean {
        return ConfigLoader.getConfig().readerEduEnabled && !AppPreferences.settingsPreferences.getBoolean("reader_view_visited", false)
    }

    @JvmStatic
    fun isReaderAvailable(): Boolean {

        if (!ConfigSettingAccessor.getConfigSetting().readerEnabled || ConfigSettingAccessor.getConfigSetting().readerLocaleBlacklist.contains(Locale.getDefault().toString())) {
            return false
        } else {
            return true
        }
    }
}
