/*
 * Builds the flip-into bottom sheet, a caption editor with mentions plus a grid of the user's
 * magazines, and turns a magazine choice into a post. A choice comes either from the grid or from
 * a MagazineRequest event on the session bus, and both go through onMagazineSelected. When the
 * item is an image whose source is not a network URL, that method first runs uploadImage
 * (permission, URL reservation, resize, upload), stores the uploaded URL in sourceUrl and calls
 * itself again. The second pass creates the magazine first if it is a placeholder, then
 * publishToMagazine builds the usage event and postToMagazine sends caption, URL and mentions.
 */
package flipboard.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.LinearLayout;

import com.flipboard.bottomsheet.BottomSheetLayout;

import app.R;
import app.store.JsonHelper;
import app.usage.UsageLogger;
import app.util.CollectionUtils;
import app.util.DisplayUtil;
import app.events.AdSubscriber;
import com.trello.rxlifecycle4.android.RxLifecycleAndroid;
import flipboard.activities.FlipboardActivity;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MentionLink;
import flipboard.service.FLAdManager;
import flipboard.service.FeedSectionUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.MagazineRequest;
import flipboard.service.Section;
import flipboard.service.UserBase;
import flipboard.service.UserSession;
import flipboard.service.AccountStore.DataCallback;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipUtil;
import flipboard.util.PendingUpload;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MagazineShareSheet {
    /**
     * Inflated with the bottom sheet as parent only for layout params; callers get it from
     * getView, and the Rx subscriptions below are bound to its lifetime.
     */
    private final View rootView;
    private final Section section;
    private final FeedItem feedItem;
    private final String navSource;
    private FLMentionEditText mentionEditText;
    private DoneListener doneListener;
    /**
     * Starts as the item's source URL and is replaced by the uploaded image URL after a successful
     * upload.
     */
    private String sourceUrl;
    /**
     * Cleared once the upload succeeds so the repeated onMagazineSelected call takes the publish
     * branch instead of uploading again.
     */
    private boolean needsUpload;
    final FlipboardActivity activity;
    private boolean isPromoted;
    private DismissListener dismissListener;

    public MagazineShareSheet(FlipboardActivity activity, Section section, FeedItem feedItem, String preText, String navSource, DoneListener doneListener, boolean isPromoted) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        BottomSheetLayout layout = activity.getBottomSheetLayout();
        rootView = inflater.inflate(R.layout.flip_into_sheet, layout, false);
        LinearLayout flipCollectionsGrid = rootView.findViewById(R.id.flip_into_magazines);
        mentionEditText = rootView.findViewById(R.id.flip_into_caption);

        this.activity = activity;
        this.section = section;
        this.feedItem = feedItem;
        this.navSource = navSource;
        this.isPromoted = isPromoted;

        mentionEditText.setupMentions(activity, "flipboard", null);
        mentionEditText.setText(preText);

        this.doneListener = doneListener;
        sourceUrl = feedItem.getSourceURL();
        // URLUtil.isNetworkUrl accepts only http and https URLs, so an image item with any other
        // source, such as a local path, must be uploaded before it can be posted.
        needsUpload = feedItem.isImage() && !URLUtil.isNetworkUrl(sourceUrl);

        // Null when there is no section, so the grid starts with no magazine preselected.
        String selectedMagazineRemoteId = section != null ? section.getRemoteId() : null;
        FlipUIPresenter magazineGridPresenter = new FlipUIPresenter(activity, selectedMagazineRemoteId, new Function1<Magazine, Unit>() {
            @Override
            public Unit invoke(Magazine magazine) {
                onMagazineSelected(magazine);
                return null;
            }
        });
        flipCollectionsGrid.addView(magazineGridPresenter.getRecyclerView());

        // Both a tap and a gain of focus on the caption notify the dismiss listener when one is
        // set; losing focus does nothing.
        mentionEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });

        mentionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (dismissListener != null) {
                    if (hasFocus) {
                        dismissListener.onDismiss();
                    }
                }
            }
        });

        // Delivered on the main thread until rootView is detached; a MagazineRequest event selects
        // the first of the user's magazines whose remote id matches, and nothing happens when none
        // match. Other events only reach the AdSubscriber base handler.
        UserSession.eventBus.getObservable().compose(RxLifecycleAndroid.bindView(rootView)).observeOn(AndroidSchedulers.mainThread()).subscribe(new AdSubscriber<UserBase>() {
            @Override
            public void onNext(UserBase userBase) {
                super.onNext(userBase);
                if (userBase instanceof MagazineRequest) {
                    MagazineRequest request = (MagazineRequest) userBase;
                    String magazineRemoteId = request.getMagazineRemoteId();

                    for (Magazine m : FlipboardManager.getInstance().getUser().getAllMagazines()) {
                        if (m.remoteid.equals(magazineRemoteId)) {
                            onMagazineSelected(m);
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends the post on the io scheduler. On success the map step, still on that scheduler,
     * refreshes the magazine's local section if the user has it, bumps the local flip count and
     * submits the usage event; a false result throws, so the subscriber shows a toast instead and
     * the event is never submitted.
     */
    private static void postToMagazine(final String commentary,
                                       final Magazine magazine,
                                       final String url,
                                       String sectionRemoteId,
                                       List<MentionLink> mentions, final UsageEvent event,
                                       final FeedItem feedItem) {
        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        flipboardManager.getFlapClient().getNetwork().compose(commentary, magazine.service, url, sectionRemoteId, Collections.singletonList(magazine.magazineTarget), mentions)
                .subscribeOn(Schedulers.io())
                .map(new Function<FlapObjectResult<String>, FlapObjectResult<String>>() {
                    @Override
                    public FlapObjectResult<String> apply(FlapObjectResult<String> result) {
                        if (result.success) {
                            Section section = FlipboardManager.getInstance().getUser().findSectionByRemoteId(magazine.remoteid);
                            if (section != null) {
                                FeedSectionUpdater.refreshSection(section, false);
                            }
                            FlipboardManager.getInstance().getUser().adjustLocalFlipCount(true);
                            event.submit(true);
                            return result;
                        } else {
                            throw new RuntimeException("Flap returned false");
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new AdSubscriber<FlapObjectResult<String>>() {
            @Override
            public void onError(Throwable e1) {
                FlipboardManager flipboardManager = FlipboardManager.getInstance();
                Context context = flipboardManager.getAppContext();

                // The offline message is chosen when the client reports no connection; any other
                // failure gets the generic error.
                String msg = !flipboardManager.getIoClient().hasConnection() ? context.getString(R.string.error_offline) : context.getString(R.string.error_generic);
                new Toaster(context).show(msg);
            }

            @Override
            public void onNext(FlapObjectResult<String> flapObjectResult) {
                // Runs on the main thread after a successful post; the flip metric is sent only
                // when the item carries an ad that has metric values.
                Ad flintAd = feedItem.getFlintAd();
                if (flintAd != null) {
                    AdMetricValues values = flintAd.getMetricValues();
                    if (values != null) {
                        FLAdManager.sendMetricBasic(values.getFlip(), flintAd, true, false);
                    }
                }
            }
        });
    }

    /**
     * Creates the placeholder magazine on the server, then publishes into the created one. On
     * success the magazine map in the response becomes a Magazine by a JSON round trip, is logged,
     * added to the user and published on the main thread; a missing map or a failed parse stops
     * without a message. On failure an offline or generic message is shown on the main thread.
     */
    private void createMagazine(final Magazine magazine) {
        final FlipboardManager flipboardManager = FlipboardManager.getInstance();
        DataCallback<Map<String, Object>> callback = new DataCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(final Map<String, Object> data) {
                final Map<String, Object> magazineJson = CollectionUtils.getMap(data, "magazine");
                if (magazineJson != null) {
                    final Magazine createdMagazine = JsonHelper.fromJson(JsonHelper.toJson(magazineJson), Magazine.class);
                    if (createdMagazine != null) {
                        FlipUtil.submitMagazineEvent(createdMagazine, navSource);
                        flipboardManager.getUser().addMagazine(createdMagazine);
                        FlipboardManager.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                publishToMagazine(createdMagazine, isPromoted);
                            }
                        });
                    }
                }

            }

            @Override
            public void onFailure(String error) {
                flipboardManager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        FlipboardManager flipboardManager = FlipboardManager.getInstance();
                        String msg;
                        if (!flipboardManager.getIoClient().hasConnection()) {
                            msg = activity.getString(R.string.error_offline);
                        } else {
                            msg = activity.getString(R.string.error_generic);
                        }
                        activity.getMessageHelper().show(msg);
                    }
                });
            }
        };

        // A missing link is sent as null rather than as text.
        String linkUrl = null;
        if (magazine.link != null)
            linkUrl = magazine.link.toString();
        flipboardManager.getAccountStore().createMagazine(flipboardManager.getUser(), magazine.title,
                null, magazine.magazineVisibility, null,
                linkUrl, callback);
    }

    /**
     * Chains the permission request, the URL reservation with resize, and the upload of the
     * resized file, so any failure along the way, including a denied permission, arrives as a
     * single error.
     */
    private Observable<FlapObjectResult<String>> uploadImage(final String imagePath) {
        return activity.requestPermission("android.permission.READ_EXTERNAL_STORAGE")
                .flatMap(new ReserveUrlOnPermission(this, imagePath))
                .flatMap(new Function<PendingUpload, Observable<FlapObjectResult<String>>>() {
                    @Override
                    public Observable<FlapObjectResult<String>> apply(PendingUpload data) {
                        return FlipboardManager.getInstance().getFlapClient().uploadImage(data);
                    }
                });
    }

    /**
     * Reads the caption and mentions at the moment of publishing, so later edits in the sheet do
     * not change this post.
     */
    void publishToMagazine(Magazine magazine, boolean isPromoted) {
        List<MentionLink> mentions = mentionEditText.getMentions();
        String strippedCommentary = mentionEditText.getStrippedText();
        UsageEvent event = UsageLogger.buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.flip, section, feedItem, null, -1);
        String magazineId = FlipUtil.stripAuthPrefix(magazine.remoteid);
        // The data type follows visibility: public_mag for a visible magazine, private_mag
        // otherwise.
        event.set(UsageEvent.CommonEventData.type, magazine.isMagazineVisible() ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag);
        event.set(UsageEvent.CommonEventData.magazine_name, magazine.title);
        // A null category is logged as an empty string.
        event.set(UsageEvent.CommonEventData.magazine_category, magazine.magazineCategory == null? "" : magazine.magazineCategory);
        event.set(UsageEvent.CommonEventData.magazine_id, magazineId);
        // A caption that is empty after stripping counts as without_caption.
        event.set(UsageEvent.CommonEventData.method, strippedCommentary.length() == 0 ?
                UsageEvent.EventDataMethod.without_caption : UsageEvent.EventDataMethod.with_caption);
        if (isPromoted) {
            event.set(UsageEvent.CommonEventData.promoted, Boolean.TRUE);
        }

        if (feedItem.isSection() && feedItem.getSection() != null) {
            event.set(UsageEvent.CommonEventData.target_id, feedItem.getSection().remoteid);
        }

        event.set(UsageEvent.CommonEventData.number_items, FlipboardManager.getInstance().getUser().getAllMagazines().size());
        // tap_count records how many mentions the caption holds, while number_items above records
        // how many magazines the user has.
        event.set(UsageEvent.CommonEventData.tap_count, mentions.size());
        event.set(UsageEvent.CommonEventData.nav_from, navSource);

        // Reported as soon as publishing starts, independent of the post's outcome.
        AdMetricValues values= feedItem.getAdMetricValues();
        if (values != null) {
            FLAdManager.sendMetricBasic(values.getFlip(), feedItem.getFlintAd(), true, false);
        }

        if (magazine.magazineIsDefault) {
            // E.g. a default magazine titled Likes is logged with magazine_type default_Likes.
            String typeData = "default_" + magazine.title;
            event.set(UsageEvent.CommonEventData.magazine_type, typeData);
        }

        String sectionId = section == null ? null : section.getRemoteId();
        postToMagazine(strippedCommentary, magazine, sourceUrl, sectionId, mentions, event, feedItem);
        // Shown right away, before the post finishes; a failed post later shows its own error
        // toast.
        Toaster.showMessage(activity, String.format(activity.getString(R.string.flipped_into_format), magazine.title));
    }

    /**
     * Runs in up to two passes when an upload is needed: the first uploads, stores the result URL,
     * clears needsUpload and calls back in, and the second publishes. The upload is tied to
     * rootView and shows a progress dialog; on error only a generic error is shown and
     * doneListener is not called.
     */
    void onMagazineSelected(final Magazine magazine) {
        if (needsUpload) {
            uploadImage(sourceUrl)
                    .compose(RxLifecycleAndroid.bindView(rootView))
                    .compose(activity.createProgressDialogBuilder().build())
                    .subscribe(new AdSubscriber<FlapObjectResult<String>>() {
                        @Override
                        public void onError(Throwable e1) {
                            Toaster.showError(activity, activity.getResources().getString(R.string.error_generic));
                        }

                        @Override
                        public void onNext(FlapObjectResult<String> flapObjectResult) {
                            sourceUrl = flapObjectResult.result;
                            needsUpload = false;
                            onMagazineSelected(magazine);
                        }
                    });
        } else {
            if (magazine.isDummyMagazine) {
                createMagazine(magazine);
            } else {
                publishToMagazine(magazine, isPromoted);
            }

            // Fires right after the create or publish request is started, not after it completes,
            // and needs a non-null doneListener.
            FlipboardManager.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    doneListener.onDone();
                }
            });
        }
    }

    public interface DoneListener {
        void onDone();
    }

    public View getView() {
        return rootView;
    }

    /**
     * Optional; while it is null, taps and focus on the caption are ignored.
     */
    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public interface DismissListener {
        void onDismiss();
    }
}
