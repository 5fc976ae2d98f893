/*
 * Ordinal-indexed table that gives the two image view types their own codes and leaves every other
 * ViewType constant at 0.
 */
package app.feed.packages;

/**
 * Switch case indices for the image view types.
 */
public final class ItemImageSwitchMap{
	public static final int[] $SwitchMap$feed$packages$PackageAdapter$Item$ViewType = new int[PackageAdapter.Item.ViewType.values().length];

	static {
		// ITEM_IMAGE reads 1 and ITEM_IMAGE_FULL_PAGE reads 2. Any non-image type, such as
		// ITEM_VIDEO_SMALL, reads 0.
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_IMAGE.ordinal()] = 1;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_IMAGE_FULL_PAGE.ordinal()] = 2;
	}
}
