/*
 * Returns the config from ConfigLoader, which loads it when none is cached.
 */
package flipboard.service

import flipboard.model.ConfigSetting

object ConfigSettingAccessor {

    @JvmStatic
    fun getConfigSetting(): ConfigSetting {
        return ConfigLoader.getConfig()
    }
}
