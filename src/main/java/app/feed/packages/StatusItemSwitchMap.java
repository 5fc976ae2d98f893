/*
 * Ordinal-indexed table that gives two status view types their own codes and leaves every other
 * ViewType constant at 0.
 */
package app.feed.packages;

/**
 * Switch case indices for the status view types.
 */
public final class StatusItemSwitchMap{
	public static final int[] $SwitchMap$feed$packages$PackageAdapter$Item$ViewType = new int[PackageAdapter.Item.ViewType.values().length];

	static {
		// ITEM_STATUS_SECTION reads 1 and ITEM_STATUS_SMALL reads 2. ITEM_STATUS_MEDIUM has no
		// line, so it reads 0 like any unlisted type.
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_STATUS_SECTION.ordinal()] = 1;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_STATUS_SMALL.ordinal()] = 2;
	}
}
