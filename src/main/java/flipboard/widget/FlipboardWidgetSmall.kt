package flipboard.widget

/** The small section widget; its size category comes from the widget's options. */
class FlipboardWidgetSmall : AppWidgetUpdater()
