package app.feed.packages;

import flipboard.model.ValidItem;

/**
 * Switch case index for the undefined item size.
 */
public final class UndefinedSizeSwitchMap{
	/**
	 * One slot per Size constant. Only Undefined gets a nonzero entry; every other size reads 0.
	 */
	public static final int[] $SwitchMap$flipboard$model$ValidItem$Size = new int[ValidItem.Size.values().length];

	static {
		// Writing 1 lets a switch single out Undefined, while every other size goes to the default
		// branch.
		$SwitchMap$flipboard$model$ValidItem$Size[ValidItem.Size.Undefined.ordinal()] = 1;
	}
}
