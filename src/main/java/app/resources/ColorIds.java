package app.resources;

import app.AppResources;

/**
 * The resource ids the code names as ColorIds: the entries of AppResources.ColorIds, the one holder.
 */
public final class ColorIds {
    private ColorIds() {
    }

    public static final int textDisabled = AppResources.ColorIds.textDisabled;
    public static final int textPrimary = AppResources.ColorIds.textPrimary;
}
