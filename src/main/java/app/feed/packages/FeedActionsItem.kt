/*
 * Marks the feed actions row as a FEED_ACTIONS PackageItem that carries no data.
 */
package app.feed.packages

class FeedActionsItem : PackageItem(PackageFeedAdapter.Companion.ViewType.FEED_ACTIONS, false, true, false)
