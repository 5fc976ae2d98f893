package flipboard.widget

/** The medium (and large) section widget; its size category comes from the widget's options. */
class FlipboardWidgetMedium : AppWidgetUpdater()
