/*
 * Adapts a list of ContentDrawerListItem objects into rows for an Android list. Each item gets one
 * of ten view types, chosen from its getItemType() value and, for ConfigSection items, from
 * whether a brick is attached. getView recycles or inflates a row for that type, caches child
 * lookups in the static holder classes stored as the view tag, and then binds text, images loaded
 * through ImageManager, follow buttons and click handlers. Those handlers open sections through
 * SectionLauncher or show the edition picker. The backing list changes only through setItems,
 * addItem and the two placeholder methods, each of which checks for the main thread and then calls
 * notifyDataSetChanged.
 */
package flipboard.gui;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import app.util.AndroidUtilsKt;
import app.util.StringFormatter;
import flipboard.activities.FlipboardActivity;
import flipboard.gui.section.SectionLauncher;
import flipboard.gui.section.item.AutoScrollViewPager;
import flipboard.model.CarouselCard;
import flipboard.model.ConfigBrick;
import flipboard.model.ConfigFolder;
import flipboard.model.ConfigSection;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.ContentDrawerListItemHeader;
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher;
import flipboard.model.DualBrick;
import flipboard.model.SearchResultHeader;
import flipboard.model.SectionListItem;
import flipboard.model.TripleBrick;
import flipboard.service.Account;
import flipboard.service.ContentGuideManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserSession;
import flipboard.util.FlipLog;
import flipboard.util.ImageManager;
import flipboard.util.ImageManager.ImageRequest;
import flipboard.util.ImageManager.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.List;

public class ContentDrawerAdapter extends BaseAdapter {
    /**
     * Shared logger tagged "contentdrawer". getView writes debug traces to it for icon values,
     * brick padding and guide-switch row widths.
     */
    private static FlipLog log = FlipLog.getLogger("contentdrawer");

    /**
     * Source of resources, strings and image-request contexts. It is also the context passed to
     * openSection and to the edition picker dialog.
     */
    protected FlipboardActivity activity;
    /**
     * The pager of the most recently bound carousel card. Each carousel bind in getView sets it,
     * and setItems resets it to null when the data is replaced.
     */
    public AutoScrollViewPager carouselView;
    /**
     * Optional key appended to the "from" label built in openSection. When it is null, the plain
     * "simple_content_guide" label is used.
     */
    public String guideKey;
    /**
     * Package name of the app context. getView uses it to look up an item's icon string as a
     * drawable resource name.
     */
    private final String packageName;
    /**
     * When true, setItems runs each incoming list through filterFolderItems before storing it.
     */
    private boolean filterFolders;
    private LayoutInflater inflater;
    /**
     * The constructor stores the caller's list reference directly, so addItem, setItems and the
     * placeholder methods all change that same list object.
     */
    private List<ContentDrawerListItem> items;
    /**
     * The one placeholder row added by addPlaceholderItem, or null when none is shown. isEnabled
     * compares against it by identity to keep it unclickable.
     */
    private ContentDrawerListItem placeholderItem;

    /**
     * A null items argument becomes a new empty ArrayList, so the other methods can call size()
     * and get() without null checks. guideKey may be null.
     */
    public ContentDrawerAdapter(FlipboardActivity activity, List<ContentDrawerListItem> items, String guideKey) {
        this.activity = activity;
        // The inflater comes from the activity, so rows inflated through it resolve attributes
        // against the activity's theme.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        this.packageName = FlipboardManager.getInstance().getAppContext().getPackageName();
        this.guideKey = guideKey;
    }

