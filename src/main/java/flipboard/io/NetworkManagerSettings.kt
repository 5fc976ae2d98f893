package flipboard.io

import flipboard.service.FlipboardManager

private const val PREF_AUTOPLAY_MODE = "pref_key_autoplay_mode"

/**
 * How videos start: the key of the chosen mode ("enabled", "ondemand_video_only", "ondemand" or
 * "disabled"); "enabled" until the user picks one.
 */
var NetworkManager.autoplayMode: String
    get() = FlipboardManager.instance.appPreferences.getString(PREF_AUTOPLAY_MODE, null) ?: "enabled"
    set(value) = FlipboardManager.instance.appPreferences.edit().putString(PREF_AUTOPLAY_MODE, value).apply()

/**
 * Runs a stream of network work named [name] on the I/O scheduler and delivers it on the main
 * thread; its start and its failure go to the network log under that name.
 */
fun <T : Any> NetworkManager.namedTransformer(name: String): io.reactivex.rxjava3.core.ObservableTransformer<T, T> =
    io.reactivex.rxjava3.core.ObservableTransformer { upstream ->
        upstream
            .doOnSubscribe { log("$name: started") }
            .doOnError { log("$name: failed: ${it.message}") }
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
    }
