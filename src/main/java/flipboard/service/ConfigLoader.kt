package flipboard.service

import app.store.JsonHelper
import app.store.TypeToken
import app.events.AdSubscriber
import app.events.SubjectHolder
import app.util.getMap
import app.util.subscribeOnIo
import flipboard.model.ConfigSetting
import flipboard.util.CrashReporter
import io.reactivex.rxjava3.core.Observable
import java.io.File

object ConfigLoader {
    @JvmStatic
    val configSubject = SubjectHolder<ConfigSetting>()
    private val lock = Any()
    private var watchedConfigFile: WatchedFile? = null

    /**
     * Null until the first getConfig call loads a valid file; a fallback default is never stored
     * here.
     */
    private var currentConfig:ConfigSetting? = null

    /**
     * Null is stored without emitting, so subscribers only ever see a parsed config.
     */
    private fun setConfig(configSetting:ConfigSetting?) {
        currentConfig = configSetting
        if (configSetting != null) {
            configSubject.emit(configSetting)
        }
    }

    @JvmStatic
    fun getConfig() : ConfigSetting = synchronized(lock) {
        // Subscribes to a config file's updates once, on the first call that finds no config cached.
        return@synchronized currentConfig ?: run {
            val configFile = FlipboardManager.instance.getOrCreateWatchedFile("config.json")
            // Later edits to config.json replace the cached config and are pushed to
            // configSubject.
            if (watchedConfigFile !== configFile) {
                watchedConfigFile = configFile
                configFile.updates().doOnNext {
                    val data = parseConfigFile(it)
                    if (data != null) {
                        setConfig(data)
                    }
                }.subscribe()
            }
            val config = parseConfigFile(configFile)
            if (config != null) {
                setConfig(config)
                config
            } else {
                CrashReporter.reportException(IllegalStateException("Didn't have a valid config.json at launch"))
                // An empty default keeps callers running, but it is not cached, so the next call
                // retries the file.
                ConfigSetting()
            }
        }
    }

    /**
     * Unmarshall a ConfigSetting JSON file.  The JSON file is stored as two JSON layers.  The top
     * level contains the most common config settings, plus a map called "idioms" that each value
     * is another map of key-value pairs.
     */
    private fun parseConfigFile(watchedFile: WatchedFile): ConfigSetting? {
        val processedFile = File(watchedFile.local.absolutePath + "_processed")
        val configLastModified = watchedFile.metadata().second

        val preferences = FlipboardManager.instance.appPreferences
        // The processed copy is reused only when the stored timestamp matches the file's current
        // metadata; a null timestamp with no saved value also matches.
        val wasProcessed = configLastModified == preferences.getString("pref_key_config_json_last_modified_timestamp", null)
        val configSetting = if (wasProcessed && processedFile.exists()) {
            JsonHelper.readFile(processedFile, ConfigSetting::class.java)
        } else {
            null
        }
        // A cached copy that fails to read falls through to a full reparse.
        if (configSetting != null) return configSetting

        val bytes = watchedFile.readBytes()
        val map = try {
            JsonHelper.fromBytes(bytes,
                object : TypeToken<MutableMap<String, Any?>>() {
                }.type) as MutableMap<String, Any?>?
        } catch (e: Exception) {
            // Unparseable JSON and a null result both make the whole parse return null.
            null
        } ?: return null
        // Using the config class merge in the specific idiom class.
        val deviceClass = FlipboardManager.instance.deviceClass
        if (map.containsKey("idioms")) {
            val idiomsMap = map.getMap("idioms")
            // Keys of the device class's idiom map overwrite top-level keys; example: top "a":1
            // with idiom "a":2 gives "a":2.
            if (idiomsMap.containsKey(deviceClass)) {
                val override = idiomsMap.getMap(deviceClass)
                map.putAll(override)
                // When the device class has no entry, "idioms" stays in the map and reaches
                // ConfigSetting unchanged.
                map.remove("idioms")
            }
        }

        // Round-trips through JSON so the merged map is bound to ConfigSetting fields.
        val jsonString = JsonHelper.toJson(map)
        val newConfigSetting = JsonHelper.fromJson(jsonString, ConfigSetting::class.java)
        if (newConfigSetting != null) {
            // Store the merged result so the next launch can skip the merge.
            Observable.just(processedFile)
                .subscribeOnIo()
                .doOnNext {
                    // File and timestamp are written off the calling thread, so the returned value
                    // does not wait for them; the timestamp is the parsed file's, not that of a
                    // newer copy stored meanwhile.
                    JsonHelper.writeFile(newConfigSetting, processedFile)
                    FlipboardManager.instance.appPreferences.edit()
                            .putString("pref_key_config_json_last_modified_timestamp", configLastModified)
                            .apply()
                }
                .doOnError { e -> e.printStackTrace() }
                .subscribe(AdSubscriber())
        }
        return newConfigSetting
    }


}
