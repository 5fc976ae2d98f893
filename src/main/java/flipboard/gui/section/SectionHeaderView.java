/*
 * Header view for a section, stacking a toolbar, an optional subheader action row, a body view and
 * an inflated header container. Only one of the show methods is meant to fill in the body: a
 * community header, a franchise header built from a feed item, a user profile with a metric bar,
 * or topic section links. The stacked flag, set by the community and profile variants, makes
 * measuring and layout overlap the toolbar with the other views instead of placing them one under
 * another. onMeasure sums or takes the maximum of the four children's heights, and onLayout
 * anchors the toolbar and subheader to the top and the container and body to the bottom.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.BaseLayoutView;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.MetricBar;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.board.BoardSectionActionsKt;
import flipboard.gui.board.ProfileHeaderView;
import flipboard.gui.community.CommunityHeaderView;
import flipboard.gui.followers.FollowersList;
import flipboard.gui.section.header.TopicSpaceHeaderView;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemRenderHints;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Metric;
import flipboard.model.Note;
import flipboard.model.SidebarGroup;
import flipboard.model.ValidSectionLink;
import flipboard.service.FLAdManager;
import flipboard.service.Section;
import flipboard.space.SectionSpacePresenter;
import flipboard.util.ImageManager;
import flipboard.util.NavigationUtil;

import app.R;
import app.button.ButtonLinkHelper;
import app.util.CollectionUtils;
import app.util.StringFormatter;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class SectionHeaderView extends BaseLayoutView {
    /**
     * The toolbar is supplied from outside through setToolbar. subheader and bodyView stay null
     * until a show method fills them in.
     */
    private FLToolbar toolbar;
    private View subheader;
    private View actionRow;
    /**
     * When true, the toolbar and subheader share the top edge and the measured height is a maximum
     * instead of a sum.
     */
    private boolean stacked;
    private View headerContainer;
    private View bodyView;

    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ViewGroup.MarginLayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public FLToolbar getToolbar() {
        return toolbar;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // headerContainer comes from the inflated layout, so every show method that makes it
        // visible depends on inflation having finished.
        headerContainer = findViewById(R.id.section_header_container);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cl = getPaddingLeft();
        int ct = getPaddingTop();
        int cr = r - l - getPaddingRight();
        int cb = b - t - getPaddingBottom();
        // The toolbar is placed at the top padding edge. When stacked the subheader overlaps it,
        // otherwise the subheader is placed directly below it.
        layoutTop(toolbar, ct, cl, cr, 1);

        layoutTop(subheader, stacked ? ct : ct + heightOf(toolbar), cl, cr, 1);

        // headerContainer is placed against the bottom content edge first. The value its
        // layoutBottom call returns is subtracted from cb to give the edge that is passed for
        // bodyView, so the body is positioned relative to the container.
        int offset = cb - layoutBottom(headerContainer, cb, cl, cr, 1);

        layoutBottom(bodyView, offset, cl, cr, 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureView(toolbar, widthMeasureSpec, heightMeasureSpec);
        measureView(subheader, widthMeasureSpec, heightMeasureSpec);
        measureView(bodyView, widthMeasureSpec, heightMeasureSpec);
        measureView(headerContainer, widthMeasureSpec, heightMeasureSpec);
        int myHeight;

        // Example: toolbar 56, subheader 40, body 200 and container 48. Stacked gives max(56, 40,
        // 248) = 248, while unstacked gives 56 + 40 + 200 + 48 = 344.
        if (stacked) {
            myHeight = Math.max(Math.max(heightOf(toolbar), heightOf(subheader)), heightOf(bodyView) + heightOf(headerContainer));
        } else {
            myHeight = heightOf(toolbar) + heightOf(subheader) + heightOf(bodyView) + heightOf(headerContainer);
        }

        // The width is taken straight from the spec size, whatever the measure mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), myHeight);
    }

    public void setToolbar(FLToolbar toolbar) {
        // Removes the previous toolbar so that only one toolbar is ever a child.
        if (this.toolbar != null) {
            removeView(this.toolbar);
        }

        this.toolbar = toolbar;
        addView(toolbar);
    }

    public void showActions(CharSequence message, int color, View.OnClickListener listener, View.OnClickListener settingListener) {
        headerContainer.setVisibility(View.VISIBLE);
        // The action row is inflated and added once, then reused on later calls. It also becomes
        // the subheader, so it is measured and laid out under the toolbar.
        if (actionRow == null) {
            actionRow = LayoutInflater.from(getContext()).inflate(R.layout.section_header_actions, this, false);
            subheader = actionRow;
            addView(actionRow);
        }

        // The listeners and color are reapplied on every call, so calling again updates an
        // existing row in place.
        TextView followingButtonView = (TextView) actionRow.findViewById(R.id.section_header_following_button);
        followingButtonView.setOnClickListener(listener);
        followingButtonView.setTextColor(color);

        TextView textView = (TextView) actionRow.findViewById(R.id.section_header_message);
        textView.setText(message);
        textView.setTextColor(color);

        TextView settingButtonView = (TextView) actionRow.findViewById(R.id.section_header_settings_button);
        settingButtonView.setOnClickListener(settingListener);
        settingButtonView.setTextColor(color);
    }

    public void showCommunity(Section section) {
        CommunityHeaderView communityHeaderView = new CommunityHeaderView(getContext());
        communityHeaderView.bindSection(section);
        addView(communityHeaderView);
        headerContainer.setVisibility(View.VISIBLE);
        bodyView = communityHeaderView;
        // Stacked mode lets the community header overlap the toolbar instead of sitting below it.
        stacked = true;
    }

    public void showFeedItem(final Section section, FranchiseMeta franchiseMeta) {
        final Context context = getContext();
        ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.section_header_franchise, this, false);
        FLTextView subtitleView = view.findViewById(R.id.franchise_subtitle);
        FLTextView titleView = view.findViewById(R.id.franchise_title);
        FLTextView moreButton = view.findViewById(R.id.franchise_more_button);
        FLChameleonImageView optOutButton = view.findViewById(R.id.franchise_opt_out_button);
        FLChameleonImageView headerImageView = view.findViewById(R.id.franchise_header_image);

        // The title and remote id are captured for the opt-out and "more" click handlers below.
        String title = franchiseMeta.getTitle();
        String franchiseSectionId = franchiseMeta.getRemoteId();
        final Note reason = franchiseMeta.getItem().getReason();
        final FeedItem feedItem = franchiseMeta.getItem();

        titleView.setText(title);

        FeedSectionLink optOutSectionLink = feedItem.getOptOutSectionLink();
        if (optOutSectionLink != null) {
            optOutButton.setVisibility(View.VISIBLE);
            optOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The opt-out handler does nothing when no section was given. It casts the
                    // context to FlipboardActivity.
                    if (section != null) {
                        BoardSectionActionsKt.optOutOfFranchise((FlipboardActivity) getContext(), section, feedItem, optOutSectionLink, title);
                    }
                }
            });
        } else {
            optOutButton.setVisibility(View.GONE);
        }

        FeedItemRenderHints renderHints = feedItem.getGroupRenderHints();
        String subtitle = null;

        if (renderHints != null) {
            Image headerImage = renderHints.headerImage;
            if (headerImage != null) {
                headerImageView.setVisibility(View.VISIBLE);

                // Ad items load the image fit-centered, and only ads with an author username get a
                // click handler. Other items load the image normally and have any earlier handler
                // cleared.
                if (feedItem.getFlintAd() != null) {
                    ImageManager.createBuilder(context).fitCenter().load(headerImage).into(headerImageView);

                    // Inject click handler to go to profile
                    if (feedItem.getAuthorUsername() != null) {
                        final FeedItem item = feedItem;
                        headerImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reports a "logo" click to the native custom template ad when one
                                // exists, then opens the advertiser's username section as a
                                // profile, with "advertisement" as the navigation source.
                                final String clickValue = "logo";
                                if (item.getDfpNativeCustomTemplateAd() != null) {
                                    item.getDfpNativeCustomTemplateAd().performClick(clickValue);
                                }
                                // open advertiser's section as a profile
                                SectionLauncher.fromSectionId("flipboard/username%2F" + item.getAuthorUsername(), "profile", null, null, null, null, null, item.findAdditionalUsage()).openSection(context, "advertisement");
                            }
                        });
                    }
                } else {
                    ImageManager.createBuilder(context).load(headerImage).into(headerImageView);
                    headerImageView.setOnClickListener(null);
                }

                // hide "more" and opt-out buttons while a header image is shown
                moreButton.setVisibility(View.GONE);

                optOutButton.setVisibility(View.GONE);
            } else {
                headerImageView.setVisibility(View.GONE);
            }
        }

        // Subtitle precedence: ads first use the reason note, then "presented by" plus the
        // advertiser name. Items with a button link get a fixed string. Anything else uses the
        // render hints' subtitle. Example: an ad with no reason, no presentedBy and advertiser
        // name X gets the default presented_byline string followed by " X".
        if (feedItem.getFlintAd() != null) {
            if (reason != null) {
                subtitle = reason.getText();
            } else if (feedItem.getAdvertiserName() != null) {
                String presentedBy = feedItem.getPresentedBy() != null ? feedItem.getPresentedBy() : context.getResources().getString(R.string.presented_byline);
                subtitle = presentedBy + " " + feedItem.getAdvertiserName();
            }
            subtitleView.setAllCaps(false);
        } else if (ButtonLinkHelper.hasButtonLink(feedItem)) {
            subtitle = context.getResources().getString(R.string.magazine_gallery_button_link_text);
            subtitleView.setAllCaps(false);
        } else if (renderHints != null) {
            subtitle = renderHints.subtitle;
        }

        // adjust views for no subtitle
        if (CollectionUtils.isNullOrEmpty(subtitle)) {
            subtitleView.setVisibility(View.GONE);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(view);
            constraintSet.connect(R.id.franchise_title, ConstraintSet.END, R.id.franchise_more_button, ConstraintSet.START);
            constraintSet.applyTo(view);
            titleView.setMaxLines(2);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(subtitle);
        }

        // The "more" button is hidden here only when there is no franchise section id. Otherwise
        // its visibility stays as set above, so it remains hidden whenever a header image was
        // shown.
        if (franchiseSectionId == null) {
            moreButton.setVisibility(View.GONE);
        } else {
            view.setBackgroundResource(R.drawable.section_header_bg);
            final FeedItem item = feedItem;
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the franchise section with the item's flint ad and this section, then
                    // logs an ad click with the item's click value and tracking urls.
                    SectionLauncher.fromSectionId(franchiseSectionId, null, title, null, null, item.getFlintAd(), section)
                            .openSection(context, "franchise_more");
                    FLAdManager.logAdClick(item.getClickValue(), item.getClickTrackingUrls(), item.getFlintAd(), false);
                }
            });
        }

        addView(view);

        // The franchise header is not stacked, so it is measured and laid out below the toolbar
        // and subheader.
        bodyView = view;
    }

    public void showProfile(final Section section) {
        View profileHeader = LayoutInflater.from(getContext()).inflate(R.layout.section_header_profile, this, false);
        final ProfileHeaderView profileHeaderView = (ProfileHeaderView) profileHeader.findViewById(R.id.profile_header_view);
        final MetricBar metricBar = (MetricBar) profileHeader.findViewById(R.id.profile_metric_bar);
        metricBar.setOnMetricClickListener(new Function1<String, Unit>() {
            @Override public Unit invoke(String type) {
                String userId = section.getUserId();
                // Package and video metrics need a user id and do nothing without one. Favorites
                // passes the user id through even when it is null.
                switch (type) {
                    case "packageCount":
                        if (userId != null) {
                            SectionLauncher.fromSectionId("flipboard/list%2Fpackage%2F" + userId)
                                    .openSection(getContext(), "profile");
                        }
                        break;

                    case "magazineCount":
                        NavigationUtil.openMagazines(getContext(), section, "profile");
                        break;

                    case "favorite":
                        NavigationUtil.openFavorites(getContext(), userId, "profile");
                        break;

                    case "videos":
                        if (userId != null) {
                            SectionLauncher.fromSectionId("flipboard/list%2Fvideos%2F" + userId)
                                    .openSection(getContext(), "profile");
                        }
                        break;
                }
                return null;
            }
        });
        // A placeholder metric holds the bar until the sidebar groups arrive. It is removed by the
        // first group that has metrics.
        metricBar.addMetric(new Metric("placeholder", "", 0, ""));
        section.getSidebarGroups().subscribe(new Consumer<List<SidebarGroup>>() {
            @Override
            public void accept(List<SidebarGroup> sidebarGroupList) {
                if (sidebarGroupList != null) {
                    for (SidebarGroup group : sidebarGroupList) {
                        if (group.metrics != null && !group.metrics.isEmpty()) {
                            metricBar.removeMetric("placeholder");
                            List<Metric> filtered = new ArrayList<>(group.metrics.size());

                            int shownMetricCount = 0;
                            for (Metric metric : group.metrics) {
                                // The follower metric is not shown in the bar. It becomes the
                                // formatted followers count on the header instead. At most four
                                // other metrics are kept, in their original order.
                                if ("follower".equals(metric.getType())) {
                                    profileHeaderView.setFollowersCount(
                                            StringFormatter.format(getResources().getString(R.string.followers_count_singular_format), metric.getValue()));
                                } else if (shownMetricCount < 4) {
                                    filtered.add(metric);
                                    shownMetricCount++;
                                }
                            }

                            // The predicate marks the "articles" metric, and that metric is then
                            // selected.
                            metricBar.setMetrics(filtered, new Function1<String, Boolean>() {
                                @Override public Boolean invoke(String s) {
                                    return "articles".equals(s);
                                }
                            });

                            metricBar.setSelectedMetric("articles");
                        }
                    }
                }
            }
        });

        // Tapping the followers count opens a bottom sheet that lists the section user's
        // followers.
        profileHeaderView.setOnFollowersClickListener(new Function0<Unit>() {
            @Override public Unit invoke() {
                Context context = getContext();
                BottomSheetDialog sheet = new BottomSheetDialog(context);
                sheet.setContentView(new FollowersList(context, section.getUserId(), section.getAuthorName()).getContentView());
                sheet.show();
                return null;
            }
        });

        profileHeaderView.bindSection(section);
        addView(profileHeader);
        // Stacked, so the profile header overlaps the toolbar rather than sitting beneath it.
        stacked = true;
        headerContainer.setVisibility(View.VISIBLE);
        bodyView = profileHeader;
    }

    public void showSectionLinks(Section section, Section parentSection, String navFrom, List<ValidSectionLink> subsections, SectionSpacePresenter.ParcelHolder subsectionsBarState, Function1<ValidSectionLink, Unit> onSubsectionSelected) {
        TopicSpaceHeaderView view = new TopicSpaceHeaderView(getContext());
        view.bind(section, parentSection, navFrom, subsections, subsectionsBarState, onSubsectionSelected);
        addView(view);
        headerContainer.setVisibility(View.VISIBLE);
        // Unlike the community and profile headers, this variant leaves stacked unchanged.
        bodyView = view;
    }
}
