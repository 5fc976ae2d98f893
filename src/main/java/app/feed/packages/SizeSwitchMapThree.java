/*
 * Independent copy of the same Size table: Small, Medium, Large and FullPage map to 1 to 4, and
 * any other Size, including Undefined, reads 0.
 */
package app.feed.packages;

import flipboard.model.ValidItem;

/**
 * Switch case indices for the item sizes.
 */
public final class SizeSwitchMapThree{
	public static final int[] $SwitchMap$flipboard$model$ValidItem$Size = new int[ValidItem.Size.values().length];

	static {
		// Filled at class initialisation and separate from the other Size tables, so changing
		// these lines changes only this class's codes.
		$SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.Small.ordinal()] = 1;
		$SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.Medium.ordinal()] = 2;
		$SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.Large.ordinal()] = 3;
		$SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.FullPage.ordinal()] = 4;
	}
}
