/*
 * Ordinal-indexed table that gives the two video view types their own codes and leaves every other
 * ViewType constant at 0.
 */
package app.feed.packages;

/**
 * Switch case indices for the video view types.
 */
public final class VideoItemSwitchMap{
	public static final int[] $SwitchMap$feed$packages$PackageAdapter$Item$ViewType = new int[PackageAdapter.Item.ViewType.values().length];

	static {
		// ITEM_VIDEO_SMALL reads 1 and ITEM_VIDEO_MEDIUM reads 2. An image or post type looked up
		// here reads 0.
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_VIDEO_SMALL.ordinal()] = 1;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_VIDEO_MEDIUM.ordinal()] = 2;
	}
}
