package app.res;

import app.AppResources;

/**
 * The resource ids the code names as Drawables: the entries of AppResources.DrawableResIds, the one holder.
 */
public final class Drawables {
    private Drawables() {
    }

    public static final int avatar_default = AppResources.DrawableResIds.avatar_default;
    public static final int avatar_placeholder = AppResources.DrawableResIds.avatar_placeholder;
}
