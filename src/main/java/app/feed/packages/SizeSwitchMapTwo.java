/*
 * Another independent Size table with the same contents: Small to FullPage map to 1 to 4, and any
 * other Size, including Undefined, reads 0.
 */
package app.feed.packages;

import flipboard.model.ValidItem;

/**
 * Switch case indices for the item sizes.
 */
public final class SizeSwitchMapTwo{
	public static final int[] $SwitchMap$flipboard$model$ValidItem$Size = new int[ValidItem.Size.values().length];

	static {
		// Holds its own array, so its entries match SizeSwitchMap only because these four lines
		// match, not because the two tables share data.
		$SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.Small.ordinal()] = 1;
		$SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.Medium.ordinal()] = 2;
		$SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.Large.ordinal()] = 3;
		$SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.FullPage.ordinal()] = 4;
	}
}
