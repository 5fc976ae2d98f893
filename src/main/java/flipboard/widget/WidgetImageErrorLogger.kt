/*
 * Logs image-chain errors at debug level, only when the widget logger is enabled.
 */
package flipboard.widget

import io.reactivex.rxjava3.functions.Consumer

internal object WidgetImageErrorLogger : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        with(FlipboardWidgetManager.manager.logger) { if (isEnabled) d("widget image onError") }
    }
}
