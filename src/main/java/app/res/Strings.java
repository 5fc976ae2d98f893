package app.res;

import app.AppResources;

/**
 * The resource ids the code names as Strings: the entries of AppResources.StringRes, the one holder.
 */
public final class Strings {
    private Strings() {
    }

    public static final int mute_title = AppResources.StringRes.mute_title;
    public static final int muted_authors_header = AppResources.StringRes.muted_authors_header;
    public static final int muted_domains_header = AppResources.StringRes.muted_domains_header;
    public static final int profile_title = AppResources.StringRes.profile_title;
    public static final int unblock_error = AppResources.StringRes.unblock_error;
}
