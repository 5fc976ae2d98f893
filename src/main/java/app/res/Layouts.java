/*
 * Short names for the layout resource ids of the blocked-users, mute, profile and service-list
 * screens. Each field copies the same-named entry of AppResources.LayoutRes.
 */
package app.res;

import app.AppResources;

/**
 * The resource ids the code names as Layouts: the entries of AppResources.LayoutRes, the one holder.
 */
public final class Layouts {
    /**
     * Private and empty, so no instance is ever made; only the static ids are read.
     */
    private Layouts() {
    }

    public static final int activity_manage_blocked_users = AppResources.LayoutRes.activity_manage_blocked_users;
    public static final int activity_mute = AppResources.LayoutRes.activity_mute;
    public static final int activity_profile = AppResources.LayoutRes.activity_profile;
    public static final int activity_service_list = AppResources.LayoutRes.activity_service_list;
    public static final int item_blocked_user = AppResources.LayoutRes.item_blocked_user;
    public static final int mute_empty = AppResources.LayoutRes.mute_empty;
    public static final int mute_header = AppResources.LayoutRes.mute_header;
    public static final int mute_item = AppResources.LayoutRes.mute_item;
}
