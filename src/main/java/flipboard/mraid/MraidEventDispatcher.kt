/*
 * Turns the state held by the MraidView into JavaScript statements run in its web view. Each
 * method builds one mraid call string and passes it to DisplayUtil.evaluateJavascript. The methods
 * read the view's features, state, screen size and rectangles, and write back only previousState.
 * Pixel values are converted with DisplayUtil.pxToDp before they are sent. fireStateChangeEvent
 * compares previousState with currentState, so currentState must be set before the call for the
 * change to reach the script.
 */
package flipboard.mraid

import app.util.DisplayUtil

/**
 * Sends mraid events and properties to the web view.
 */
internal class MraidEventDispatcher(private val mraidView: MraidView) {

    /**
     * Send to webView command jsBridge.mraid.setSupports(feature, true);
     * for every supported feature enumerated in MraidFeature
     */
    fun setSupportedFeatures() {
        // Sends one setSupports call for each entry; an empty list sends nothing.
        for (feature in mraidView.supportedFeatures) {
            DisplayUtil.evaluateJavascript(mraidView.webView, "mraid.setSupports(\"${feature.getValue()}\", true);")
        }
    }

    /**
     * Set log level
     */
    fun setLogLevel() {
        DisplayUtil.evaluateJavascript(mraidView.webView, "mraid.logLevel = mraid.LogLevelEnum.${"ERROR"};")
    }

    fun setPlacementType() {
        // The placement type is always sent as inline.
        DisplayUtil.evaluateJavascript(mraidView.webView, "mraid.setPlacementType(\"${MraidView.PlacementType.INLINE.getValue()}\")")
    }

    fun fireReadyEvent() {
        DisplayUtil.evaluateJavascript(mraidView.webView, "mraid.fireReadyEvent()")
    }

    fun setScreenSize() {
        val width = DisplayUtil.pxToDp(mraidView.screenSize.getWidth(), mraidView.context)
        val height = DisplayUtil.pxToDp(mraidView.screenSize.getHeight(), mraidView.context)
        DisplayUtil.evaluateJavascript(mraidView.webView, "mraid.setScreenSize($width, $height)")
    }

    /**
     * Returns true only when an event was sent. For example, with previousState null and
     * currentState DEFAULT, it sends "default" and records it, so a second call returns false.
     */
    fun fireStateChangeEvent(): Boolean {
        // Sending property excerpt only if there were new changes
        if (mraidView.previousState != mraidView.currentState) {
            // Send to webView command jsBridge.mraid.fireStateChangeEvent("default|loading|expanded|resized|hidden");
            DisplayUtil.evaluateJavascript(
                    mraidView.webView,
                    "mraid.fireStateChangeEvent(\"${mraidView.currentState.getValue()}\")")
            // Recording the sent state stops repeated layout passes from firing the same event
            // again.
            mraidView.previousState = mraidView.currentState
            return true
        }
        return false
    }

    fun fireViewableChangeEvent(viewable: Boolean) {
        DisplayUtil.evaluateJavascript(mraidView.webView, "mraid.fireViewableChangeEvent($viewable)")
    }

    /**
     * Updates current position.
     */
    fun updateCurrentPosition() {
        // Left and top give the origin, and width() and height() give the size, each converted
        // from pixels to dp.
        val x = DisplayUtil.pxToDp(mraidView.currentPosition.left, mraidView.context)
        val y = DisplayUtil.pxToDp(mraidView.currentPosition.top, mraidView.context)
        val width = DisplayUtil.pxToDp(mraidView.currentPosition.width(), mraidView.context)
        val height = DisplayUtil.pxToDp(mraidView.currentPosition.height(), mraidView.context)
        DisplayUtil.evaluateJavascript(mraidView.webView, "mraid.setCurrentPosition($x, $y, $width, $height)")
    }

    /**
     * Updates default position.
     */
    fun updateDefaultPosition() {
        val x = DisplayUtil.pxToDp(mraidView.defaultPosition.left, mraidView.context)
        val y = DisplayUtil.pxToDp(mraidView.defaultPosition.top, mraidView.context)
        val width = DisplayUtil.pxToDp(mraidView.defaultPosition.width(), mraidView.context)
        val height = DisplayUtil.pxToDp(mraidView.defaultPosition.height(), mraidView.context)
        DisplayUtil.evaluateJavascript(mraidView.webView, "mraid.setCurrentPosition($x, $y, $width, $height)")
    }
}
