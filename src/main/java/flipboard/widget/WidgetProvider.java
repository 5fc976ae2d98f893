/*
 * Exposes AppWidgetUpdater's SizeCategory and WidgetAction constants as static fields of two
 * holder classes, so Java code can write WidgetProvider.Size.Small or
 * WidgetProvider.Action.ACTION_NEXT_ITEM. Each field holds the very same enum constant, so == and
 * switch matching with the Kotlin enums hold. values() passes through to the real enum.
 */
package flipboard.widget;

/**
 * The section widget provider's enums under the names the switch tables use for them
 * (WidgetProvider.Size, WidgetProvider.Action): the same constants as AppWidgetUpdater's
 * SizeCategory and WidgetAction.
 */
public final class WidgetProvider {
    /**
     * Private constructors on the outer class and both holders mean none of them is ever
     * instantiated; they only carry statics.
     */
    private WidgetProvider() {
    }

    public static final class Size {
        public static final AppWidgetUpdater.SizeCategory Small = AppWidgetUpdater.SizeCategory.Small;
        public static final AppWidgetUpdater.SizeCategory Medium = AppWidgetUpdater.SizeCategory.Medium;
        public static final AppWidgetUpdater.SizeCategory Large = AppWidgetUpdater.SizeCategory.Large;

        private Size() {
        }

        /**
         * Returns whatever the enum's own values() gives, so a constant added to SizeCategory
         * appears here even without a matching field.
         */
        public static AppWidgetUpdater.SizeCategory[] values() {
            return AppWidgetUpdater.SizeCategory.values();
        }
    }

    public static final class Action {
        public static final AppWidgetUpdater.WidgetAction ACTION_NEXT_ITEM = AppWidgetUpdater.WidgetAction.ACTION_NEXT_ITEM;
        public static final AppWidgetUpdater.WidgetAction ACTION_PREVIOUS_ITEM = AppWidgetUpdater.WidgetAction.ACTION_PREVIOUS_ITEM;
        public static final AppWidgetUpdater.WidgetAction ACTION_WIDGET_REFRESH = AppWidgetUpdater.WidgetAction.ACTION_WIDGET_REFRESH;
        public static final AppWidgetUpdater.WidgetAction ACTION_WIDGET_LOADING = AppWidgetUpdater.WidgetAction.ACTION_WIDGET_LOADING;
        public static final AppWidgetUpdater.WidgetAction ACTION_WIDGET_DEFAULT = AppWidgetUpdater.WidgetAction.ACTION_WIDGET_DEFAULT;

        private Action() {
        }

        /**
         * Passes through in the same way, so the order is the enum's declaration order, not the
         * order of the fields above.
         */
        public static AppWidgetUpdater.WidgetAction[] values() {
            return AppWidgetUpdater.WidgetAction.values();
        }
    }
}
