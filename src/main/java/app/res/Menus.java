package app.res;

import app.AppResources;

/**
 * The resource ids the code names as Menus: the entries of AppResources.MenuRes, the one holder.
 */
public final class Menus {
    private Menus() {
    }

    public static final int manage_blocked_users = AppResources.MenuRes.manage_blocked_users;
}
