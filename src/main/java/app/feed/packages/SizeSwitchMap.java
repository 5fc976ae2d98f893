/*
 * Ordinal-indexed table that gives ValidItem.Size constants codes 1 to 4 (Small through FullPage).
 * Any other size, including Undefined, reads 0.
 */
package app.feed.packages;

import flipboard.model.ValidItem;

/**
 * Switch case indices for the item sizes.
 */
public final class SizeSwitchMap{
	public static final int[] $SwitchMap$flipboard$model$ValidItem$Size = new int[ValidItem.Size.values().length];

	static {
		// Sized by values().length, so every Size ordinal is in range. Small maps to 1, and an
		// unlisted constant such as Undefined falls to the default 0.
		$SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.Small.ordinal()] = 1;
		$SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.Medium.ordinal()] = 2;
		$SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.Large.ordinal()] = 3;
		$SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.FullPage.ordinal()] = 4;
	}
}
