package flipboard.gui

import android.content.Context

/**
 * The pull-to-refresh frame around a section's flip view; the flip view can stop it taking the
 * pull gesture.
 */
class SectionRefreshLayout(context: Context) : InterceptableSwipeRefreshLayout(context)
