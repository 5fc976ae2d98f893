/*
 * Builds a second ordinal-indexed lookup table over the same 37 ViewType constants as
 * AllItemTypeSwitchMap, but it hands out the codes 1 to 37 in a different order. A code read from
 * this table therefore means something different from the same number in the other table, and the
 * two must not be mixed. Constants that are not listed read 0, and the static block fills the
 * table once at class initialisation.
 */
package app.feed.packages;

/**
 * Switch case indices for all view types, in a second ordering.
 */
public final class AllItemTypeSwitchMapAlt{
	/**
	 * One slot per enum constant, indexed by ordinal(), so any constant can be looked up without
	 * going out of bounds. Unlisted constants hold 0.
	 */
	public static final int[] $SwitchMap$feed$packages$PackageAdapter$Item$ViewType = new int[PackageAdapter.Item.ViewType.values().length];

	static {
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.DIVIDER.ordinal()] = 1;
		// HIDDEN_ITEM and SEE_MORE come straight after DIVIDER here, so they get 2 and 3. In
		// AllItemTypeSwitchMap they are 36 and 37, which shifts every header code up by two:
		// FEED_HEADER_MAGAZINE is 4 here and 2 there.
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.HIDDEN_ITEM.ordinal()] = 2;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.SEE_MORE.ordinal()] = 3;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.FEED_HEADER_MAGAZINE.ordinal()] = 4;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.FEED_HEADER_PACKAGE.ordinal()] = 5;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.FEED_HEADER_PROFILE.ordinal()] = 6;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.FEED_HEADER_TOPIC.ordinal()] = 7;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.FEED_HEADER_COMMUNITY.ordinal()] = 8;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.FEED_HEADER_TODAY.ordinal()] = 9;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.FEED_ACTIONS.ordinal()] = 10;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.FRANCHISE_CAROUSEL.ordinal()] = 11;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.FRANCHISE_SINGLE.ordinal()] = 12;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.GROUP_HEADER.ordinal()] = 13;
		// SPONSOR_HEADER sits with the other headers and gets 14, where AllItemTypeSwitchMap gives
		// it 35. This pushes the ITEM_ constants to 15 through 29.
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.SPONSOR_HEADER.ordinal()] = 14;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_HOME_CAROUSEL_COVER.ordinal()] = 15;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_INTRO.ordinal()] = 16;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_SECTION.ordinal()] = 17;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_SECTION_STORYBOARD.ordinal()] = 18;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_POST_SMALL.ordinal()] = 19;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_POST_MEDIUM.ordinal()] = 20;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_POST_LARGE.ordinal()] = 21;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_POST_FULL_PAGE.ordinal()] = 22;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_STATUS_SMALL.ordinal()] = 23;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_STATUS_MEDIUM.ordinal()] = 24;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_STATUS_SECTION.ordinal()] = 25;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_VIDEO_SMALL.ordinal()] = 26;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_VIDEO_MEDIUM.ordinal()] = 27;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_IMAGE.ordinal()] = 28;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.ITEM_IMAGE_FULL_PAGE.ordinal()] = 29;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.AD_MRAID.ordinal()] = 30;
		// AD_MRAID_FULL_PAGE follows AD_MRAID directly and gets 31, compared with 33 in the other
		// table.
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.AD_MRAID_FULL_PAGE.ordinal()] = 31;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.AD_VAST.ordinal()] = 32;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.AD_CONSTRUCTED_NATIVE.ordinal()] = 33;
		// The storyboard variant comes before the DFP variant here (34 then 35), the reverse of
		// AllItemTypeSwitchMap (DFP 30, storyboard 31).
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD.ordinal()] = 34;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.AD_CONSTRUCTED_NATIVE_DFP.ordinal()] = 35;
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.AD_SHADOW.ordinal()] = 36;
		// AD_NO_AD ends the table at 37, the same code it has in AllItemTypeSwitchMap, although
		// most other constants' codes differ between the two tables.
		$SwitchMap$feed$packages$PackageAdapter$Item$ViewType[PackageAdapter.Item.ViewType.AD_NO_AD.ordinal()] = 37;
	}
}
