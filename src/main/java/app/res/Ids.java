/*
 * Re-exports id resource values from AppResources.IdRes as static int fields of Ids, each under
 * the same name as its source, so code using Ids reads the same numbers as code using the holder
 * directly.
 */
package app.res;

import app.AppResources;

/**
 * The resource ids the code names as Ids: the entries of AppResources.IdRes, the one holder.
 */
public final class Ids {
    /**
     * Private; Ids is only a holder of fields and is never instantiated.
     */
    private Ids() {
    }

    public static final int action_unblock = AppResources.IdRes.action_unblock;
    public static final int avatar = AppResources.IdRes.avatar;
    public static final int blocked_users_list = AppResources.IdRes.blocked_users_list;
    public static final int checkbox = AppResources.IdRes.checkbox;
    public static final int description = AppResources.IdRes.description;
    public static final int empty_view = AppResources.IdRes.empty_view;
    public static final int fragment_container = AppResources.IdRes.fragment_container;
    public static final int icon = AppResources.IdRes.icon;
    public static final int label = AppResources.IdRes.label;
    public static final int mute_empty_container = AppResources.IdRes.mute_empty_container;
    public static final int mute_list = AppResources.IdRes.mute_list;
    public static final int title = AppResources.IdRes.title;
    public static final int toolbar = AppResources.IdRes.toolbar;
}
