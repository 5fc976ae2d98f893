// The MRAID script that MraidHtmlBuilder puts before an MRAID ad's markup: the `mraid` object the ad calls, which
// passes the ad's requests to the app's bridge (FlipboardMRAIDBridge, MraidView.JsBridge) and takes the state, sizes
// and events that MraidEventDispatcher sends; the bridge hears that the page has loaded.
(function () {
    var bridge = window.FlipboardMRAIDBridge;
    var listeners = {};
    var state = "loading";
    var placementType = "inline";
    var viewable = false;
    var supports = {};
    var screenSize = { width: 0, height: 0 };
    var position = { x: 0, y: 0, width: 0, height: 0 };

    function fire(event, args) {
        (listeners[event] || []).slice().forEach(function (listener) { listener.apply(null, args); });
    }

    window.mraid = {
        LogLevelEnum: { DEBUG: 0, INFO: 1, WARNING: 2, ERROR: 3, NONE: 4 },
        logLevel: 3,
        getVersion: function () { return "2.0"; },
        addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
        removeEventListener: function (event, listener) {
            listeners[event] = (listeners[event] || []).filter(function (l) { return listener && l !== listener; });
        },
        getState: function () { return state; },
        getPlacementType: function () { return placementType; },
        isViewable: function () { return viewable; },
        supports: function (feature) { return supports[feature] === true; },
        getScreenSize: function () { return screenSize; },
        getMaxSize: function () { return screenSize; },
        getCurrentPosition: function () { return position; },
        open: function (url) { bridge.open(url); },
        close: function () { bridge.close(); },
        expand: function () { bridge.expand(); },
        useCustomClose: function (custom) { bridge.useCustomClose(custom); },
        playVideo: function (url) { bridge.playVideo(url); },

        setSupports: function (feature, supported) { supports[feature] = supported; },
        setPlacementType: function (type) { placementType = type; },
        setScreenSize: function (width, height) { screenSize = { width: width, height: height }; },
        setCurrentPosition: function (x, y, width, height) { position = { x: x, y: y, width: width, height: height }; },
        fireReadyEvent: function () { fire("ready", []); },
        fireStateChangeEvent: function (newState) { state = newState; fire("stateChange", [newState]); },
        fireViewableChangeEvent: function (isViewable) { viewable = isViewable; fire("viewableChange", [isViewable]); }
    };

    window.addEventListener("load", function () { bridge.onPageLoaded(); });
})();
