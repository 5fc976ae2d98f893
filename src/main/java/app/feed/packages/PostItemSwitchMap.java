/*
 * Ordinal-indexed table that gives the four post view types codes 1 to 4 and leaves every other
 * ViewType constant at 0.
 */
package app.feed.packages;

/**
 * Switch case indices for the post view types.
 */
public final class PostItemSwitchMap{
	public static final int[] $SwitchMap$feed$packages$PackageAdapter$Item$ViewType = new int[PackageAdapter.Item.ViewType.values().length];

	static {
		// The codes rise with size: ITEM_POST_SMALL is 1 and ITEM_POST_FULL_PAGE is 4. A status or
		// video type looked up here reads 0.
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_POST_SMALL.ordinal()] = 1;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_POST_MEDIUM.ordinal()] = 2;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_POST_LARGE.ordinal()] = 3;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_POST_FULL_PAGE.ordinal()] = 4;
	}
}
