/*
 * Shows a pagebox card, a prompt such as finding friends or creating an account, and routes taps
 * on its image or button to the matching screen. setPagebox stores the group and its render hints,
 * then binds the hints' type string as the card's item. updateContent and onClick both switch on
 * that item over the same four keys. bindItem only records the section's remote id for the usage
 * event sent on each tap. submitUsage reads the stored group and hints, so setPagebox must run
 * before a tap.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.ConnectListItem;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.UpdateAccountActivity;
import flipboard.gui.BaseCardView;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.BriefingLauncher;
import flipboard.util.ImageManager;
import flipboard.util.NavigationUtil;

import app.resources.DrawableResIds;
import app.AppResources.StringRes;

public class PageboxView extends BaseCardView<String> implements View.OnClickListener, PageboxSectionItem{
    private SidebarGroup pagebox;
    private SidebarGroup.RenderHints renderHints;
    private String sectionId;

    public PageboxView(Context context) {
        super(context);
    }

    /**
     * Reads renderHints and pagebox, so it depends on setPagebox having run; sectionId stays null
     * if bindItem never received a section.
     */
    private void submitUsage() {
        UsageEvent.create(UsageEvent.EventAction.pagebox_tap, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.display_style, renderHints.type)
                .set(UsageEvent.CommonEventData.type, pagebox.usageType)
                .set(UsageEvent.CommonEventData.page_num, Integer.valueOf(renderHints.pageIndex))
                .submit();
    }

    @Override
    public void bindItem(Section section, FeedItem item) {
        // A null section keeps whatever id was recorded earlier.
        if (section != null) {
            sectionId = section.getRemoteId();
        }
    }

    @Override
    public void setClickListener(int position, OnClickListener listener) {
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public boolean isItemVisible(int index) {
        return false;
    }

    @Override
    protected void updateContent() {
        // Each known type maps to its button label string resource; any other type leaves this at
        // 0.
        int buttontext = 0;
        switch(item) {
            case "pageboxFindFriends":
                buttontext = StringRes.pagebox_find_friends;
                break;
            case "pageboxCreateAccount":
                buttontext = StringRes.pagebox_create_account;
                break;
            case "pageboxAddService":
                buttontext = StringRes.pagebox_add_service;
                break;
            case "pageboxCompleteProfile":
                buttontext = StringRes.pagebox_complete_profile;
                break;
            default:
                break;
        }
        titleView.setText(pagebox.title);
        subtitleView.setText(pagebox.description);
        actionButton.setText(buttontext);
        // The background image comes from the render hints rather than from the pagebox group
        // itself.
        ImageManager.createBuilder(getContext()).load(renderHints.backgroundImage).into(mediaView);
        iconView.setImageResource(DrawableResIds.pagebox_icon);
    }

    @Override
    public void onClick(View view) {
        // Switching on a null String would throw, so taps before an item is bound are dropped;
        // otherwise the usage event is sent first, even for unrecognized types.
        if (item != null) {
            submitUsage();
            switch(item) {
                case "pageboxFindFriends":
                    NavigationUtil.openFindFriends(getContext(), FlipboardManager.getInstance().getUser().uid, "pagebox");
                    break;
                case "pageboxCreateAccount":
                    // For create-account, a true isBoxerApp opens a briefing screen; otherwise the
                    // account login screen opens.
                    if (FlipboardManager.getInstance().isBoxerApp()) {
                        BriefingLauncher.INSTANCE.openBriefing(getContext(), "pagebox", "briefing_plus_pagebox_create_account_edu");
                    } else {
                        AccountLoginActivity.launchFromBriefing(getContext(), false, false, "pagebox", new ConnectListItem(null));
                    }
                    break;
                case "pageboxAddService":
                    String title = getResources().getString(StringRes.add_service_title);
                    Intent intent = GenericFragmentActivity.createIntent(getContext(), title, GenericFragmentActivity.FRAGMENT_ACCOUNTS, "pagebox");
                    getContext().startActivity(intent);
                    break;
                case "pageboxCompleteProfile":
                    Intent startIntent = new Intent(getContext(), UpdateAccountActivity.class);
                    getContext().startActivity(startIntent);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The media area and the action button share this listener, so a tap on either runs the
        // same routing.
        mediaView.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    @Override
    public FeedItem getItem() {
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setPagebox(SidebarGroup pagebox) {
        this.pagebox = pagebox;
        // pagebox must be non-null, since its hints are fetched right away; they are kept in their
        // own field because submitUsage and updateContent read them.
        this.renderHints = pagebox.getPageboxHints();
        // The hints' type string becomes the card's item, which is the key used by updateContent
        // and onClick.
        bind(renderHints.type);
    }
}