    /**
     * Throws a RuntimeException unless the current thread is the main looper's thread. The
     * mutators call it before touching items, because the list that the ListView reads during
     * layout must only change on that thread.
     */
    private static void assertOnUiThread() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("Only the UI thread is allowed to do this");
        }
    }

    /**
     * Returns a new list of only the ConfigFolder items whose remoteid is non-null, kept in their
     * original order; every other item type is dropped. Example: [folder with remoteid, category
     * header, folder with null remoteid] gives [folder with remoteid]. The result never aliases
     * the input list.
     */
    private static List<ContentDrawerListItem> filterFolderItems(List<ContentDrawerListItem> list) {
        List<ContentDrawerListItem> filtered = new ArrayList<>(list);
        List<ContentDrawerListItem> out = new ArrayList<>();

        for (ContentDrawerListItem item : filtered) {
            if (item instanceof ConfigFolder == false) continue;
            ConfigFolder f = (ConfigFolder) item;
            if (f.remoteid != null)
                out.add(item);
        }
        return out;
    }

    /**
     * Appends to the end and refreshes the list. No duplicate check is made, so the same item can
     * appear twice.
     */
    public void addItem(ContentDrawerListItem item) {
        assertOnUiThread();
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Adds at most one placeholder: while placeholderItem is non-null, later calls do nothing. The
     * placeholder is a SectionListItem with a localized title, appended after the existing items.
     */
    public void addPlaceholderItem() {
        assertOnUiThread();
        if (placeholderItem == null) {
            placeholderItem = new SectionListItem();
            placeholderItem.setTitle(activity.getString(app.resources.StringRes.placeholderTitle));
            items.add(placeholderItem);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // Includes the placeholder row while one is present.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        // Positions outside the list get type 0 instead of throwing.
        if (position < items.size() && !items.isEmpty()) {
            ContentDrawerListItem item = items.get(position);
            int itemType = item.getItemType();
            if (itemType == 2) {
                viewType = 1;
            } else if (itemType == 13) {
                viewType = 8;
            } else if (itemType == 1) {
                viewType = 2;
            } else if (itemType == 4) {
                // A type 4 section with no brick stays at 0. This matches getView, which takes the
                // brick branch only when brick is non-null.
                if (((ConfigSection) item).brick != null)
                    viewType = 3;
            } else if (itemType == 10) {
                viewType = 4;
            } else if (itemType == 11) {
                viewType = 5;
            } else if (itemType == 12) {
                viewType = ((SearchResultHeader) item).type == SearchResultHeader.HeaderType.Top ? 6 : 7;
            } else if (itemType == 14) {
                viewType = 9;
            }
        }
        return viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // For a position outside the list, convertView is returned untouched, whatever it is.
        if (position >= items.size() || items.isEmpty()) {
            return convertView;
        }

        ContentDrawerListItem item = items.get(position);
        View view;

        // carousel card
        if (item.getItemType() == 14) {
            AutoScrollViewPager autoScrollViewPager;
            if (convertView != null) {
                autoScrollViewPager = (AutoScrollViewPager) convertView;
                view = autoScrollViewPager;
            } else {
                autoScrollViewPager = new AutoScrollViewPager(activity);
                // A new pager is full width with a fixed height of 200dp converted to pixels. It
                // uses AbsListView params because a list is its parent.
                autoScrollViewPager.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, app.util.DisplayUtil.dpToPx(200.0F, activity)));
                view = autoScrollViewPager;
                //If it's a phone view then set padding to the top
                if (FlipboardManager.getInstance().isPhone()) {
                    autoScrollViewPager.setPadding(0, activity.getResources().getDimensionPixelSize(app.resources.ResIds.carouselTopPadding), 0, 0);
                }
            }

            CarouselCard carouselCard = (CarouselCard) item;
            // The sections are set on every bind, so a recycled pager shows this card's sections
            // rather than the previous card's.
            autoScrollViewPager.setCardSections(carouselCard.sections);
            carouselView = autoScrollViewPager;
        } else if (item.getItemType() == 11) {
            // all editions item
            if (convertView != null) {
                // The all-editions row binds no item data; its inflated layout is returned as it
                // is.
                view = convertView;
            } else {
                view = inflater.inflate(app.resources.LayoutRes.allEditionsItem, parent, false);
            }
        } else if (item.getItemType() == 13) {
            // header with guide switcher
            GuideSwitcherViewHolder holder;
            if (convertView != null) {
                // On reuse, only the title text below is rebound. The click listeners were
                // attached when the row was built.
                holder = (GuideSwitcherViewHolder) convertView.getTag();
                view = convertView;
            } else {
                view = inflater.inflate(app.resources.LayoutRes.guideSwitcherHeader, parent, false);
                holder = new GuideSwitcherViewHolder();
                holder.switcherTitle = view.findViewById(app.resources.IdRes.title);
                holder.switcherButton = view.findViewById(app.resources.IdRes.switcherButton);
                // Both the title and the button open the edition picker through the shared
                // clickListener.
                holder.switcherTitle.setOnClickListener(this.clickListener);
                holder.switcherButton.setOnClickListener(this.clickListener);
                view.setTag(holder);
            }
            ContentDrawerListItemHeaderWithGuideSwitcher switcherHeader = (ContentDrawerListItemHeaderWithGuideSwitcher) item;
            holder.switcherTitle.setText(switcherHeader.guideSwitcherItem.getTitle());
        } else if (item.getItemType() == 1) {
            // category header
            CategoryViewHolder holder;
            if (convertView != null) {
                holder = (CategoryViewHolder) convertView.getTag();
                view = convertView;
            } else {
                view = inflater.inflate(app.resources.LayoutRes.categoryHeader, parent, false);

                holder = new CategoryViewHolder();
                holder.categoryTitle = view.findViewById(app.resources.IdRes.headerTitle);
                view.setTag(holder);
            }

            ContentDrawerListItemHeader header = (ContentDrawerListItemHeader) item;
            // Set back to visible first, because a recycled header may have been set to GONE by an
            // earlier account-header bind with no flipboard account.
            holder.categoryTitle.setVisibility(View.VISIBLE);
            String category = header.category;
            // display as username if you're logged in
            if (category != null && category.equalsIgnoreCase(activity.getResources().getString(app.resources.StringRes.accountCategory))) {
                UserSession userSession = FlipboardManager.getInstance().getUser();
                if (userSession.hasAccount("flipboard")) {
                    Account account = userSession.findAccount("flipboard");
                    String name = account.getName();
                    // Falls back to the username when the display name is null or empty.
                    if (TextUtils.isEmpty(name)) {
                        name = account.getUsername();
                    }
                    holder.categoryTitle.setText(name);
                } else {
                    // With no "flipboard" account, the account header's title is hidden completely
                    // instead of left blank.
                    holder.categoryTitle.setVisibility(View.GONE);
                }
            } else {
                holder.categoryTitle.setText(header.title);
            }
        } else if (item.getItemType() == 2) {
            // plain drawer item
            ItemViewHolder holder;
            if (convertView != null) {
                holder = (ItemViewHolder) convertView.getTag();
                // Clears the recycled icon before the new load, so the previous row's image is not
                // shown while this one loads.
                holder.icon.reset();
                view = convertView;
            } else {
                view = inflater.inflate(app.resources.LayoutRes.drawerItem, parent, false);
                holder = new ItemViewHolder();
                view.setTag(holder);
                holder.icon = view.findViewById(app.resources.IdRes.icon);
                holder.title = view.findViewById(app.resources.IdRes.title);
                holder.description = view.findViewById(app.resources.IdRes.description);
                holder.rowContainer = view.findViewById(app.resources.IdRes.rowContainer);
            }

            FLMediaView icon = holder.icon;
            icon.setVisibility(View.VISIBLE);
            log.debug("o.getIcon %s", item.getIcon());
            // The icon value goes straight to ImageManager as the image source for this row type,
            // with no drawable-resource lookup.
            ImageManager.createBuilder(inflater.getContext()).load(item.getIcon()).into(icon);

            // Both sides are forced to the drawerIconSize dimension. The existing params object is
            // changed in place rather than replaced.
            ViewGroup.LayoutParams iconParams = icon.getLayoutParams();
            iconParams.width = activity.getResources().getDimensionPixelSize(app.resources.ResIds.drawerIconSize);
            iconParams.height = activity.getResources().getDimensionPixelSize(app.resources.ResIds.drawerIconSize);

            holder.title.setText(item.getName());
            holder.description.setText(item.getDescription());
        } else if (item.getItemType() == 4 && ((ConfigSection) item).brick != null) {
            // section shown as a brick
            final ConfigSection section = (ConfigSection) item;
            BrickViewHolder holder;
            if (convertView != null) {
                holder = (BrickViewHolder) convertView.getTag();
                view = convertView;
            } else {
                // All three columns share the same child ids, so each lookup is scoped to its
                // column view to get that column's image, title, author, video icon and divider.
                view = inflater.inflate(app.resources.LayoutRes.brickItem, parent, false);
                holder = new BrickViewHolder();
                view.setTag(holder);
                View primaryColumn = view.findViewById(app.resources.IdRes.primaryColumn);
                View secondaryColumn = view.findViewById(app.resources.IdRes.secondaryColumn);
                View tertiaryColumn = view.findViewById(app.resources.IdRes.tertiaryColumn);
                Context context = inflater.getContext();
                holder.primaryImage = primaryColumn.findViewById(app.resources.IdRes.brickImage);
                // Each brick image gets the brickForeground drawable as an overlay drawn above its
                // picture.
                holder.primaryImage.setForeground(ContextCompat.getDrawable(context, app.resources.DrawableResIds.brickForeground));
                holder.secondaryImage = secondaryColumn.findViewById(app.resources.IdRes.brickImage);
                holder.secondaryImage.setForeground(ContextCompat.getDrawable(context, app.resources.DrawableResIds.brickForeground));
                holder.tertiaryImage = tertiaryColumn.findViewById(app.resources.IdRes.brickImage);
                holder.tertiaryImage.setForeground(ContextCompat.getDrawable(context, app.resources.DrawableResIds.brickForeground));

                holder.primaryTitle = primaryColumn.findViewById(app.resources.IdRes.brickTitle);
                holder.secondaryTitle = secondaryColumn.findViewById(app.resources.IdRes.brickTitle);
                holder.tertiaryTitle = tertiaryColumn.findViewById(app.resources.IdRes.brickTitle);

                holder.primaryAuthor = primaryColumn.findViewById(app.resources.IdRes.brickAuthor);
                holder.secondaryAuthor = secondaryColumn.findViewById(app.resources.IdRes.brickAuthor);
                holder.tertiaryAuthor = tertiaryColumn.findViewById(app.resources.IdRes.brickAuthor);

                holder.primaryVideoIcon = primaryColumn.findViewById(app.resources.IdRes.brickVideoIcon);
                holder.secondaryVideoIcon = secondaryColumn.findViewById(app.resources.IdRes.brickVideoIcon);
                holder.tertiaryVideoIcon = tertiaryColumn.findViewById(app.resources.IdRes.brickVideoIcon);

                holder.columnContainer = view.findViewById(app.resources.IdRes.columnContainer);
                holder.secondaryColumn = secondaryColumn;
                holder.tertiaryColumn = tertiaryColumn;
                holder.subheadContainer = view.findViewById(app.resources.IdRes.subheadContainer);
                holder.subheadView = view.findViewById(app.resources.IdRes.subheadText);

                holder.primaryDivider = primaryColumn.findViewById(app.resources.IdRes.brickDivider);
                holder.secondaryDivider = secondaryColumn.findViewById(app.resources.IdRes.brickDivider);
                holder.tertiaryDivider = tertiaryColumn.findViewById(app.resources.IdRes.brickDivider);
            }

            // The subhead shows only for non-empty text. Both the container and the text are
            // toggled, because a recycled row keeps whatever state the last bind left.
            if (!TextUtils.isEmpty(section.subhead)) {
                holder.subheadView.setText(section.subhead);
                holder.subheadView.setVisibility(View.VISIBLE);
                holder.subheadContainer.setVisibility(View.VISIBLE);
            } else {
                holder.subheadContainer.setVisibility(View.GONE);
                holder.subheadView.setVisibility(View.GONE);
            }

            // Cleared before the new request so a recycled brick does not flash the old image.
            // brickPlaceholder is shown until the load finishes.
            holder.primaryImage.reset();
            ImageRequest primaryImageRequest = ImageManager.createBuilder(activity)
                    .load(section.brick.getImageURL())
                    .build();
            primaryImageRequest.placeholder(app.resources.DrawableResIds.brickPlaceholder).into(holder.primaryImage);
            // The helpers return "" when the brick turns author or title off. The divider shows
            // when either one is on.
            holder.primaryAuthor.setText(getSectionAuthorText(section));
            holder.primaryTitle.setText(getSectionTitleText(section));
            holder.primaryVideoIcon.setVisibility(section.videoIcon ? View.VISIBLE : View.GONE);
            boolean hasText = section.brick.showAuthor || section.brick.showTitle;
            holder.primaryDivider.setVisibility(hasText ? View.VISIBLE : View.GONE);


            // Scales the primary image to the list's width minus the column container's horizontal
            // padding, keeping the brick's aspect ratio. It is skipped until the parent has been
            // measured, and when the brick width is not positive, which also avoids dividing by
            // zero. Example: parent 1080, padding 40+40 and brick 500x250 give available width
            // 1000, ratio 2.0, and params 1000x500.
            if (parent.getWidth() > 0 && section.brick.width > 0) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.primaryImage.getLayoutParams();
                float availableWidth = parent.getWidth() - (holder.columnContainer.getPaddingLeft() + holder.columnContainer.getPaddingRight());
                float originalWidth = section.brick.width;
                float originalHeight = section.brick.height;
                float ratio = (availableWidth / originalWidth);
                // Builds RelativeLayout params when the image has none; otherwise it changes the
                // existing ones in place.
                if (layoutParams == null) {
                    layoutParams = new RelativeLayout.LayoutParams(Math.round(originalWidth * ratio), Math.round(originalHeight * ratio));
                } else {
                    layoutParams.width = Math.round(originalWidth * ratio);
                    layoutParams.height = Math.round(originalHeight * ratio);
                }
                holder.primaryImage.setLayoutParams(layoutParams);
                holder.primaryImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the primary image opens the section this whole row represents.
                        openSection(activity, section);
                    }
                });
            }

            // A dual brick halves the primary image's current size and gives the secondary image
            // that same half size, so the child brick sits beside it. The third column is hidden.
            // Example: primary 1000x500 becomes 500x250 for both images.
            if (section.brick.isDualBrick()) {
                final DualBrick dualBrick = (DualBrick) section.brick;
                if (dualBrick.childBrick != null) {
                    int primaryWidth = holder.primaryImage.getLayoutParams().width;
                    int primaryHeight = holder.primaryImage.getLayoutParams().height;
                    // Skipped when the width or height is zero or a negative constant such as
                    // MATCH_PARENT (-1) or WRAP_CONTENT (-2), since halving those would not give
                    // pixel sizes.
                    if (primaryWidth > 0 && primaryHeight > 0) {
                        holder.primaryImage.getLayoutParams().width = primaryWidth / 2;
                        holder.primaryImage.getLayoutParams().height = primaryHeight / 2;

                        log.debug("dual brick padding %s", holder.secondaryImage.getPaddingLeft());

                        holder.secondaryImage.getLayoutParams().width = primaryWidth / 2;
                        holder.secondaryImage.getLayoutParams().height = primaryHeight / 2;
                    }
                    holder.secondaryImage.reset();
                    ImageManager.createBuilder(activity)
                            .load(dualBrick.childBrick.getImageURL())
                            .build()
                            .placeholder(app.resources.DrawableResIds.brickPlaceholder)
                            .into(holder.secondaryImage);
                    holder.secondaryColumn.setVisibility(View.VISIBLE);
                    holder.tertiaryColumn.setVisibility(View.GONE);
                    holder.secondaryAuthor.setText(getBrickAuthorText(dualBrick.childBrick));
                    holder.secondaryTitle.setText(getBrickTitleText(dualBrick.childBrick));
                    // The video icon follows the child brick's own section, not the parent
                    // section.
                    holder.secondaryVideoIcon.setVisibility(dualBrick.childBrick.section.videoIcon ? View.VISIBLE : View.GONE);
                    boolean hasChildText = dualBrick.childBrick.showAuthor || dualBrick.childBrick.showTitle;
                    holder.secondaryDivider.setVisibility(hasChildText ? View.VISIBLE : View.GONE);
                    holder.secondaryImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openSection(activity, dualBrick.childBrick.section);
                        }
                    });
                } else {
                    // A dual brick with no child shows only the primary column; the other two are
                    // GONE, so they take no space.
                    holder.secondaryColumn.setVisibility(View.GONE);
                    holder.tertiaryColumn.setVisibility(View.GONE);
                }
            } else if (section.brick.isTripleBrick()) {
                final TripleBrick tripleBrick = (TripleBrick) section.brick;

                // Removes any click listener on the row itself; taps in a triple brick are handled
                // by the listeners on each image.
                view.setOnClickListener(null);

                int primaryWidth = holder.primaryImage.getLayoutParams().width;
                int primaryHeight = holder.primaryImage.getLayoutParams().height;
                // Each of the three images gets a third of the primary width, and a third of the
                // height minus the tripleBrickSpacing dimension. Example: 990x600 with spacing 10
                // gives 330x190 for all three.
                if (primaryWidth > 0 && primaryHeight > 0) {
                    holder.primaryImage.getLayoutParams().width = primaryWidth / 3;
                    holder.primaryImage.getLayoutParams().height = primaryHeight / 3 - activity.getResources().getDimensionPixelSize(app.resources.ResIds.tripleBrickSpacing);

                    holder.secondaryImage.getLayoutParams().width = holder.primaryImage.getLayoutParams().width;
                    holder.secondaryImage.getLayoutParams().height = holder.primaryImage.getLayoutParams().height;

                    holder.tertiaryImage.getLayoutParams().width = holder.primaryImage.getLayoutParams().width;
                    holder.tertiaryImage.getLayoutParams().height = holder.primaryImage.getLayoutParams().height;
                }

                // With both extra columns present, all three images and columns are made visible,
                // since a recycled row may have hidden them.
                if (tripleBrick.secondColumn != null && tripleBrick.thirdColumn != null) {
                    holder.secondaryImage.reset();
                    ImageManager.createBuilder(activity)
                            .load(tripleBrick.secondColumn.getImageURL())
                            .build()
                            .placeholder(app.resources.DrawableResIds.brickPlaceholder)
                            .into(holder.secondaryImage);
                    holder.tertiaryImage.reset();
                    ImageManager.createBuilder(activity)
                            .load(tripleBrick.thirdColumn.getImageURL())
                            .build()
                            .placeholder(app.resources.DrawableResIds.brickPlaceholder)
                            .into(holder.tertiaryImage);
                    holder.secondaryImage.setVisibility(View.VISIBLE);
                    holder.tertiaryImage.setVisibility(View.VISIBLE);
                    holder.secondaryColumn.setVisibility(View.VISIBLE);
                    holder.tertiaryColumn.setVisibility(View.VISIBLE);
                    holder.secondaryAuthor.setText(getBrickAuthorText(tripleBrick.secondColumn));
                    holder.secondaryTitle.setText(getBrickTitleText(tripleBrick.secondColumn));
                    holder.secondaryVideoIcon.setVisibility(tripleBrick.secondColumn.section.videoIcon ? View.VISIBLE : View.GONE);
                    holder.tertiaryAuthor.setText(getBrickAuthorText(tripleBrick.thirdColumn));
                    holder.tertiaryTitle.setText(getBrickTitleText(tripleBrick.thirdColumn));
                    holder.tertiaryVideoIcon.setVisibility(tripleBrick.thirdColumn.section.videoIcon ? View.VISIBLE : View.GONE);
                    boolean hasChild1Text = tripleBrick.secondColumn.showAuthor || tripleBrick.secondColumn.showTitle;
                    holder.secondaryDivider.setVisibility(hasChild1Text ? View.VISIBLE : View.GONE);
                    boolean hasChild2Text = tripleBrick.thirdColumn.showAuthor || tripleBrick.thirdColumn.showTitle;
                    holder.tertiaryDivider.setVisibility(hasChild2Text ? View.VISIBLE : View.GONE);

                    holder.secondaryImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openSection(activity, tripleBrick.secondColumn.section);
                        }
                    });
                    holder.tertiaryImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openSection(activity, tripleBrick.thirdColumn.section);
                        }
                    });

                } else if (tripleBrick.secondColumn != null) {
                    holder.secondaryImage.reset();
                    ImageManager.createBuilder(activity)
                            .load(tripleBrick.secondColumn.getImageURL())
                            .build()
                            .placeholder(app.resources.DrawableResIds.brickPlaceholder)
                            .into(holder.secondaryImage);
                    holder.secondaryImage.setVisibility(View.VISIBLE);
                    holder.tertiaryImage.setVisibility(View.INVISIBLE);
                    holder.secondaryColumn.setVisibility(View.VISIBLE);
                    holder.tertiaryColumn.setVisibility(View.INVISIBLE);
                    holder.secondaryAuthor.setText(getBrickAuthorText(tripleBrick.secondColumn));
                    holder.secondaryTitle.setText(getBrickTitleText(tripleBrick.secondColumn));
                    holder.secondaryVideoIcon.setVisibility(tripleBrick.secondColumn.section.videoIcon ? View.VISIBLE : View.GONE);
                    boolean hasChild1Text = tripleBrick.secondColumn.showAuthor || tripleBrick.secondColumn.showTitle;
                    holder.secondaryDivider.setVisibility(hasChild1Text ? View.VISIBLE : View.GONE);
                    // Only in this case is the second column's section also stored as the image's
                    // tag.
                    holder.secondaryImage.setTag(tripleBrick.secondColumn.section);
                    holder.secondaryImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openSection(activity, tripleBrick.secondColumn.section);
                        }
                    });
                } else {
                    // With neither extra column, both are cleared and set INVISIBLE. The primary
                    // image stays in its one-third slot instead of widening.
                    holder.secondaryImage.reset();
                    holder.tertiaryImage.reset();
                    holder.secondaryImage.setVisibility(View.INVISIBLE);
                    holder.tertiaryImage.setVisibility(View.INVISIBLE);
                    holder.secondaryColumn.setVisibility(View.INVISIBLE);
                    holder.tertiaryColumn.setVisibility(View.INVISIBLE);
                }
            } else {
                // A plain single brick hides the other two columns with GONE, so they take no
                // space in the row.
                holder.secondaryColumn.setVisibility(View.GONE);
                holder.tertiaryColumn.setVisibility(View.GONE);
            }
        } else if (item.getItemType() == 10) {
            // guide switch item
            log.debug("item type guideswitch convertview %s - %s", convertView, (convertView != null ? convertView.getTag() : null));
            ItemViewHolder holder;
            // A recycled view is reused only if its rowContainer has already been laid out to a
            // non-zero width; otherwise a fresh row is inflated. The cast works because view type
            // 4 is used only for this item type.
            if (convertView != null && ((ItemViewHolder) convertView.getTag()).rowContainer.getWidth() > 0) {
                holder = (ItemViewHolder) convertView.getTag();
                view = convertView;
            } else {
                view = inflater.inflate(app.resources.LayoutRes.guideSwitcherItem, parent, false);
                holder = new ItemViewHolder();
                view.setTag(holder);
                holder.title = view.findViewById(app.resources.IdRes.title);
                holder.description = view.findViewById(app.resources.IdRes.description);
                holder.rowContainer = view.findViewById(app.resources.IdRes.guideSwitchRoot);
            }

            holder.title.setText(item.getTitle());
            holder.description.setText(item.getDescription());

            // Tapping anywhere on the row root opens the edition picker.
            holder.rowContainer.setOnClickListener(this.clickListener);

            log.debug("parent %s and root %s", parent.getWidth(), holder.rowContainer.getWidth());
            // When the list has a width but the row root has not been laid out yet, it is given
            // MATCH_PARENT width and WRAP_CONTENT height params and a layout is requested.
            if (parent.getWidth() > 0 && holder.rowContainer.getWidth() == 0) {
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.rowContainer.setLayoutParams(params);
                holder.rowContainer.requestLayout();
            }
        } else if (item.getItemType() == 12) {
            // search result header
            SearchResultHeader searchHeader = (SearchResultHeader) item;

            // Top headers use a layout with a service icon. All other search headers reuse the
            // categoryHeader layout with a TitleViewHolder. getItemViewType gives them 6 and 7, so
            // a recycled view never holds the wrong holder type.
            if (((SearchResultHeader) item).type == SearchResultHeader.HeaderType.Top) {
                SearchHeaderViewHolder holder;
                if (convertView != null) {
                    holder = (SearchHeaderViewHolder) convertView.getTag();
                    view = convertView;
                } else {
                    view = inflater.inflate(app.resources.LayoutRes.searchResultTopHeader, parent, false);
                    holder = new SearchHeaderViewHolder();
                    holder.serviceIcon = view.findViewById(app.resources.IdRes.serviceIcon);
                    holder.serviceTitle = view.findViewById(app.resources.IdRes.headerTitle);
                    view.setTag(holder);
                }

                holder.serviceTitle.setText(searchHeader.title);
                FlipboardManager flipboardManager = FlipboardManager.getInstance();
                ConfigService configService = flipboardManager.getConfigService(searchHeader.service);
                // The icon is hidden when the service is unknown or has no icon, so a recycled
                // header does not keep another service's icon.
                if (configService == null || configService.getIcon() == null) {
                    holder.serviceIcon.setVisibility(View.GONE);
                } else {
                    ImageManager.createBuilder(inflater.getContext()).load(configService.getIcon()).into(holder.serviceIcon);
                    holder.serviceIcon.setVisibility(View.VISIBLE);
                }
            } else {
                TitleViewHolder holder;
                if (convertView != null) {
                    holder = (TitleViewHolder) convertView.getTag();
                    view = convertView;
                } else {
                    view = inflater.inflate(app.resources.LayoutRes.categoryHeader, parent, false);
                    holder = new TitleViewHolder();
                    holder.titleText = view.findViewById(app.resources.IdRes.headerTitle);
                    view.setTag(holder);
                }
                String title = searchHeader.title;
                // Removes a leading categoryList prefix and trims what remains. Example:
                // categoryList "Topics" and title "Topics Science" show "Science". A title without
                // the prefix is shown as is.
                if (title.startsWith(searchHeader.categoryList)) {
                    title = title.substring(searchHeader.categoryList.length()).trim();
                }
                holder.titleText.setText(title);
            }
        } else {
            // The generic section row, view type 0, used by every item type not handled above,
            // including type 4 sections without a brick.
            ItemViewHolder holder;
            if (convertView != null) {
                holder = (ItemViewHolder) convertView.getTag();
                holder.icon.reset();
                view = convertView;
            } else {
                view = inflater.inflate(app.resources.LayoutRes.sectionItem, parent, false);
                holder = new ItemViewHolder();
                view.setTag(holder);
                holder.title = view.findViewById(app.resources.IdRes.title);
                holder.subtitle = view.findViewById(app.resources.IdRes.titleSuffix);
                holder.description = view.findViewById(app.resources.IdRes.description);
                holder.verifiedBadge = view.findViewById(app.resources.IdRes.verifiedBadge);
                holder.icon = view.findViewById(app.resources.IdRes.icon);
                holder.unreadCountView = view.findViewById(app.resources.IdRes.unreadCount);
                holder.followButton = view.findViewById(app.resources.IdRes.followButton);
                holder.followContainer = view.findViewById(app.resources.IdRes.followContainer);
                holder.rowContainer = view.findViewById(app.resources.IdRes.rowContainer);
            }
            // Only ConfigSection items get a follow button. The Section is found among the user's
            // sections by remote id. When none matches, a new one is built from the config and
            // registered as pending, so the button always has a Section to bind to.
            final ConfigSection configSection = item instanceof ConfigSection ? (ConfigSection)item: null;
            if (configSection != null) {
                String sectionId = String.valueOf(configSection.remoteid);
                Section section = FlipboardManager.getInstance().getUser().findSectionByRemoteId(sectionId);
                if (section == null) {
                    section = new Section(configSection);
                    FlipboardManager.getInstance().getUser().addPendingSection(section);
                }
                holder.followButton.setVisibility(View.VISIBLE);
                holder.followButton.setFrom("simple_content_guide");
                holder.followButton.setSection(section);
                holder.followContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openSection(activity, configSection);
                    }
                });
            } else {
                holder.followButton.setVisibility(View.GONE);
                // A recycled row drops the section's click that an earlier bind set.
                holder.followContainer.setOnClickListener(null);
                // setOnClickListener marks a view as clickable even when given null, so
                // clickability has to be switched off explicitly afterwards.
                holder.followContainer.setClickable(false);
            }

            AdUtils title = holder.title;
            AdUtils description = holder.description;
            FLMediaView icon = holder.icon;
            if (title != null) {
                title.setText(item.getName());
                // The text colour comes from the theme: textDisabled for disabled items,
                // textPrimary otherwise.
                title.setTextColor(AndroidUtilsKt.getThemeColor(activity, item.isDisabled() ? app.resources.ColorIds.textDisabled : app.resources.ColorIds.textPrimary));
            }
            if (description != null) {
                // The description is hidden when it is null or empty, so the row does not keep an
                // empty text line.
                if (item.getDescription() != null && !item.getDescription().isEmpty()) {
                    description.setVisibility(View.VISIBLE);
                    description.setText(item.getDescription());
                } else {
                    description.setVisibility(View.GONE);
                }
            }
            // Icon lookup order: first a drawable in this app's package named by the icon string
            // (getIdentifier returns 0 when there is none). Next, a value starting with "http",
            // which covers https too, is loaded as an image. Any other value hides the icon.
            if (icon != null && item.getIcon() != null) {
                icon.setVisibility(View.VISIBLE);
                int resId = activity.getResources().getIdentifier(item.getIcon(), "drawable", packageName);
                if (resId != 0) {
                    icon.setBitmap(resId);
                } else {
                    String iconUrl = item.getIcon();
                    if (iconUrl != null) {
                        if (iconUrl.startsWith("http")) {
                            ImageRequestBuilder requestBuilder = ImageManager.createBuilder(inflater.getContext());
                            // Profile feeds load their icon with avatar treatment.
                            if (configSection != null && "profile".equals(configSection.feedType)) {
                                requestBuilder.forAvatar();
                            }
                            requestBuilder.load(iconUrl).into(icon);
                        } else {
                            icon.reset();
                            icon.setVisibility(View.GONE);
                        }
                    } else if (configSection != null) {
                        if (configSection.remoteid != null) {
                            ConfigService configService = FlipboardManager.getInstance().getConfigService(String.valueOf(configSection.remoteid));
                            if (configService != null) {
                                ImageRequestBuilder requestBuilder = ImageManager.createBuilder(inflater.getContext());
                                if ("profile".equals(configSection.feedType)) {
                                    requestBuilder.forAvatar();
                                }
                                requestBuilder.load(configService.getIcon()).into(icon);
                            }
                        } else {
                            icon.reset();
                            icon.setVisibility(View.GONE);
                        }
                    }
                }

                // Whatever source was chosen, the icon box is set to the sectionIconSize dimension
                // on both sides.
                ViewGroup.LayoutParams iconParams = icon.getLayoutParams();
                iconParams.width = activity.getResources().getDimensionPixelSize(app.resources.ResIds.sectionIconSize);
                iconParams.height = activity.getResources().getDimensionPixelSize(app.resources.ResIds.sectionIconSize);
            } else {
                // An item with no icon string shows no icon.
                icon.setVisibility(View.GONE);
            }

            AdUtils subtitle = holder.subtitle;
            if (subtitle != null) {
                String suffix = item.getTitleSuffix();
                if (suffix != null) {
                    subtitle.setText(suffix);
                } else {
                    subtitle.setText(null);
                }
            }

            // Service config for the item's service. The verified badge and the unread count both
            // use it.
            ConfigService configService = FlipboardManager.getInstance().getConfigService(String.valueOf(item.getService()));

            FLMediaView verified = holder.verifiedBadge;
            if (verified != null) {
                // The badge shows only for verified items that name a service. Its image is the
                // service's verified image URL or that service's default.
                if (!item.isVerified() || item.getService() == null) {
                    verified.setVisibility(View.GONE);
                } else {
                    ImageManager.createBuilder(inflater.getContext())
                            .load(configService.getVerifiedImageURLOrDefault())
                            .into(verified);
                    verified.setVisibility(View.VISIBLE);
                }
            }

            AdUtils unread = holder.unreadCountView;
            // The unread count shows only when the service supports unread counts and the count is
            // positive. 1000 or more is capped as "999+". Example: 42 shows "42", 999 shows "999",
            // and 1500 shows "999+".
            if (configService.supportsUnreadCounts) {
                if (item.getUnreadCount() <= 0) {
                    unread.setVisibility(View.GONE);
                } else {
                    unread.setText(item.getUnreadCount() >= 1000 ? "999+" : Integer.toString(item.getUnreadCount()));
                    unread.setVisibility(View.VISIBLE);
                }
            } else {
                unread.setVisibility(View.GONE);
            }

            // hideImageURL overrides every icon choice made above, including one that was loaded.
            if (item.hideImageURL()) {
                icon.setVisibility(View.GONE);
            }
        }
        // isInvisible keeps the row's space but hides its content, unlike GONE.
        if (item.isInvisible()) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public ContentDrawerListItem getItem(int position) {
        // Unlike getView and isEnabled, this does not check the range; List.get throws for a bad
        // position.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so hasStableIds must stay false: ids shift whenever items
        // are inserted or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay above the largest index from getItemViewType, which is 9.
        return 10;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        if (position >= items.size() || items.isEmpty()) {
            return false;
        }

        ContentDrawerListItem item = items.get(position);
        if (item == placeholderItem) {
            return false;
        }
        if (item.getItemType() == 1) {
            return false;
        }
        if (item.getItemType() == 12) {
            return false;
        }
        return true;
    }

    /**
     * List.remove(Object) removes the first element equal to the placeholder. Clearing the field
     * afterwards lets addPlaceholderItem add a new one later.
     */
    public void removePlaceholderItem() {
        assertOnUiThread();
        if (placeholderItem != null) {
            items.remove(placeholderItem);
            placeholderItem = null;
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the contents in place with clear then addAll, so the list object shared with the
     * constructor's caller keeps its identity. A null list is ignored with a warning. Folder
     * filtering happens first when enabled. carouselView is reset because the old carousel row no
     * longer matches the data.
     */
    public void setItems(List<ContentDrawerListItem> list) {
        assertOnUiThread();
        if (list != null) {
            if (filterFolders) {
                list = filterFolderItems(list);
            }
            items.clear();
            items.addAll(list);
            carouselView = null;
            notifyDataSetChanged();
        } else {
            FlipLog.main.warn("Tried to setItems to a null list in content drawer, ignoring");
        }
    }

    private String getSectionAuthorText(ConfigSection section) {
        // Returns "" when the section's brick turns the author off or there is no display name.
        // Otherwise the name is formatted into the localized authorFormat string. A section with
        // no brick still shows its author.
        if (section.brick != null && !section.brick.showAuthor) {
            return "";
        }
        if (section.author != null && section.author.authorDisplayName != null) {
            return StringFormatter.format(activity.getResources().getString(app.resources.StringRes.authorFormat), section.author.authorDisplayName);
        }
        return "";
    }

    private static String getSectionTitleText(ConfigSection section) {
        // The title is blanked only when a brick exists and turns it off. Otherwise section.title
        // is returned as it is, which may be null.
        if (section.brick != null && !section.brick.showTitle) {
            return "";
        }
        return section.title;
    }

    private String getBrickAuthorText(ConfigBrick brick) {
        // Reads brick.showAuthor without a null check, so callers pass only non-null child bricks.
        // A missing section or author gives "".
        if (!brick.showAuthor) {
            return "";
        }
        if (brick.section != null && brick.section.author != null && brick.section.author.authorDisplayName != null) {
            return StringFormatter.format(activity.getResources().getString(app.resources.StringRes.authorFormat), brick.section.author.authorDisplayName);
        }
        return "";
    }

    private static String getBrickTitleText(ConfigBrick brick) {
        // Returns the child section's title when the brick shows titles and has a section;
        // otherwise "".
        if (!brick.showTitle) {
            return "";
        }
        if (brick.section != null) {
            return brick.section.title;
        }
        return "";
    }

    private void openSection(Context context, ConfigSection configSection) {
        // Builds the source label for opening the section. Example: guideKey "news" gives
        // "simple_content_guide_news", and a null key gives "simple_content_guide".
        String from = this.guideKey != null ? "simple_content_guide_" + this.guideKey : "simple_content_guide";
        SectionLauncher.fromContentDrawerItem(configSection).openSection(context, from);
    }

    /**
     * One shared listener for the guide-switcher header's title and button and for guide-switch
     * rows. Every tap opens the edition picker dialog for the activity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContentGuideManager.showEditionPickerDialog(activity);
        }
    };

    /**
     * Cached views for a brick row: three parallel columns of image, title, author, video icon and
     * divider, plus the container and subhead views.
     */
    static class BrickViewHolder {
        FLMediaView primaryImage;
        FLMediaView secondaryImage;
        FLMediaView tertiaryImage;
        FLStaticTextView primaryTitle;
        FLStaticTextView secondaryTitle;
        FLStaticTextView tertiaryTitle;
        FLStaticTextView primaryAuthor;
        FLStaticTextView secondaryAuthor;
        FLStaticTextView tertiaryAuthor;
        View primaryVideoIcon;
        View secondaryVideoIcon;
        View tertiaryVideoIcon;
        LinearLayout columnContainer;
        View secondaryColumn;
        View tertiaryColumn;
        FLStaticTextView subheadView;
        View subheadContainer;
        View primaryDivider;
        View secondaryDivider;
        View tertiaryDivider;
    }

    /**
     * Cached title view of a category header row.
     */
    static class CategoryViewHolder {
        AdUtils categoryTitle;
    }

    /**
     * Cached title and button of the guide-switcher header; both are wired to clickListener when
     * created.
     */
    static class GuideSwitcherViewHolder {
        FLTextView switcherTitle;
        View switcherButton;
    }

    /**
     * Shared by plain drawer rows, guide-switch rows and generic section rows. Each row type fills
     * only the fields its layout has and leaves the rest null; for example, a guide-switch row
     * sets only title, description and rowContainer.
     */
    static class ItemViewHolder {
        FLMediaView icon;
        AdUtils title;
        AdUtils subtitle;
        AdUtils description;
        FLMediaView verifiedBadge;
        AdUtils unreadCountView;
        FollowButton followButton;
        View followContainer;
        ViewGroup rowContainer;
    }

    /**
     * Cached title and service icon of a Top search result header.
     */
    static class SearchHeaderViewHolder {
        AdUtils serviceTitle;
        FLMediaView serviceIcon;
    }

    /**
     * Cached title view of a non-Top search result header.
     */
    static class TitleViewHolder {
        AdUtils titleText;
    }
}
