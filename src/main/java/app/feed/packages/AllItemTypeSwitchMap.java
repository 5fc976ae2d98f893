/*
 * Builds a lookup table that turns a PackageAdapter.Item.ViewType constant into a small int code:
 * the array is indexed by the constant's ordinal(), and each of the 37 listed constants gets its
 * own code from 1 to 37. The static block fills the table once, when the class is initialised, so
 * reading it needs no setup call. Any constant that is not listed keeps Java's default array value
 * of 0.
 */
package app.feed.packages;

/**
 * Switch case indices for all view types.
 */
public final class AllItemTypeSwitchMap{
	/**
	 * Sized from values().length, so every constant's ordinal is a valid index and a lookup never
	 * throws. A constant added to the enum later reads 0 here until a line is added for it.
	 * Because entries are keyed by ordinal() when the class loads, reordering the enum's constants
	 * leaves each constant's code unchanged.
	 */
	public static final int[] $SwitchMap$feed$packages$PackageAdapter$Item$ViewType = new int[PackageAdapter.Item.ViewType.values().length];

	static {
		// Each line stores a fixed code at that constant's ordinal. For example, DIVIDER reads 1
		// whatever its position in the enum. If two lines wrote to the same constant, the later
		// line would win, so each constant appears once.
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.DIVIDER.ordinal()] = 1;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.FEED_HEADER_MAGAZINE.ordinal()] = 2;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.FEED_HEADER_PACKAGE.ordinal()] = 3;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.FEED_HEADER_PROFILE.ordinal()] = 4;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.FEED_HEADER_TOPIC.ordinal()] = 5;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.FEED_HEADER_COMMUNITY.ordinal()] = 6;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.FEED_HEADER_TODAY.ordinal()] = 7;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.FEED_ACTIONS.ordinal()] = 8;
		// Codes follow the order of these lines, not the enum's order: FRANCHISE_CAROUSEL is 9 and
		// FRANCHISE_SINGLE is 10 because they are the ninth and tenth lines.
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.FRANCHISE_CAROUSEL.ordinal()] = 9;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.FRANCHISE_SINGLE.ordinal()] = 10;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.GROUP_HEADER.ordinal()] = 11;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_HOME_CAROUSEL_COVER.ordinal()] = 12;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_INTRO.ordinal()] = 13;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_SECTION.ordinal()] = 14;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_SECTION_STORYBOARD.ordinal()] = 15;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_POST_SMALL.ordinal()] = 16;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_POST_MEDIUM.ordinal()] = 17;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_POST_LARGE.ordinal()] = 18;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_POST_FULL_PAGE.ordinal()] = 19;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_STATUS_SMALL.ordinal()] = 20;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_STATUS_MEDIUM.ordinal()] = 21;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_STATUS_SECTION.ordinal()] = 22;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_VIDEO_SMALL.ordinal()] = 23;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_VIDEO_MEDIUM.ordinal()] = 24;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_IMAGE.ordinal()] = 25;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_IMAGE_FULL_PAGE.ordinal()] = 26;
		// The ad constants take codes 27 to 34. Their order here (AD_MRAID, AD_VAST, the three
		// constructed-native variants, AD_SHADOW, AD_MRAID_FULL_PAGE, AD_NO_AD) sets their codes,
		// and it differs from the order in AllItemTypeSwitchMapAlt.
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.AD_MRAID.ordinal()] = 27;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.AD_VAST.ordinal()] = 28;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.AD_CONSTRUCTED_NATIVE.ordinal()] = 29;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.AD_CONSTRUCTED_NATIVE_DFP.ordinal()] = 30;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD.ordinal()] = 31;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.AD_SHADOW.ordinal()] = 32;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.AD_MRAID_FULL_PAGE.ordinal()] = 33;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.AD_NO_AD.ordinal()] = 34;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.SPONSOR_HEADER.ordinal()] = 35;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.HIDDEN_ITEM.ordinal()] = 36;
		// SEE_MORE takes the highest code, 37. Removing or renaming any constant named here stops
		// this class from compiling.
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.SEE_MORE.ordinal()] = 37;
	}
}
