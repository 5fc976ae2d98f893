package app.resources;

import app.AppResources;

/**
 * The resource ids the code names as StringRes: the entries of AppResources.StringRes, the one holder.
 */
public final class StringRes {
    private StringRes() {
    }

    public static final int accountCategory = AppResources.StringRes.accountCategory;
    public static final int authorFormat = AppResources.StringRes.authorFormat;
    public static final int placeholderTitle = AppResources.StringRes.placeholderTitle;
}
