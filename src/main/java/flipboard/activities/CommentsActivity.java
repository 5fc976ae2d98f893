/*
 * Shows the comment thread for one feed item and lets the user post a comment or a reply.
 * createIntent caches the item and passes the section and item ids as extras. onCreate resolves
 * those ids back into section, feedItem and primaryItem, picks the service config, and shows the
 * list either in a bottom sheet on phones or in a plain view otherwise. submitComment reads these
 * shared fields and the CommentaryHandler's reply target, posts on an IO thread and handles the
 * result on the main thread. A draft and its reply thread survive recreation through the static
 * cache in CommentsView, which onSaveInstanceState writes and onResume reads back.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.AppResources.IdRes;
import app.AppResources.LayoutRes;
import app.resources.ResIds;
import app.AppResources.StringRes;
import app.usage.UsageLogger;
import app.util.CollectionUtils;
import app.util.DisplayUtil;
import app.events.AdSubscriber;
import com.trello.rxlifecycle4.android.RxLifecycleAndroid;
import flipboard.gui.CommentsView;
import flipboard.gui.FLMentionEditText;
import flipboard.gui.comments.CommentReplyTarget;
import flipboard.gui.comments.CommentaryHandler;
import flipboard.gui.community.JoinGroupPrompt;
import flipboard.model.AdMetricValues;
import flipboard.model.Commentary;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.UserService;
import flipboard.service.FLAdManager;
import flipboard.service.Account;
import flipboard.service.ActivityTypes;
import flipboard.service.Dialogs;
import flipboard.service.FeedItemCache;
import flipboard.service.FlipboardManager;
import flipboard.service.PromptManager;
import flipboard.service.Section;
import flipboard.service.UserSession;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.AccountSignInHelper;
import flipboard.util.MentionBuilder;
import flipboard.util.NavigationUtil;
import flipboard.util.SocialActions;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;
import java.util.Map;

public final class CommentsActivity extends FlipboardActivity {
    /**
     * Read once at construction from the user's shouldDeferSync(). When true, the input is
     * disabled, the comment bar and send button are hidden, and the keyboard is never opened
     * automatically.
     */
    private final boolean commentsDisabled;
    /**
     * Extra right padding in pixels, loaded in onCreate and added to the send button's width on
     * the edit text.
     */
    int commentEditPaddingRight;
    FloatingActionButton sendButton;
    View commentBar;
    CommentsView commentsView;
    FLMentionEditText commentEditText;
    /**
     * Result of feedItem.getPrimaryItem(). Its service, reply permission and mention text drive
     * posting, while feedItem is used for ad metrics, section usage data and matching the draft
     * cache.
     */
    FeedItem primaryItem;
    FeedItem feedItem;
    Section section;
    /**
     * Service whose account is needed to post. It is chosen in onCreate and replaced after a
     * successful login dialog.
     */
    ConfigService serviceConfig;

    /**
     * Holds the item or comment a new post replies to. It is created in onCreate after the views
     * exist, so submitComment, onResume and onSaveInstanceState rely on onCreate having run to the
     * end.
     */
    private CommentaryHandler commentInputHelper;

    public CommentsActivity() {
        this.commentsDisabled = FlipboardManager.getInstance().getUser().shouldDeferSync();
    }

    /**
     * Hides the keyboard and clears the text and mention spans. If the service config enables
     * default share text, it then refills the field with mention text built from primaryItem and
     * puts the cursor at the end. Needs serviceConfig and primaryItem to be set first.
     */
    private void resetCommentField() {
        DisplayUtil.hideSoftKeyboard(this);
        commentEditText.resetMentions();
        Editable oldText = commentEditText.getText();
        if (oldText != null) {
            oldText.clear();
        }
        if (serviceConfig.defaultShareTextEnabled) {
            String commentText = MentionBuilder.buildMentionText(primaryItem);
            commentEditText.setText(commentText);
            commentEditText.setSelection(commentText.length());
        }
    }

    /**
     * The item itself goes into FeedItemCache, not the intent. Only ids travel as extras, and
     * onCreate looks the item up again through the section. show_keyboard asks onCreate to focus
     * the input and open the keyboard.
     */
    public static Intent createIntent(Context context, Section section, FeedItem feedItem, String flipboardNavFrom, boolean showKeyboard) {
        FeedItemCache.INSTANCE.put(section, feedItem);
        Intent intent = new Intent(context, CommentsActivity.class);
        intent.putExtra("sid", section.getRemoteId());
        intent.putExtra("item_id_string", feedItem.getIdString());
        intent.putExtra("flipboard_nav_from", flipboardNavFrom);
        intent.putExtra("show_keyboard", showKeyboard);
        return intent;
    }

    @Override
    protected void updateOrientation() {
        // Phones keep the base class's orientation handling; other devices let the user rotate
        // freely.
        if (FlipboardManager.getInstance().isPhone()) {
            super.updateOrientation();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * Posts the field's text on the parent item. Without an account for the service, it starts a
     * sign-in and posts nothing. With an account, it sends the stripped text, the mentions and an
     * optional reply id.
     */
    public void submitComment() {
        Account account = flipboardManager.getUser().findAccount(serviceConfig.id);
        if (account == null) {
            // For the "flipboard" service with account setup pending, the login screen opens with
            // request code 2421. On success, submitComment runs again, so the text is posted
            // without another tap.
            if ("flipboard".equals(serviceConfig.id) && AccountSignInHelper.isAccountSetupPending()) {
                AccountLoginActivity.startForResultFrom(this, "social_card_view", new ConnectListItem(null),
                        false, false, false, false, true, 2421, new Function1<LoginResult, Unit>() {
                            @Override
                            public Unit invoke(LoginResult loginResult) {
                                if (loginResult.getSuccess()) {
                                    CommentsActivity.this.submitComment();
                                }
                                return Unit.INSTANCE;
                            }
                        });
            } else {
                // Other cases get a login dialog. Success only replaces serviceConfig, so the user
                // must press send again.
                SocialActions.showLoginDialog(this, serviceConfig, new SocialActions.LoginObserver() {

                    @Override
                    public void loginComplete(boolean success, ConfigService serviceConfig) {
                        if (success) {
                            CommentsActivity.this.serviceConfig = serviceConfig;
                        }
                    }
                });
            }
        } else {

            // The mentions are captured now; the success callback reads their count. The field is
            // cleared only once the post succeeded, so a failed post keeps its text.
            final List mentions = commentEditText.getMentions();
            String message = commentEditText.getStrippedText();
            // The handler's selected thread item takes priority; when it has none, the comment
            // goes on primaryItem.
            FeedItem parentItem = commentInputHelper.getFeedItem();
            if (parentItem == null) {
                parentItem = primaryItem;
            }
            Commentary selectedComment = commentInputHelper.getSelectedComment();

            String replyToId = null;
            // Replies go to the top of a thread. A selected comment with a parentCommentId sends
            // that id, otherwise its own id. For example, replying to reply r2 under comment c1
            // sends c1, and replying to c1 itself also sends c1.
            if (commentInputHelper.getMode() == CommentReplyTarget.REPLY_TO_COMMENT && selectedComment != null) {
                replyToId = selectedComment.parentCommentId;
                if (replyToId == null) {
                    replyToId = selectedComment.id;
                }
            }

            // The network call runs on the IO scheduler and results arrive on the main thread,
            // where the callbacks update views and show dialogs.
            FlipboardManager.getInstance().getFlapClient().getNetwork().comment(parentItem.getSocialId(), String.valueOf(message), mentions, replyToId)
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new AdSubscriber<FlapObjectResult<Map<String, Object>>>() {
                        @Override
                        public void onError(Throwable error) {
                            String message;
                            String title;
                            // The title is the same either way; only the message depends on
                            // whether a connection exists.
                            if (FlipboardManager.getInstance().getIoClient().hasConnection()) {
                                message = getString(StringRes.comment_error_message);
                                title = getString(StringRes.comment_error_title);
                            } else {
                                message = getString(StringRes.comment_error_offline_message);
                                title = getString(StringRes.comment_error_title);
                            }
                            Dialogs.showErrorDialog(CommentsActivity.this, title, message, false);
                        }

                        @Override
                        public void onNext(FlapObjectResult<Map<String, Object>> result) {
                            // A successful post logs a comment usage event, sends the ad comment
                            // metric if the item carries ad metrics, reloads the list and resets
                            // the field.
                            if (result.success) {
                                final UsageEvent commentEvent = UsageLogger.buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.comment, section, primaryItem, primaryItem.getService(), -1);
                                if (feedItem.isSection() && feedItem.getSection() != null) {
                                    // For section items, the section's remote id is recorded as
                                    // the method.
                                    commentEvent.set(UsageEvent.CommonEventData.method, feedItem.getSection().remoteid);
                                }
                                // tap_count carries the number of mentions captured before the
                                // post.
                                commentEvent.set(UsageEvent.CommonEventData.tap_count, mentions.size());
                                commentEvent.submit(true);

                                AdMetricValues adMetricValues = feedItem.getAdMetricValues();
                                if (adMetricValues != null) {
                                    FLAdManager.sendMetricBasic(adMetricValues.getComment(), feedItem.getFlintAd(), true, false);
                                }
                                // The reload passes the same from_user extra that onCreate used
                                // for the hint and for bind.
                                commentsView.updateComments(true, getIntent().getStringExtra("from_user"));
                                resetCommentField();
                            } else {
                                Map<String, Object> body = result.result;
                                // A failed result whose action is "relogin" opens the service
                                // login screen for the current service. Any other failure ends
                                // here without a message.
                                if (body != null && "relogin".equals(body.get("action"))) {
                                    Intent reloginIntent = new Intent(CommentsActivity.this, ServiceLoginActivity.class);
                                    reloginIntent.putExtra("service", serviceConfig.id);
                                    reloginIntent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                                    startActivity(reloginIntent);
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void finish() {
        super.finish();
        // On phones, zero animation resources are passed, so no window transition plays on close.
        if (FlipboardManager.getInstance().isPhone()) {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Android O, the window starts with the keyboard hidden and resizes for it. The
        // show_keyboard branch at the end of onCreate may later switch the state to visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        this.setBottomSheetEnabled(false);
        setContentView(LayoutRes.activity_comments);
        ViewStub stub = findViewById(IdRes.comments_stub);
        // Phones inflate the bottom sheet container into the stub, other devices the comments view
        // directly. The later lookups of bottom_sheet and comments_view depend on this choice.
        stub.setLayoutResource(FlipboardManager.getInstance().isPhone() ? LayoutRes.comments_bottom_sheet : LayoutRes.comments_view);
        stub.inflate();
        if (flipboard.service.FlipboardManager.getInstance().isTabletDevice()) {
            // Tablet devices keep the activity open when the user touches outside its window.
            setFinishOnTouchOutside(false);
        }
        commentBar = findViewById(IdRes.comment_bar);
        commentEditText = findViewById(IdRes.comment_edit_text);
        commentEditText.setEnabled(!commentsDisabled);
        sendButton = findViewById(IdRes.send_button);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentsActivity.this.submitComment();
            }
        });

        this.commentEditPaddingRight = getResources().getDimensionPixelSize(ResIds.comment_edit_padding_right);
        this.setTouchInterceptState(false, false);
        Intent intent = getIntent();
        String sectionId = intent.getStringExtra("sid");
        // A section not in the user's list is replaced by a new one with that id and registered as
        // pending. With no sid extra, section stays null and the activity finishes below.
        if (sectionId != null && (this.section = flipboardManager.getUser().findSectionByRemoteId(sectionId)) == null) {
            this.section = new Section(sectionId, null, null, "flipboard", null, false);
            FlipboardManager.getInstance().getUser().addPendingSection(this.section);
        }

        final String fromUser = intent.getStringExtra("from_user");
        if (!TextUtils.isEmpty(fromUser)) {
            // The reply hint gets the from_user name in its format placeholder.
            commentEditText.setHint(String.format(getString(StringRes.reply_to_user_hint), fromUser));
        }

        commentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only the Done action posts; returning false for other actions leaves them to the
                // default handling.
                boolean saveComment = actionId == EditorInfo.IME_ACTION_DONE;
                if (saveComment) {
                    submitComment();
                }
                return saveComment;
            }
        });
        String itemId = intent.getStringExtra("item_id_string");
        if (itemId != null && section != null) {
            // The item is found by id or original id within the section, then passed through
            // ActivityTypes.resolveItem.
            feedItem = section.findItemByIdOrOriginal(itemId);
            feedItem = ActivityTypes.resolveItem(feedItem);
        }
        // Without both a section and an item nothing can be shown, so the activity finishes before
        // any field that depends on them is set.
        if (feedItem == null || this.section == null) {
            finish();
            return;
        }
        primaryItem = feedItem.getPrimaryItem();
        // Items with social context, and reader items, comment through their primary item's own
        // service; all others use the "flipboard" service.
        if (feedItem.hasSocialContext() || feedItem.isGoogleReaderItem()) {
            serviceConfig = FlipboardManager.getInstance().getConfigService(primaryItem.getService());
        } else {
            serviceConfig = FlipboardManager.getInstance().getConfigService("flipboard");
        }
        // If the primary item forbids replies or sync is deferred, both the bar and the button are
        // hidden, and resetCommentField is not called here.
        if (!primaryItem.getCanReply() || commentsDisabled) {
            commentBar.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        } else {
            commentBar.setVisibility(View.VISIBLE);
            // Posted so that the send button has been measured. The right padding grows by the
            // button's width plus the dimension loaded above, which keeps text from running under
            // the button.
            commentEditText.post(new Runnable() {
                @Override
                public void run() {
                    commentEditText.setPadding(commentEditText.getPaddingLeft(), commentEditText.getPaddingTop(), commentEditText.getPaddingRight() + sendButton.getMeasuredWidth() + commentEditPaddingRight, commentEditText.getPaddingBottom());
                }
            });
            resetCommentField();
        }

        boolean showPreview = intent.getBooleanExtra("show_preview", false);
        final RecyclerView commentaryRecyclerView;
        BottomSheetLayout layout = null;

        if (FlipboardManager.getInstance().isPhone()) {
            layout = findViewById(IdRes.bottom_sheet);
        }
        // On phones, the comments view is inflated with the sheet as layout parent but not
        // attached, because the sheet shows it later; elsewhere it is already in the layout.
        View commentsViewParent = FlipboardManager.getInstance().isPhone() ?
                getLayoutInflater().inflate(LayoutRes.comments_view, layout, false) : findViewById(IdRes.comments_view);
        commentsView = (CommentsView) commentsViewParent;
        // The handler must exist before setupMentions and bind, which both receive it.
        commentInputHelper = new CommentaryHandler(commentEditText);
        commentEditText.setupMentions(this, primaryItem.getService(), commentInputHelper);
        commentsView.bind(section, feedItem, fromUser, commentInputHelper, showPreview);
        commentsView.setPreviewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationUtil.openItem(CommentsActivity.this, feedItem, "social_card");
            }
        });

        commentaryRecyclerView = commentsView.getCommentaryRecyclerView();
        // The bar's bottom padding is read once here, before any layout change runs.
        final int bottomPadding = commentBar.getPaddingBottom();

        commentBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The list's bottom padding is the bar's padding plus its height plus half the
                // button's height, so the last comment stays clear of the bar and the overlapping
                // button. For example, 8 + 56 + 56 / 2 = 92 px.
                commentaryRecyclerView.setPadding(commentaryRecyclerView.getPaddingLeft(), commentaryRecyclerView.getPaddingTop(), commentaryRecyclerView.getPaddingRight(), bottomPadding + commentBar.getMeasuredHeight() + sendButton.getMeasuredHeight() / 2);
            }
        });

        if (layout != null) {
            final BottomSheetLayout bottomSheet = layout;
            // The sheet peeks at two thirds of the screen height; for example, 1920 px gives 1280
            // px.
            layout.setPeekSheetTranslation((2 * DisplayUtil.getScreenHeight()) / 3);
            layout.setShouldDimContentView(true);
            // The button starts transparent; the transformer below fades it in as the sheet rises.
            sendButton.setAlpha(0f);

            // Posted so the sheet is shown only after the layout has been attached.
            layout.post(new Runnable() {
                @Override
                public void run() {
                    bottomSheet.showWithSheetView(commentsView, new com.flipboard.bottomsheet.BaseViewTransformer() {
                        @Override
                        public void transformView(float translation, float maxTranslation, float peekedTranslation, BottomSheetLayout parent, View sheet) {
                            // With the bar hidden, there is nothing to slide or fade.
                            if (commentBar.getVisibility() == View.GONE) {
                                return;
                            }

                            // progress runs from 0 at the bottom to 1 at the peek height and stays
                            // 1 above it. The bar slides up from its own height to 0, and the
                            // button moves from half its height to 0 while fading in. For example,
                            // with a 1280 peek and translation 640, progress is 0.5: a 100 px bar
                            // sits 50 px down and a 100 px button sits 25 px down.
                            float progress = CollectionUtils.clamp(translation / peekedTranslation, 0f, 1f);
                            commentBar.setTranslationY(commentBar.getHeight() - (progress * commentBar.getHeight()));

                            sendButton.setTranslationY(sendButton.getHeight() - (sendButton.getHeight() * (.5f + (progress / 2f))));
                            // A hardware layer is kept only while the translation lies strictly
                            // between 0 and the parent's height; at either end it is dropped.
                            if (translation == 0.0f || translation == parent.getHeight()) {
                                sendButton.setLayerType(View.LAYER_TYPE_NONE, null);
                            } else {
                                sendButton.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                            }
                            sendButton.setAlpha(progress);
                        }
                    });
                }
            });

            layout.addOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {
                @Override
                public void onSheetStateChanged(BottomSheetLayout.State state) {
                    // Hiding the sheet ends the activity, and the listener removes itself so later
                    // state changes do not call finish again.
                    if (state == BottomSheetLayout.State.HIDDEN) {
                        finish();
                        bottomSheet.removeOnSheetStateChangeListener(this);
                    }
                }
            });
        }

        String navFrom = getIntent().getStringExtra("flipboard_nav_from");
        // Logs the card view once per onCreate, using the nav-from extra set by createIntent.
        UsageLogger.buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.social_card_view, section, primaryItem, null, -1)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit(true);

        commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus, three checks run in order: a private profile, non-membership of a
                // community section, and, for community members only, an unconfirmed email on the
                // "flipboard" account. The first that applies shows its prompt, drops focus and
                // hides the keyboard.
                if (hasFocus) {
                    UserSession user = FlipboardManager.getInstance().getUser();
                    Account account = user.findAccount("flipboard");
                    UserService profile = account != null ? account.getUserService() : null;
                    if (user.privateProfile) {
                        PromptManager.INSTANCE.showMakeProfilePublicDialog(CommentsActivity.this, "comment");
                        commentEditText.clearFocus();
                        DisplayUtil.hideSoftKeyboard(CommentsActivity.this);
                    } else if (section.isCommunity()) {
                        if (!section.getMeta().isMember()) {
                            JoinGroupPrompt.INSTANCE.showJoinPrompt(CommentsActivity.this, section, "social_card");
                            commentEditText.clearFocus();
                            DisplayUtil.hideSoftKeyboard(CommentsActivity.this);
                        } else {
                            //see if the user has a validated email address
                            if (profile != null && !profile.getConfirmedEmail()) {
                                PromptManager.INSTANCE.showConfirmEmailDialog(CommentsActivity.this, section.getRemoteId(), section.getDisplayTitle(),
                                        profile.getEmail(), "comment", "social_card");
                                commentEditText.clearFocus();
                                DisplayUtil.hideSoftKeyboard(CommentsActivity.this);
                            }
                        }
                    }
                }
            }
        });

        final AccelerateInterpolator interpolator = new AccelerateInterpolator();
        // The text stream is reduced to an empty flag and deduplicated, so the button animates
        // only when the field flips between empty and non-empty. The subscription ends with the
        // activity's lifecycle.
        com.jakewharton.rxbinding4.widget.RxTextView.textChanges(commentEditText)
                .map(new io.reactivex.rxjava3.functions.Function<CharSequence, Boolean>() {
                    @Override
                    public Boolean apply(CharSequence chars) {
                        return TextUtils.isEmpty(chars);
                    }
                })
                .distinctUntilChanged()
                .compose(RxLifecycleAndroid.bindActivity(lifecycleEvents()))
                .subscribe(new io.reactivex.rxjava3.functions.Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isEmpty) {
                        // Emptying the field shrinks the button over 100 ms, then hides it and
                        // resets its scale to 1 for the next appearance.
                        if (isEmpty) {
                            androidx.core.view.ViewPropertyAnimatorCompat anim = androidx.core.view.ViewCompat.animate(sendButton);
                            anim.scaleX(0f);
                            anim.scaleY(0f);
                            anim.setDuration(100);
                            anim.setInterpolator(interpolator);
                            anim.setListener(new androidx.core.view.ViewPropertyAnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(View view) {
                                    sendButton.setVisibility(View.INVISIBLE);
                                    sendButton.setScaleX(1f);
                                    sendButton.setScaleY(1f);
                                }
                            });
                            anim.start();
                        } else {
                            // Any running shrink is cancelled before the button grows from zero.
                            // The listener is cleared so the earlier end callback cannot hide the
                            // button again.
                            androidx.core.view.ViewCompat.animate(sendButton).cancel();
                            sendButton.setScaleX(0f);
                            sendButton.setScaleY(0f);
                            sendButton.setVisibility(View.VISIBLE);
                            androidx.core.view.ViewPropertyAnimatorCompat anim = androidx.core.view.ViewCompat.animate(sendButton);
                            anim.scaleX(1f);
                            anim.scaleY(1f);
                            anim.setDuration(100);
                            anim.setInterpolator(interpolator);
                            anim.setListener(null);
                            anim.start();
                        }
                    }
                });

        // show keyboard by default if requested
        if (intent.getBooleanExtra("show_keyboard", false) && !commentsDisabled) {
            commentEditText.requestFocus();
            // Keeps only the adjust bits of the current mode, so the resize setting from onCreate
            // remains, and sets the state to visible.
            getWindow().setSoftInputMode((getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A cached draft is restored only when it belongs to this same item, together with its
        // reply thread.
        CommentsView.SocialCardComment socialCardComment = CommentsView.getCommentCache();
        if (socialCardComment != null && socialCardComment.getSocialCardItem().equals(feedItem)) {
            commentEditText.setText(socialCardComment.getComment());
            commentInputHelper.setReplyToThread(socialCardComment.getParentItem());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Non-blank text is stored in the static cache with the item and the current reply thread.
        // Blank text clears the cache, so an old draft cannot reappear.
        String comment = commentEditText.getStrippedText();
        CommentsView.SocialCardComment socialCardComment = CommentsView.getCommentCache();
        if (!kotlin.text.StringsKt.isBlank(comment)) {
            CommentsView.setCommentCache(new CommentsView.SocialCardComment(feedItem, comment, commentInputHelper.getFeedItem()));
        } else {
            CommentsView.setCommentCache(null);
        }
    }

    @Override
    public String getScreenName() {
        return "social_card";
    }


}
