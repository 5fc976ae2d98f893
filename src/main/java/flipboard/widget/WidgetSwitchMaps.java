/*
 * Builds int tables that map WidgetProvider Size and Action constants to small case numbers. Each
 * table is sized to its enum's value count and indexed by a constant's ordinal. The first table is
 * allocated in its declaration and the rest in the static block. Field initializers and static
 * blocks run in source order, so the first table exists before the block fills it.
 */
package flipboard.widget;

// Ordinal lookup tables used by switches over the WidgetProvider enums.
public final class WidgetSwitchMaps {
    public static final int[] $SwitchMap$flipboard$widget$WidgetProvider$Size = new int[WidgetProvider.Size.values().length];
    public static final int[] $SwitchMap$flipboard$widget$WidgetProvider$Size$;
    public static final int[] $SwitchMap$flipboard$widget$WidgetProvider$Action;
    public static final int[] $SwitchMap$flipboard$widget$WidgetProvider$Size$$;

    static {
        // The three Size constants are read once into locals and reused for every Size table
        // below.
        AppWidgetUpdater.SizeCategory small = WidgetProvider.Size.Small;
        $SwitchMap$flipboard$widget$WidgetProvider$Size[small.ordinal()] = 1;
        AppWidgetUpdater.SizeCategory medium = WidgetProvider.Size.Medium;
        $SwitchMap$flipboard$widget$WidgetProvider$Size[medium.ordinal()] = 2;
        AppWidgetUpdater.SizeCategory large = WidgetProvider.Size.Large;
        $SwitchMap$flipboard$widget$WidgetProvider$Size[large.ordinal()] = 3;
        $SwitchMap$flipboard$widget$WidgetProvider$Size$ = new int[WidgetProvider.Size.values().length];
        $SwitchMap$flipboard$widget$WidgetProvider$Size$[small.ordinal()] = 1;
        $SwitchMap$flipboard$widget$WidgetProvider$Size$[medium.ordinal()] = 2;
        $SwitchMap$flipboard$widget$WidgetProvider$Size$[large.ordinal()] = 3;
        $SwitchMap$flipboard$widget$WidgetProvider$Action = new int[WidgetProvider.Action.values().length];
        $SwitchMap$flipboard$widget$WidgetProvider$Action[WidgetProvider.Action.ACTION_NEXT_ITEM.ordinal()] = 1;
        $SwitchMap$flipboard$widget$WidgetProvider$Action[WidgetProvider.Action.ACTION_PREVIOUS_ITEM.ordinal()] = 2;
        // Only Small (1) and Large (2) are set here. Medium keeps the array default of 0, which
        // matches neither number in this table.
        $SwitchMap$flipboard$widget$WidgetProvider$Size$$ = new int[WidgetProvider.Size.values().length];
        $SwitchMap$flipboard$widget$WidgetProvider$Size$$[small.ordinal()] = 1;
        $SwitchMap$flipboard$widget$WidgetProvider$Size$$[large.ordinal()] = 2;
    }
}
