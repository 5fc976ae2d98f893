/*
 * Holds one user's session: subscribed sections with cover stories kept at index 0, accounts,
 * magazines and the server-synced user state, each mirrored into database tables. Local edits go
 * through applyStateChange, which runs a UserStateChange under stateLock, snapshots the result
 * into pendingState and schedules a timer that uploads it with putUserState. While server state is
 * being applied or sync is deferred, only the local change happens. Downloads come through
 * syncWithServer or fetchUserInfo into applyServerState, which reconciles the section list with
 * the server's list. Changes are announced on the static eventBus, on itemEventBus and to
 * SyncStatus observers.
 */
package flipboard.service;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.AppResources.StringRes;
import app.store.JsonHelper;
import app.store.TypeToken;
import app.util.Observer;
import app.util.ObservableModel;
import app.util.StringFormatter;
import app.events.AdSubscriber;
import app.events.MessageBus;
import app.events.SubjectHolder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import flipboard.fcm.FcmManager;
import flipboard.io.FavoritesManager;
import flipboard.io.SectionCache;
import flipboard.model.Ad;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.ConfigService;
import flipboard.model.DefaultSectionInfo;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FirstRunSection;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MagazineListResult;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import flipboard.model.UserService;
import flipboard.model.UserState;
import flipboard.model.UserStatistics;
import flipboard.model.ValidSectionLink;
import flipboard.model.WebLink;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.UnreadNotificationsResponse;
import flipboard.model.utils.ConversionHelper;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityConsumer;
import flipboard.util.AccountSignInHelper;
import flipboard.util.CrashReporter;
import flipboard.util.FlipLog;
import flipboard.util.FlipUtil;
import flipboard.util.OnboardingState;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a user of the app: sections, accounts, magazines and the state
 * that is synced with the server.
 */
public class UserSession
        extends ObservableModel<UserSession, UserSession.SyncStatus, Object>
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Static, so every UserSession emits onto the same holder; the events built in this class
     * carry the emitting session.
     */
    public static final SubjectHolder<UserBase> eventBus = new SubjectHolder<>();
    public static final FlipLog log = FlipLog.getLogger("service");

    /**
     * Message whose payload is the MuteReason, with the affected FeedItem carried alongside.
     */
    public static class MuteReasonEvent extends MessageBus.Message<MuteReason> {
        public final FeedItem item;

        public MuteReasonEvent(MuteReason reason, FeedItem item) {
            super(reason);
            this.item = item;
        }
    }

    /**
     * Base of the messages posted on itemEventBus: the payload is the event kind, and the callers
     * in this class pass a StringRes value as the sequence.
     */
    @Deprecated
    public static abstract class StateEvent extends MessageBus.Message<StateEvent.EventType> {
        public enum EventType {
            ITEM_HIDDEN, SOURCE_MUTED
        }

        public final int sequence;

        public StateEvent(EventType eventType, int sequence) {
            super(eventType);
            this.sequence = sequence;
        }
    }

    /**
     * The current value lives in syncStatus; SYNC_STARTED stops a second down sync from starting,
     * and either end state releases the one-shot callbacks in setSyncStatus.
     */
    public enum SyncStatus {
        SYNC_STARTED, SYNC_FAILED, SYNC_SUCCEEDED
    }

    /**
     * Posted by hideItem and hideSourceUrl with the item that is to disappear.
     */
    public static class ItemHiddenEvent extends StateEvent {
        public final FeedItem item;

        public ItemHiddenEvent(FeedItem item, int sequence) {
            super(EventType.ITEM_HIDDEN, sequence);
            this.item = item;
        }
    }

    /**
     * Posted by muteAuthors and muteSourceDomain; it carries no item because a mute can hide many.
     */
    public static class SourceMutedEvent extends StateEvent {
        public SourceMutedEvent(int sequence) {
            super(EventType.SOURCE_MUTED, sequence);
        }
    }

    /**
     * A local mutation run under stateLock by applyStateChange; returning false means nothing
     * changed, so no pending state is built or uploaded.
     */
    public interface UserStateChange {
        boolean run();
    }

    /**
     * Taken once in the constructor from FlipboardManager.getInstance(); most database work goes
     * through its runInTransaction and runInTable helpers.
     */
    final FlipboardManager app;

    /**
     * Pool of scratch MutedAuthor objects that isItemMuted fills and hands back, so a mute check
     * can reuse an object instead of allocating one.
     */
    private app.util.RecycleBin<Class> authorPool = new app.util.RecycleBin<>(1, 3);

    /**
     * Null or "0" means no server user yet (see hasUid); setUid may fill it in once, after which a
     * different value throws.
     */
    public String uid;

    /**
     * When true, applyStateChange builds a pending state even if sync is deferred or there is no
     * uid; applyingServerState still suppresses it.
     */
    public boolean localOnly = false;

    /** Sections the user is subscribed to. */
    public List<Section> sections = new CopyOnWriteArrayList<>();

    /** Sections created on lookup that the user isn't subscribed to. */
    List<Section> cachedSections = new ArrayList<>(5);

    /** List of accounts the user has set up. */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>(30);

    /** The most recent state saved to the server. */
    UserState userState;

    /** Cover stories; always kept at position 0. */
    Section coverStories;

    /**
     * Copied from the server's UserInfo in fetchUserInfo.
     */
    public boolean privateProfile;

    /**
     * Null until loaded from the database or fetched; getMagazines and findMagazineByTarget start
     * a fetch while it is null.
     */
    List<Magazine> magazines;

    /**
     * Magazines the user contributes to, stored with a nonzero contributor column; null until
     * loaded.
     */
    List<Magazine> contributorMagazines;

    /**
     * Set only from a response whose isValid() is true; while null, getRecommendedBoards goes to
     * the network.
     */
    private RecommendedBoards recommendedBoards;

    /**
     * Guards pendingState, syncNeededTime and syncTimer between applyStateChange, scheduleSync,
     * the timer task and putUserState.
     */
    final Object stateLock = new Object();

    /**
     * Number of magazine requests still outstanding; fetchMagazines only starts when it is 0 and
     * then sets it to 2, one per request.
     */
    AtomicInteger magazineFetchCount = new AtomicInteger();

    /**
     * Read from the singleton at construction; holds the local flip and like counters.
     */
    private SharedPreferences prefs = FlipboardManager.getInstance().getAppPreferences();

    /** State changes waiting to be uploaded to the server. */
    public UserState pendingState;

    /** Time in milliseconds when the pending state has to saved. */
    long syncNeededTime;

    /** Timer to upload pending state. */
    TimerTask syncTimer;

    /** Suppresses syncing while server state is being applied. */
    private boolean applyingServerState;

    /** Fake section for notifications. */
    Section flipboardSection;

    /** Time in milliseconds when cover stories were last refreshed. */
    long lastRefreshTime;

    /** Cached unread count. */

    public int unreadCount;

    /**
     * Set when fetchUserInfo starts a request; shouldRefreshUserInfo measures its 120-second gap
     * from it.
     */
    private long lastUserInfoTime;

    public enum MuteReason {
        FLAGGED_ITEM, DISINTEREST, OFF_TOPIC, MUTED_ITEM, UNMUTED_SOURCE
    }

    public final MessageBus<MuteReasonEvent, MuteReason> muteBus = new MessageBus<>();

    /**
     * Receives ItemHiddenEvent and SourceMutedEvent posts from hideItem, hideSourceUrl,
     * muteAuthors and muteSourceDomain.
     */
    public final MessageBus<StateEvent, StateEvent.EventType> itemEventBus = new MessageBus<>();

    /**
     * Observers registered for one sync only; setSyncStatus detaches them all once a sync ends.
     * Access is synchronized on the list itself.
     */
    private final ArrayList<Observer<UserSession, SyncStatus, Object>> syncCallbacks = new ArrayList<>();

    /**
     * Mirrors the show_status_updates preference, kept current by onSharedPreferenceChanged; when
     * false, isItemHidden hides every status item.
     */
    private boolean showStatusUpdates;

    /**
     * Starts as SYNC_SUCCEEDED when a stored state exists and SYNC_FAILED otherwise;
     * syncWithServer reads it to avoid overlapping downloads.
     */
    private SyncStatus syncStatus;

    /**
     * Loading order matters: the userstate row must exist before loadUserState reads it, and
     * accounts are loaded before sections because loadSections drops private sections whose
     * service has no account. Magazines load on the IO thread, so they may still be null when the
     * constructor returns.
     */
    public UserSession(String uid) {
        // Crashlytics gets the uid only for a real user; an empty, null or "0" uid is reported as
        // an empty string.
        if (!TextUtils.isEmpty(uid) && !uid.equals("0")) {
            FirebaseCrashlytics.getInstance().setUserId(uid);
        } else {
            FirebaseCrashlytics.getInstance().setUserId("");
        }
        this.uid = uid;
        this.app = FlipboardManager.getInstance();

        ensureUserStateRow();
        loadUserState();
        loadAccounts();
        loadMagazinesInBackground(true);
        loadSections();
        // A stored syncNeeded time above zero means a change was saved but not uploaded before the
        // last exit, so applyStateChange(null) rebuilds the pending state from the loaded sections
        // and reschedules the upload.
        if (syncNeededTime > 0) {
            applyStateChange(null);
        }

        SharedPreferences preferences = app.getAppPreferences();
        showStatusUpdates = preferences.getBoolean("show_status_updates", true);
        preferences.registerOnSharedPreferenceChangeListener(this);
        // Without a stored state the session starts as failed, so observers see that no sync has
        // succeeded yet.
        syncStatus = hasUserState() ? SyncStatus.SYNC_SUCCEEDED : SyncStatus.SYNC_FAILED;
        // The notifications section is created only for users with a flipboard account;
        // getFlipboardSection creates it later on demand.
        if (!isNotLoggedIn()) {
            createFlipboardSection();
        }

        // One-time cleanup guarded by a preference; the flag is written before the work is queued,
        // so the cleanup is not queued again on the next start even if it fails.
        if (!preferences.getBoolean("has_cleared_old_item_storage", false)) {
            preferences.edit().putBoolean("has_cleared_old_item_storage", true).apply();

            FlipboardManager.getInstance().runOnIoThread(new Runnable() {
                @Override
                public void run() {
                    clearOldItemStorage();
                }
            });
        }
    }

    /**
     * Ensure that there's a row in the database for the userstate table.
     */
    private void ensureUserStateRow() {
        // Anonymous users without a uid have no userstate row, so nothing is created for them.
        if (!hasUid()) {
            return;
        }

        app.runInTransaction("userstate", true, new TableTransaction() {
            @Override
            public void execute() {
                query("select uid from userstate where uid = ?", uid);
                // Inserts a bare row with only the uid, so the later row updates in
                // applyStateChange and saveLastRefresh have a row to hit.
                if (!cursor.moveToNext()) {
                    ContentValues row = new ContentValues();
                    row.put("uid", uid);
                    insert(row);
                    log.info("created userstate for uid=%s", uid);
                }
            }
        });
    }

    /**
     * Load the user state and last sync time from the database.
     */
    private void loadUserState() {
        // Without a uid no row exists, so userState stays null and the sync times stay 0.
        if (!hasUid()) {
            return;
        }
        app.runInTransaction("userstate", true, new TableTransaction() {
            @Override
            public void execute() {
                query("SELECT * FROM userstate where uid = ?", uid);

                if (cursor.moveToNext()) {
                    log.info("cursor count: %d", cursor.getCount());
                    byte[] bytes = getBlob("state");
                    if (bytes != null) {
                        userState = JsonHelper.fromBytes(bytes, UserState.class);
                    }
                    // Times are stored in seconds and held in milliseconds: a stored 90 becomes
                    // 90000.
                    syncNeededTime = getLong("syncNeeded") * 1000L;

                    lastRefreshTime = getLong("lastRefresh") * 1000L;
                    log.info("last refresh: %s", new Date(lastRefreshTime));
                }
            }
        });
        if (userState != null) {
            log.info("Revision %d", userState.getRevision());
            app.ensurePushSettings(this);
        } else {
            log.info("No existing user state for: %s", uid);
        }
    }

    /**
     * Search order is the notifications section, subscribed sections, cached unsubscribed
     * sections, then FavoritesManager. Matching is exact, so "auth/x" and "x" differ here;
     * findSectionByRemoteId tries both forms. A null id returns null without searching.
     */
    public Section findSection(String remoteId) {
        if (remoteId != null) {
            Section flipboardSection = getFlipboardSection();
            if (flipboardSection != null && remoteId.equals(flipboardSection.getRemoteId())) {
                return flipboardSection;
            }
            for (Section section : sections) {
                if (remoteId.equals(section.getRemoteId())) {
                    return section;
                }
            }
            for (Section section : cachedSections) {
                if (remoteId.equals(section.getRemoteId())) {
                    return section;
                }
            }
            return FavoritesManager.findSection(remoteId);
        }
        return null;
    }

    private UserService findUserService(String service) {
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            if (account != null) {
                UserService us = account.getUserService();
                if (us != null && us.getService() != null && us.getService().equalsIgnoreCase(service)) {
                    return us;
                }
            }
        }
        return null;
    }

    /**
     * Checks contributor magazines only, not the user's own ones; a null contributor list counts
     * as no match.
     */
    public boolean hasMagazineTarget(String target) {
        if (contributorMagazines != null) {
            for (Magazine m : contributorMagazines) {
                if (m.magazineTarget != null && m.magazineTarget.equals(target)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Nulls the items column in every row of the sections table, for all users since there is no
     * where clause; updating no rows is only logged.
     */
    public void clearOldItemStorage() {
        app.runInTable("sections", new TableTransaction() {
            @Override
            public void execute() {
                ContentValues cvalues = new ContentValues();
                cvalues.put("items", (byte[]) null);
                int count = db.update(table, cvalues, null, null);
                if (count < 1) {
                    FlipLog.main.warn("Unable to clear old item storage");
                }
            }
        });
    }

    /**
     * Each row builds an Account from the open cursor handle and is stored under account.getKey(),
     * so a later row with the same key replaces an earlier one. Crashlytics gets the username of a
     * flipboard account.
     */
    void loadAccounts() {
        app.runInTransaction("accounts", true, new TableTransaction() {
            @Override
            public void execute() {
                query("SELECT * FROM ACCOUNTS where uid = ?", uid);
                while (cursor.moveToNext()) {
                    Account account = new Account(UserSession.this, this);
                    accounts.put(account.getKey(), account);
                    updateCrashlyticsUser(account);
                }
            }
        });
        log.debug("Loaded %,d accounts from database", accounts.size());
    }

    /**
     * Builds both lists locally and assigns the fields only after the query, so readers never see
     * a half-filled list. Rows with a nonzero contributor column go to contributorMagazines, in
     * contributor then id order. If the table is missing, both fields become empty lists rather
     * than null, so getMagazines won't start a fetch.
     */
    void loadMagazines() {
        final List<Magazine> magazines = new ArrayList<>();
        final List<Magazine> contributorMagazines = new ArrayList<>();
        app.runInTable("magazines", new TableTransaction() {
            @Override
            public void execute() {
                if (tableExists("magazines")) {
                    query("SELECT * FROM MAGAZINES WHERE uid = ? ORDER BY contributor ASC, id ASC", uid);
                    while (cursor.moveToNext()) {
                        Magazine magazine = ConversionHelper.databaseHandlerToMagazine(this);
                        if (getLong("contributor") != 0) {
                            contributorMagazines.add(magazine);
                        } else {
                            magazines.add(magazine);
                        }
                    }
                } else {
                    log.error("Unable to load magazines because table doesn't exist");
                }
            }
        });
        this.magazines = magazines;
        this.contributorMagazines = contributorMagazines;
        log.debug("Loaded " + magazines.size() + " magazines and " + contributorMagazines.size() + " contributor magazines from database");
    }

    /**
     * Keeps the first section for each remote id and removes later ones; removing while iterating
     * is allowed because a CopyOnWriteArrayList iterator walks a snapshot. Each removal renumbers
     * positions and is not tracked as a usage event.
     */
    public void removeDuplicateSections() {
        Set<String> remoteIds = new HashSet<>();
        for (Section section : sections) {
            if (!remoteIds.add(section.getRemoteId())) {
                removeSection(section, true, false, null);
            }
        }
    }

    /**
     * With useThreadPool the load runs on the IO thread and emits UserSyncRequest afterwards;
     * otherwise it runs on the caller's thread and emits nothing.
     */
    void loadMagazinesInBackground(boolean useThreadPool) {
        if (useThreadPool) {
            FlipboardManager.getInstance().runOnIoThread(new Runnable() {
                @Override
                public void run() {
                    loadMagazines();
                    eventBus.emit(new UserSyncRequest(UserSession.this));
                }
            });
        } else {
            loadMagazines();
        }
    }

    /**
     * Drops the magazine from the own-magazines list and unsubscribes its section, found under
     * either auth/ form, with tracking on. UserSyncRequest is emitted even when no magazine
     * matched.
     */
    public void removeMagazine(String magazineTarget) {
        Magazine magazine = findMagazine(magazineTarget);
        if (magazine != null) {
            magazines.remove(magazine);
            Section section = findSectionByRemoteId(magazine.remoteid);
            if (section != null) {
                if (removeSection(section, true, true, null)) {
                    log.debug("Removed magazine from subscriptions because it was removed from 'My magazines'");
                }
            }
        }
        eventBus.emit(new UserSyncRequest(this));
    }

    /**
     * Reads the user's rows into sections, guarantees a cover stories section at index 0, deletes
     * rows of private sections whose service has no account, and ends with SectionsChanged.
     */
    void loadSections() {
        final List<Section> removed = new ArrayList<>();
        app.runInTransaction("sections", true, new TableTransaction() {
            @Override
            public void execute() {
                query("SELECT descriptor,sectionId,title,service,image,tocItem,id,pos,remoteId,private,unreadRemoteId,metaData FROM sections WHERE uid = ?", uid);
                while (cursor.moveToNext()) {
                    Section section = Section.fromDataHandle(this);
                    if (section != null) {
                        if (section.isCoverStories()) {
                            // Only the first cover stories row is kept; later ones are dropped
                            // from the list but their rows stay in the table.
                            if (coverStories == null) {
                                coverStories = section;
                            } else {
                                // already got one, skip the dupe
                                section = null;
                            }
                        } else if (section.isPrivate() && !hasAccount(section.getServiceName())) {
                            // Private sections of a service the user has no account for are
                            // collected here and deleted after the read transaction ends.
                            removed.add(section);
                            section = null;
                        }

                        if (section != null) {
                            // Every kept section except cover stories is marked as TOC-loaded.
                            if (!section.isCoverStories()) {
                                section.setTocLoaded(true);
                            }
                            sections.add(section);
                        }
                    }
                }
            }
        });
        log.debug("Loaded %d sections from database: coverStories = %s", sections.size(), coverStories);
        // Creates a default cover stories section; its insert through addSection is queued on the
        // IO thread with tracking off and sync on, so it has no row id yet when the code below
        // runs.
        if (coverStories == null) {
            coverStories = new Section("auth/flipboard/coverstories", null, null, "flipboard", "", true);
            FlipboardManager.getInstance().runOnIoThread(new Runnable() {
                @Override
                public void run() {
                    addSection(coverStories, false, true, null, null, null);
                }
            });
            coverStories.setUsingCache(true);
        }
        // Sorts by stored position first, so positions read from the database decide the order
        // before the cover stories check.
        sortSections();
        // If cover stories isn't at position 0 it is moved to the front and every section is
        // renumbered from 0: sorted [A(1), B(2), C(3)] with C as cover stories ends as C 0, A 1, B
        // 2. Removing first keeps it from appearing twice.
        if (coverStories.getPosition() != 0) {
            sections.remove(coverStories);
            sections.add(0, coverStories);
            int n = 0;
            for (Section s : sections) {
                s.setPosition(n++);
            }
        }
        // Deletes the orphaned private rows, then applyStateChange(null) snapshots the smaller
        // list as pending state so the server learns of the removal.
        if (removed.size() > 0) {
            app.runInTransaction("sections", true, new TableTransaction() {
                @Override
                public void execute() {
                    for (Section section : removed) {
                        delete("id = ?", new String[]{String.valueOf(section.getId())});
                    }
                }
            });
            applyStateChange(null);
        }
        eventBus.emit(new SectionsChanged(this));
    }

    /** Sync user state from server. */
    public void syncUserState() {
        // Same as syncWithServer without a callback.
        syncWithServer(null);
    }

    /**
     * Down sync. The callback is registered before any check, so it is told of a refusal through
     * SYNC_FAILED, or, when a sync is already running, of that sync's outcome. A pending local
     * change wins: no download starts while pendingState is set.
     */
    public void syncWithServer(Observer<UserSession, SyncStatus, Object> callback) {
        if (callback != null) {
            addSyncCallback(callback);
        }
        if (pendingState != null) {
            setSyncStatus(SyncStatus.SYNC_FAILED);
            return;
        }
        if (!hasUid()) {
            setSyncStatus(SyncStatus.SYNC_FAILED);
            return;
        }
        if (syncStatus == SyncStatus.SYNC_STARTED) {
            FlipLog.main.debug("Not doing a down sync: one is already running");
            return;
        }
        setSyncStatus(SyncStatus.SYNC_STARTED);
        FlapNetwork flap = FlipboardManager.getInstance().getFlapClient().getNetwork();
        // Asks for state newer than the local revision, or -1 when there is none; the callbacks
        // run on the RxJava IO thread.
        flap.getUserState(userState == null ? -1 : userState.getRevision()).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).doOnNext(new io.reactivex.rxjava3.functions.Consumer<UserState>() {
            @Override
            public void accept(UserState newState) {
                // An unsuccessful response becomes an error, so doOnError marks the sync failed.
                if (!newState.success) {
                    throw new RuntimeException(newState.errormessage);
                }
                // An empty server state re-pushes the local copy through applyStateChange(null)
                // when one exists; with no local state either, nothing changes.
                if (newState.empty()) {
                    if (userState != null) {
                        applyStateChange(null);
                    }
                } else if (newState.getRevision() < getRevision()) {
                    applyStateChange(null);
                } else {
                    applyServerState(newState);
                }
                // Success is reported even when applyServerState or the re-push declined to change
                // anything.
                setSyncStatus(SyncStatus.SYNC_SUCCEEDED);
            }
        }).doOnError(new io.reactivex.rxjava3.functions.Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                log.info("GetState failure: %s", throwable);
                setSyncStatus(SyncStatus.SYNC_FAILED);
            }
        }).subscribe(new AdSubscriber<>());
    }

    /**
     * With saveForUndo the indices count from the first non-cover section, so both shift by one; a
     * resolved index of 0 is refused because cover stories owns it. E.g. (0, 2, true) moves index
     * 1 to 3, while (0, 2, false) returns false. The move runs later on the IO thread, so true
     * only means it was queued.
     */
    public boolean moveSection(int fromIndex, int toIndex, boolean saveForUndo) {
        if (saveForUndo) {
            // skip past cover stories at index 0
            if (fromIndex >= 0) {
                fromIndex++;
            }
            if (toIndex >= 0) {
                toIndex++;
            }
        }
        if (fromIndex != 0 && toIndex != 0) {
            FlipboardManager.getInstance().runOnIoThread(new SectionMover(this, fromIndex, toIndex));
            return true;
        }
        return false;
    }

    /** Update changes to a magazine and push the update to the server. */
    public void updateMagazine(Magazine magazine, AccountStore.DataCallback<Map<String, Object>> dataCallback) {
        // replaceMagazine also emits UserSyncRequest before the update goes out; dataCallback
        // hears the account store's result.
        replaceMagazine(magazine);
        app.getAccountStore().sendMagazineUpdate(this, magazine, dataCallback);
    }

    /**
     * Logs a usage event, then maps the link's user id, username, title and service onto a
     * MutedAuthor and mutes it through muteAuthors.
     */
    public void muteAuthor(FeedSectionLink fsl) {
        UsageEvent.create(UsageEvent.EventAction.mute, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.section_id, fsl.remoteid)
                .set(UsageEvent.CommonEventData.type, fsl.feedType)
                .submit();
        UserState.MutedAuthor author = new UserState.MutedAuthor();
        author.authorID = fsl.userID;
        author.authorUsername = fsl.username;
        author.authorDisplayName = fsl.title;
        author.serviceName = fsl.service;
        muteAuthors(Collections.singletonList(author));
    }

    public boolean hasUserState() {
        return userState != null;
    }

    /**
     * Mutes through applyStateChange, then has each section ensure its top item and posts a
     * SourceMutedEvent on the main thread. These follow-up steps run even when the mute failed or
     * changed nothing.
     */
    public void muteAuthors(final List<UserState.MutedAuthor> authors) {
        applyStateChange(new UserStateChange() {
            @Override
            public boolean run() {
                // Read once into a local, so the null check and the call see the same object.
                UserState currentState = userState;
                if (currentState != null) {
                    return currentState.muteAuthors(authors);
                }
                FlipLog.main.warn("Can't mute user, currentState is null");
                return false;
            }
        });
        notifySectionsChanged();

        FlipboardManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                itemEventBus.post(new SourceMutedEvent(StringRes.contentHidden));
            }
        });
    }

    /**
     * Compares the magazineTarget of each own magazine; returns null while magazines isn't loaded,
     * without starting a fetch, unlike findMagazineByTarget.
     */
    public Magazine findMagazine(String magazineTarget) {
        if (magazines == null) {
            return null;
        }
        for (Magazine magazine : magazines) {
            if (magazine.magazineTarget.equals(magazineTarget)) {
                return magazine;
            }
        }
        return null;
    }

    /**
     * Adds the domain to mutedSourceDomains once; a domain already listed still counts as success,
     * so a pending state is built anyway. The events go out on the main thread whatever the
     * outcome.
     */
    public void muteSourceDomain(final String domain) {
        applyStateChange(new UserStateChange() {
            @Override
            public boolean run() {
                UserState currentState = userState;
                boolean success = currentState != null && currentState.state != null && currentState.state.data != null;
                if (success) {
                    if (!currentState.state.data.mutedSourceDomains.contains(domain)) {
                        userState.state.data.mutedSourceDomains.add(domain);
                    }
                }
                return success;
            }
        });
        FlipboardManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                itemEventBus.post(new SourceMutedEvent(StringRes.contentHidden));
                eventBus.emit(new SourceDomainMuted(UserSession.this));
            }
        });
    }

    /**
     * Tries the id as given, then with the auth/ prefix toggled: "auth/x" retries as "x", and "x"
     * retries as "auth/x".
     */
    public Section findSectionByRemoteId(String remoteId) {
        if (remoteId != null) {
            Section section = findSection(remoteId);
            if (section == null) {
                remoteId = remoteId.startsWith("auth/") ? remoteId.substring(5) : "auth/" + remoteId;
                section = findSection(remoteId);
            }
            return section;
        }
        return null;
    }

    /**
     * Every status change reaches all observers first; on either end state the one-shot sync
     * callbacks are then detached and forgotten, so each hears at most one finished sync.
     */
    void setSyncStatus(SyncStatus status) {
        syncStatus = status;
        notifyObservers(status, null);
        if (status == SyncStatus.SYNC_FAILED || status == SyncStatus.SYNC_SUCCEEDED) {
            synchronized (syncCallbacks) {
                for (Observer<UserSession, SyncStatus, Object> callback : syncCallbacks) {
                    removeObserver(callback);
                }
                syncCallbacks.clear();
            }
        }
    }

    /**
     * On the IO thread, uploads any pending state at once without waiting for the timer; with
     * nothing pending and this session no longer the app's current user, its database rows are
     * deleted.
     */
    public void ensureSynced() {
        app.runOnIoThread(new Runnable() {
            @Override
            public void run() {
                UserState saved = pendingState;
                if (saved != null) {
                    uploadUserState(saved);
                } else {
                    if (!uid.equals(app.getUser().uid)) {
                        app.deleteUserRows(UserSession.this);
                    }
                }
            }
        });
    }

    /**
     * Central path for local state edits; a null change just re-snapshots the current sections.
     * The change runs under stateLock, and its result is returned without building pending state
     * when sync is deferred, there is no uid (unless localOnly), server state is being applied, or
     * the change failed. Otherwise pendingState becomes a copy of userState plus each non-cover
     * section's TocSection, and an upload is scheduled 5 seconds out when online.
     */
    public boolean applyStateChange(UserStateChange change) {
        synchronized (stateLock) {
            boolean success = change == null || change.run();
            boolean deferSync = (!localOnly && (shouldDeferSync() || !hasUid())) || applyingServerState;
            if (deferSync || !success) {
                return success;
            }
            // A list of one or zero sections is never snapshotted, so a local list holding only
            // cover stories can't be pushed over the server's; false is returned even though the
            // change already ran.
            if (sections.size() <= 1) {
                log.warn("not sync'ng after state change: there's only %d sections on client!", sections.size());
                return false;
            }
            pendingState = createUserState();
            // Stamped now and written in seconds at the end: 1234567 ms is stored as 1234.
            syncNeededTime = System.currentTimeMillis();
            for (Section s : sections) {
                if (s == coverStories) {
                    continue;
                }
                pendingState.addSection(s.getTocSection());
            }
            // Offline, the pending state stays in memory only: syncNeeded isn't written and no
            // timer is set, so the upload waits for a later change or scheduleSyncIfPending.
            if (!FlipboardManager.getInstance().getIoClient().hasConnection()) {
                return true;
            }
            scheduleSync(5000);
        }

        // Runs outside stateLock; persisting syncNeeded lets the constructor's syncNeededTime
        // check resume the upload after a restart.
        app.runInTransaction("userstate", true, new TableTransaction() {
            @Override
            public void execute() {
                ContentValues row = new ContentValues();
                row.put("syncNeeded", syncNeededTime / 1000L);
                update(row, "uid = ?", new String[]{uid});
            }
        });
        return true;
    }

    /**
     * Called after mute changes so each subscribed section re-checks its top item.
     */
    void notifySectionsChanged() {
        for (Section section : sections) {
            section.ensureTopItem();
        }
    }

    /**
     * Returns null for services that aren't server-configured subscription services, and for
     * accounts that are both subscribed and entitled. canSubscribe is false off standard devices
     * or when the account's UserService disallows subscribing. Without an account the phone or
     * tablet HTML is used, falling back to the dynamic string for stateNonAuthenticatedHTML.
     */
    public String getSubscriptionHtml(String remoteId) {
        ConfigService service = FlipboardManager.getInstance().getConfigService(remoteId);
        if (!service.fromServer || !service.isSubscriptionService) {
            return null;
        }

        boolean isPhone = FlipboardManager.getInstance().isPhone();
        final Account account = findAccount(service.id);
        final boolean canSubscribe = FlipboardManager.isStandardDevice && (account == null || account.getUserService().getAllowedToSubscribe());
        if (account == null) {
            // not logged in
            String html = isPhone ? service.stateNonAuthenticatedSmartphoneHTML(canSubscribe) : service.stateNonAuthenticatedTabletHTML(canSubscribe);
            if (html == null) {
                html = FlipboardManager.getInstance().getDynamicString(service.stateNonAuthenticatedHTML);
            }
            return html;
        } else {
            if (!account.isSubscribed()) {
                // logged in, account not subscribed
                return isPhone ? service.stateAuthenticatedNonSubscriberSmartphoneHTML(canSubscribe) :
                        service.stateAuthenticatedNonSubscriberTabletHTML(canSubscribe);
            } else if (!account.isEntitled()) {
                // logged in, account does not have access
                return isPhone ? service.stateAuthenticatedNonEntitledSmartphoneHTML(canSubscribe) :
                        service.stateAuthenticatedNonEntitledTabletHTML(canSubscribe);
            }
        }
        return null;
    }

    /**
     * Inside one transaction, deletes each account's row by id, drops it from the map, clears the
     * Crashlytics username for a flipboard account, and emits UserOnlyState once per removed
     * account.
     */
    public void removeAccounts(final List<Account> accountList) {
        app.runInTransaction("accounts", true, new TableTransaction() {
            @Override
            public void execute() {
                String[] index = new String[1];
                for (Account account : accountList) {
                    index[0] = String.valueOf(account.getId());
                    log.info("removing account: %s", account);
                    delete("id = ?", index);
                    accounts.remove(account.getKey());
                    clearCrashlyticsUser(account);
                    eventBus.emit(new UserOnlyState(UserSession.this));
                }
            }
        });
    }

    /**
     * Returns one of these values:
     * <ul>
     * <li>subscribed
     * <li>needsSubscription
     * <li>needsUpgrade
     * </ul>
     */
    public String getSubscriptionStatus(String remoteId) {
        // A subscribed account reports "subscribed" only when also entitled, else "needsUpgrade";
        // no account or an unsubscribed one gives "needsSubscription". Other services give null.
        ConfigService service = FlipboardManager.getInstance().getConfigService(remoteId);
        if (service.fromServer && service.isSubscriptionService) {
            Account account = findAccount(service.id);
            if (account != null && account.isSubscribed()) {
                return (account.isEntitled()) ? "subscribed" : "needsUpgrade";
            } else {
                return "needsSubscription";
            }
        }
        return null;
    }

    /**
     * Only the flipboard account's username is reported; other services leave the key alone.
     */
    private void updateCrashlyticsUser(Account account) {
        if ("flipboard".equals(account.getService())) {
            FirebaseCrashlytics.getInstance().setCustomKey("username", account.getUsername());
        }
    }

    private void clearCrashlyticsUser(Account account) {
        if ("flipboard".equals(account.getService())) {
            FirebaseCrashlytics.getInstance().setCustomKey("username", "");
        }
    }

    /**
     * Clears the section cache, then removes sections from last to first inside one state change,
     * so indices not yet visited stay valid. Cover stories is refused by removeSection and stays.
     * The nested applyStateChange calls take stateLock again, which Java's reentrant monitors
     * allow.
     */
    public void clearSections() {
        SectionCache.clearAll();
        applyStateChange(new UserStateChange() {
            @Override
            public boolean run() {
                int index = sections.size();
                while (--index >= 0) {
                    removeSection(sections.get(index), true, false, null);
                }
                return true;
            }
        });
    }

    /**
     * Optimistic follow: for a flipboard-service section the following flag is set and the section
     * added before the server answers; a refusal or error restores the flag and removes the
     * section again if it wasn't followed before. sendToServer becomes addSection's toast
     * argument, which turns into tracking, and resort becomes its sendToServer argument, which
     * turns into sync.
     */
    public Section followAuthor(final Section section, boolean sendToServer, boolean resort, String fromSectionIdentifier, String metricTypePrefix, Ad ad, String authorSectionType) {
        final boolean followsAuthor = section != null && section.isFlipboardService();
        // The flag before this call, used to roll back; false for sections that aren't
        // flipboard-service sections.
        final boolean originalState = followsAuthor && section.getTocSection().isFollowingAuthor();
        if (followsAuthor) {
            section.getTocSection().setFollowingAuthor(true);
            eventBus.emit(new SectionUpdateTask(this, section));
        }

        // When a section with the same remote id is already subscribed, that one is returned and
        // the passed section isn't added.
        Section result = addSection(section, sendToServer, resort, fromSectionIdentifier, metricTypePrefix, authorSectionType);

        // send follow up to server, once the section is added, so that a refusal takes it out again
        if (followsAuthor && section.getTocSection().getUserid() != null) {
            // Without a user id no follow request is sent, and the locally set flag stays.
            List<String> userIds = Collections.singletonList(section.getTocSection().getUserid());
            FlipboardManager.getInstance().getFlapClient().getNetwork().follow(userIds, section.getServiceOrDefault(), null)
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .doOnNext(new io.reactivex.rxjava3.functions.Consumer<FlapObjectResult>() {
                        @Override
                        public void accept(FlapObjectResult result) {
                            // A response that isn't successful becomes an error, so onError undoes
                            // the follow.
                            if (!result.success) {
                                throw new RuntimeException("Server says unsuccessful");
                            }
                        }
                    }).subscribe(new AdSubscriber<FlapObjectResult>() {
                @Override
                public void onError(Throwable throwable) {
                    // The section object given to the call is the one rolled back, even if
                    // addSection returned another one.
                    section.getTocSection().setFollowingAuthor(originalState);
                    // The section was added with the follow; a refused follow takes it out again.
                    if (!originalState) {
                        removeSection(section, true, false, null);
                    }
                    // Announces the rolled-back state of the section.
                    eventBus.emit(new SectionUpdateTask(UserSession.this, section));
                }

                @Override
                public void onComplete() {
                    // Usage and ad metrics are sent only after the server accepts the follow.
                    UsageEvent.create(UsageEvent.EventAction.follow, UsageEvent.EventCategory.social)
                            .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
                            .set(UsageEvent.CommonEventData.partner_id, section.getPartnerId())
                            .set(UsageEvent.CommonEventData.type, section.getFeedType())
                            .set(UsageEvent.CommonEventData.nav_from, fromSectionIdentifier)
                            .submit();
                    FLAdManager.sendMetricBasic(metricTypePrefix, ad, true, false);
                }
            });
        }

        return result;
    }

    /**
     * Remove all sections with the specified remote identifier.
     *
     * @param remoteId remote identifier of section
     */
    public void removeSectionsByRemoteId(String remoteId) {
        // Matches come from forEachSectionByRemoteId, which compares the argument with the service
        // name of private sections. Cached matches leave the cache directly, subscribed ones go
        // through removeSection; collecting first keeps the lists from changing during the walk.
        final List<Section> otherMatches = new ArrayList<>();
        final List<Section> cachedMatches = new ArrayList<>();

        forEachSectionByRemoteId(remoteId, new ActivityConsumer<Section>() {
            @Override
            public void accept(Section match) {
                if (cachedSections.contains(match)) {
                    cachedMatches.add(match);
                } else {
                    otherMatches.add(match);
                }
            }
        });
        for (Section section : cachedMatches) {
            cachedSections.remove(section);
        }
        for (Section section : otherMatches) {
            removeSection(section, true, false, null);
        }
    }

    /**
     * Runs followAuthor on an RxJava IO thread; the section it returns isn't passed back to the
     * caller.
     */
    public void followSectionAsync(Section section, boolean sendToServer, boolean resort, String fromSectionIdentifier, String metricTypePrefix, Ad ad, String authorSectionType) {
        io.reactivex.rxjava3.core.Observable.just(section)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .doOnNext(new io.reactivex.rxjava3.functions.Consumer<Section>() {
                    @Override
                    public void accept(Section section) {
                        followAuthor(section, sendToServer, resort, fromSectionIdentifier, metricTypePrefix, ad, authorSectionType);
                    }
                }).subscribe();
    }

    /**
     * Remove a section from the user's list of sections. Syncs this action to
     * their account.
     *
     * @param sendToServer whether to submit an unsubscribe usage event
     */
    public boolean unsubscribeSection(final Section section, boolean sendToServer, String fromSectionIdentifier, String metricTypePrefix, Ad ad) {
        // Removes the section locally first; for flipboard-service sections an unfollow is sent,
        // the flag is cleared at once and restored if the server refuses. The ad metric is sent
        // only when the local removal succeeded.
        boolean success = removeSection(section, true, sendToServer, fromSectionIdentifier);

        // send unfollow to server
        if (section.isFlipboardService()) {
            // remember the original state of the following flag for restoring
            // on a server error
            final boolean originalState = section.isFollowing();
            List<String> userIds = Collections.singletonList(section.getTocSection().getUserid());
            // The unfollow is sent whether or not the local removal succeeded.
            FlipboardManager.getInstance().getFlapClient().getNetwork().unfollow(userIds, "flipboard", null)
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .doOnNext(new io.reactivex.rxjava3.functions.Consumer<FlapObjectResult>() {
                        @Override
                        public void accept(FlapObjectResult result) {
                            if (!result.success) {
                                throw new RuntimeException("Server says unsuccessful");
                            }
                        }
                    }).subscribe(new AdSubscriber<FlapObjectResult>() {
                @Override
                public void onError(Throwable throwable) {
                    section.getTocSection().setFollowingAuthor(originalState);
                    eventBus.emit(new SectionUpdateTask(UserSession.this, section));
                }
            });
            // refresh the UI by sending a new SectionUpdateTask
            section.getTocSection().setFollowingAuthor(false);
            eventBus.emit(new SectionUpdateTask(this, section));
        }
        if (success) {
            FLAdManager.sendMetricBasic(metricTypePrefix, ad, true, false);
        }
        return success;
    }

    /**
     * Cover stories can't be removed. The list removal runs inside applyStateChange; only when
     * that returns true is the row deleted by id, the section cleared from SectionCache, positions
     * renumbered (reorder) or SectionsChanged emitted, and the id reset to 0.
     */
    private boolean removeSection(final Section section, boolean reorder, final boolean track, final String trackFromSectionIdentifier) {
        if (section == coverStories) {
            return false;
        }
        boolean success = applyStateChange(new UserStateChange() {
            @Override
            public boolean run() {
                // Removal is by identity of the found index, so a different object with the same
                // remote id isn't removed.
                int index = sections.indexOf(section);
                if (index < 0) {
                    log.error("failed to find section for deleting: %s", section.getRemoteId());
                    return false;
                }
                sections.remove(index);
                section.setTocLoaded(false);
                log.debug("removed section: %s", section);

                if (track) {
                    UsageEvent eventUnsubscribe = UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.section);
                    eventUnsubscribe.set(UsageEvent.CommonEventData.section_id, section.getRemoteId());
                    eventUnsubscribe.set(UsageEvent.CommonEventData.partner_id, section.getPartnerId());
                    eventUnsubscribe.set(UsageEvent.CommonEventData.nav_from, trackFromSectionIdentifier);
                    eventUnsubscribe.set(UsageEvent.CommonEventData.type, section.getFeedType());
                    // The unread count and page token travel in the event's ad_id and ad_type
                    // fields.
                    if (section.getUnreadCount() > 0) {
                        eventUnsubscribe.set(UsageEvent.CommonEventData.ad_id, section.getUnreadCount());
                    }
                    eventUnsubscribe.set(UsageEvent.CommonEventData.ad_type, section.getPageToken());
                    eventUnsubscribe.set(UsageEvent.CommonEventData.referring_section_id, section.getCacheKey());
                    eventUnsubscribe.submit();
                }
                return true;
            }
        });
        if (success) {
            app.runInTransaction("sections", true, new TableTransaction() {
                @Override
                public void execute() {
                    delete("id = ?", new String[]{String.valueOf(section.getId())});
                }
            });
            SectionCache.clearSection(section);
            if (reorder) {
                reorderSections(sections, true);
            } else {
                eventBus.emit(new SectionsChanged(this));
            }
            section.setId(0);
            eventBus.emit(new SectionUpdateTask(this, section));
        }
        return success;
    }

    /**
     * Compares the argument with getServiceName() of private sections only; subscribed sections
     * are visited before cached ones.
     */
    private void forEachSectionByRemoteId(String remoteId, ActivityConsumer<Section> action) {
        for (Section section : sections) {
            if (section.isPrivate() && remoteId.equals(section.getServiceName())) {
                action.accept(section);
            }
        }
        for (Section section : cachedSections) {
            if (section.isPrivate() && remoteId.equals(section.getServiceName())) {
                action.accept(section);
            }
        }
    }

    /**
     * Puts the magazine first in the own-magazines list and emits a MagazineRequest for it; does
     * nothing while the list isn't loaded.
     */
    public void addMagazine(Magazine magazine) {
        if (magazines != null) {
            magazines.add(0, magazine);
            eventBus.emit(new MagazineRequest(this, magazine.remoteid));
        }
    }

    /**
     * Create a client-local section.
     */
    private void createFlipboardSection() {
        // Replaces any existing notifications section with a new non-private flipboard section; it
        // isn't added to the subscribed list and is found only through findSection.
        flipboardSection = new Section(Section.NOTIFICATIONS_REMOTE_ID, null, null, "flipboard", null, false);
        flipboardSection.noOp(true);
    }

    /** Asynchronously upload the user's state to the server. */
    private void uploadUserState(UserState toUpload) {
        // The outcome is handled by putUserState's own doOnNext and doOnError steps; the
        // subscriber only starts the request.
        putUserState(toUpload).subscribe(new AdSubscriber<>());
    }

    /**
     * With null, every section of a non-flipboard service the user has an account for switches to
     * the cache; with an account, only its private sections of the same service do.
     */
    void updateSectionsForAccount(Account account) {
        for (Section section : sections) {
            if (account == null) {
                if (!("flipboard".equals(section.getServiceName())) && hasAccount(section.getServiceName())) {
                    section.setUsingCache(true);
                }
            } else if (section.isPrivate()) {
                if (section.getServiceName().equals(account.getService())) {
                    section.setUsingCache(true);
                }
            }
        }
    }

    /**
     * Determine if this user contributes to the magazine belonging to the
     * section.
     */
    public boolean isMagazineSubscribed(final Section section) {
        // Normalises the section id to the auth/ form before comparing, e.g. "x" is compared as
        // "auth/x"; ids already starting with "auth/" stay as they are.
        if (contributorMagazines != null) {
            String remoteId = section.getRemoteId();
            remoteId = remoteId.startsWith("auth/") ? remoteId : "auth/" + remoteId;
            for (Magazine magazine : contributorMagazines) {
                if (magazine.remoteid.equals(remoteId)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Precondition: userState isn't null, which isItemHidden checks. A hidden source URL mutes the
     * item on its own; the author and domain checks run only when resolveSource is true. The
     * scratch author is taken from authorPool, or created when the pool gives none, and handed
     * back after the check.
     */
    private boolean isItemMuted(FeedItem item, boolean resolveSource) {
        String sourceURL = item.getSourceURL();
        if (sourceURL != null && userState.isHiddenURL(item.getSourceURL())) {
            return true;
        }
        if (resolveSource) {
            UserState.MutedAuthor testAuthor = authorPool.obtain(UserState.MutedAuthor.class, UserState.MutedAuthor.class);
            if (testAuthor == null) {
                testAuthor = new UserState.MutedAuthor();
            }
            testAuthor.authorID = item.getUserid();
            testAuthor.authorUsername = item.getAuthorUsername();
            testAuthor.authorDisplayName = item.getAuthorDisplayName();
            testAuthor.serviceName = item.getService();
            boolean isAuthorMuted = userState.isAuthorMuted(testAuthor);
            // A muted source domain hides the item too, but only when the author check found no
            // mute and the state has a data block.
            if (!isAuthorMuted && item.getSourceDomain() != null && userState.state != null && userState.state.data != null) {
                isAuthorMuted = userState.state.data.mutedSourceDomains.contains(item.getSourceDomain());
            }
            authorPool.add(UserState.MutedAuthor.class, testAuthor);
            return isAuthorMuted;
        }
        return false;
    }

    /**
     * Checked in order: status items while status updates are off, then mutes on the item, its
     * primary item or its original, then the item it refers to. Without user state only the status
     * and group rules apply. A group is hidden only when every child is hidden: [hidden, visible]
     * gives false.
     */
    public boolean isItemHidden(FeedItem item, boolean resolveSourceURL) {
        if (!showStatusUpdates && item.isStatus()) {
            return true;
        }
        if (userState != null) {
            if (isItemMuted(item, resolveSourceURL)) {
                return true;
            }
            // Compared by identity, so the primary or original item is checked only when it is a
            // different object.
            if (item.getPrimaryItem() != item && isItemMuted(item.getPrimaryItem(), resolveSourceURL)) {
                return true;
            } else if (item.findOriginal() != item && isItemMuted(item.findOriginal(), resolveSourceURL)) {
                return true;
            } else if (item.getRefersTo() != null) {
                // When the item refers to another, that item's full result is returned and the
                // group check below is skipped.
                FeedItem referredItem = item.getRefersTo();
                return isItemHidden(referredItem, resolveSourceURL);
            }
        }
        List<FeedItem> items = item.getItems();
        // An empty group list returns true, since no child is visible.
        if (item.isGroup() && items != null) {
            for (FeedItem groupItem : items) {
                if (!isItemHidden(groupItem, resolveSourceURL)) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Always ready; the session loads its data in the constructor, apart from magazines.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Save the section's descriptor and position, clearing the legacy columns.
     *
     * @param section section to persist
     */
    public void saveSection(final Section section) {
        final long startTime = System.currentTimeMillis();
        SectionCache.saveMeta(section);
        app.runInTable("sections", new TableTransaction() {
            @Override
            public void execute() {
                ContentValues row = new ContentValues();
                row.put("descriptor", JsonHelper.toBytes(section.getTocSection()));
                row.put("pos", section.getPosition());

                section.getMeta().setModified(false);

                row.put("items", (byte[]) null);
                row.put("sectionId", (byte[]) null);
                row.put("title", (byte[]) null);
                row.put("service", (byte[]) null);
                row.put("image", (byte[]) null);
                row.put("remoteId", (byte[]) null);
                row.put("unreadRemoteId", (byte[]) null);
                row.put("private", (byte[]) null);
                row.put("unreadRemoteId", (byte[]) null);
                row.put("tocItem", (byte[]) null);
                row.put("metaData", (byte[]) null);
                if (update(row, "id = ?", new String[]{String.valueOf(section.getId())})) {
                    log.info("Saved section %s, %s items: %,d ms", section.getDisplayTitle(), section.getItems().size(), System.currentTimeMillis() - startTime);
                }
            }
        });
    }

    /**
     * Linear scan of accounts by exact, case-sensitive service name; the first hit in map
     * iteration order wins.
     */
    public Account findAccount(String service) {
        for (Account account : accounts.values()) {
            String serviceName = account.getService();
            if (serviceName != null && serviceName.equals(service)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Inserts or updates the row for incoming.getKey(). An existing account hands its id and
     * metadata to the incoming one, and the write is skipped when that metadata isn't modified and
     * the accounts are equal. A new account is announced with UserWithAccount and its private
     * sections switch to the cache. Saving the flipboard account registers the active user with
     * FCM.
     */
    public void saveAccount(final Account incoming) {
        app.runInTransaction("accounts", true, new TableTransaction() {
            @Override
            public void execute() {
                ContentValues allValues = new ContentValues();
                Account existing = accounts.get(incoming.getKey());
                allValues.put("uid", uid);
                allValues.put("descriptor", JsonHelper.toBytes(incoming.getUserService()));
                allValues.put("service", (byte[]) null);
                allValues.put("serviceId", (byte[]) null);
                allValues.put("name", (byte[]) null);
                allValues.put("screenName", (byte[]) null);
                allValues.put("email", (byte[]) null);
                allValues.put("image", (byte[]) null);
                allValues.put("profile", (byte[]) null);
                allValues.put("metaData", JsonHelper.toBytes(incoming.getMetadata()));
                if (existing != null) {
                    incoming.setId(existing.getId());
                    incoming.setMetadata(existing.getMetadata());
                    // Returning here also skips the Crashlytics and FCM steps below.
                    if (!incoming.getMetadata().modified && existing.equals(incoming)) {
                        return;
                    }
                    update(allValues, "id = ?", new String[]{String.valueOf(existing.getId())});
                    log.info("Updated account: %s:%s", incoming.getService(), existing.getId());
                    accounts.put(incoming.getKey(), incoming);
                } else {
                    incoming.setId(insert(allValues));
                    if (incoming.getId() >= 0) {
                        log.debug("added account: %s", incoming);
                    }
                    accounts.put(incoming.getKey(), incoming);
                    eventBus.emit(new UserWithAccount(UserSession.this, incoming));

                    updateSectionsForAccount(incoming);
                }
                incoming.getMetadata().modified = false;
                updateCrashlyticsUser(incoming);

                if ("flipboard".equals(incoming.getService())) {
                    FcmManager.registerActiveUser();
                }
            }
        });
    }

    /**
     * Schedules an upload of pending state changes.
     *
     * @param delayTime time to delay
     */
    private void scheduleSync(long delayTime) {
        // Cancels any earlier timer first, so repeated changes push the upload back: three changes
        // 2 s apart with the 5000 ms delay upload once, 5 s after the last. With no pending state
        // nothing new is scheduled.
        synchronized (stateLock) {
            if (syncTimer != null) {
                syncTimer.cancel();
            }
            if (pendingState == null) {
                return;
            }
            syncTimer = new TimerTask() {
                @Override
                public void run() {
                    // Offline, the task gives up without rescheduling; pendingState stays set for
                    // a later scheduleSync.
                    if (!FlipboardManager.getInstance().getIoClient().hasConnection()) {
                        return;
                    }
                    synchronized (stateLock) {
                        // A task that was replaced after it began running stops here, so only the
                        // latest timer uploads.
                        if (this != syncTimer) {
                            return;
                        }
                        // The pending state is taken and cleared under the lock, so a change made
                        // during the upload builds a new pending state instead of being lost.
                        syncTimer = null;
                        UserState saved = pendingState;
                        pendingState = null;
                        syncNeededTime = 0;
                        uploadUserState(saved);
                    }
                }
            };
            app.getSharedTimer().schedule(syncTimer, delayTime);
        }
    }

    /** Saves the current user state to the database. */
    void saveUserState() {
        if (!hasUid()) {
            return;
        }
        app.runInTransaction("userstate", true, new TableTransaction() {
            @Override
            public void execute() {
                ContentValues row = new ContentValues();
                row.put("state", JsonHelper.toBytes(userState));
                row.put("syncNeeded", syncNeededTime / 1000L);
                if (update(row, "uid = ?", new String[]{uid})) {
                    log.debug("updated user state in db");
                } else {
                    row.put("uid", uid);
                    insert(row);
                    log.debug("inserted user state in db");
                }
            }
        });
    }

    /**
     * Comma-separated service names in map iteration order, e.g. "a, b"; an empty string when
     * there are no accounts.
     */
    public String getServiceNames() {
        if (accounts == null || accounts.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Iterator<Account> it = accounts.values().iterator();
        while (it.hasNext()) {
            Account account = it.next();
            sb.append(account.getService());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * A null list is ignored.
     */
    public void setMagazines(List<Magazine> magazines) {
        updateMagazines(magazines, false);
    }

    /** Returns all of the user's magazines, including ones they created and contribute to. */
    public List<Magazine> getAllMagazines() {
        List<Magazine> allMagazines = new ArrayList<>();
        if (magazines != null) {
            allMagazines.addAll(magazines);
        }
        if (contributorMagazines != null) {
            allMagazines.addAll(contributorMagazines);
        }
        return allMagazines;
    }

    /**
     * Only force lets null replace the current list; the list is stored as given, not copied.
     */
    public void updateMagazines(List<Magazine> magazines, boolean force) {
        if (!force) {
            if (magazines == null) {
                return;
            }
        }
        this.magazines = magazines;
    }

    public List<Magazine> getContributorMagazines() {
        return contributorMagazines;
    }

    /**
     * Builds "service:userid" keys from the server list and removes every stored account whose map
     * key isn't among them, which is all of them when the list is null. Then saveAccount runs for
     * each service where findUserService returns null or an equal UserService.
     */
    public void updateAccounts(List<UserService> userServices) {
        Set<String> accountKeys = new HashSet<>(30);
        if (userServices != null) {
            for (UserService userService : userServices) {
                accountKeys.add(userService.getService() + ":" + userService.getUserid());
            }
        }
        List<Account> accountsToRemove = new ArrayList<>(accounts.size());
        for (Map.Entry<String, Account> entry : accounts.entrySet()) {
            if (!accountKeys.contains(entry.getKey())) {
                accountsToRemove.add(entry.getValue());
            }
        }
        removeAccounts(accountsToRemove);

        if (userServices != null) {
            for (UserService userService : userServices) {
                UserService existing = findUserService(userService.getService());
                if (existing == null || existing.equals(userService)) {
                    saveAccount(new Account(userService, new Account.Meta()));
                }
            }
        }
    }

    public Section getCoverStories() {
        return coverStories;
    }

    /**
     * Fails without building a pending state when there is no user state or no data block.
     */
    public void setProminenceOverride(final String override) {
        applyStateChange(new UserStateChange() {
            @Override
            public boolean run() {
                UserState currentState = userState;
                if (currentState == null || currentState.state == null || currentState.state.data == null) {
                    return false;
                }
                currentState.state.data.prominenceOverrideType = override;
                return true;
            }
        });
    }

    /**
     * -1 stands for no local state, so any server revision compares as newer in syncWithServer.
     */
    public int getRevision() {
        if (userState != null) {
            return userState.getRevision();
        } else {
            return -1;
        }
    }

    /**
     * Fails without building a pending state when there is no user state.
     */
    public void setPushNotificationSettings(final Map<String, Boolean> settings) {
        applyStateChange(new UserStateChange() {
            @Override
            public boolean run() {
                UserState currentState = userState;
                if (currentState == null) {
                    return false;
                }
                currentState.setPushNotificationSettings(settings);
                return true;
            }
        });
    }

    /**
     * Searches own magazines, then contributor ones, by exact remote id; unlike
     * findMagazineByTarget it doesn't start a fetch.
     */
    public Magazine findMagazineByRemoteId(String remoteId) {
        List<Magazine> allMagazines = getAllMagazines();
        for (Magazine magazine : allMagazines) {
            if (magazine.remoteid.equals(remoteId)) {
                return magazine;
            }
        }
        return null;
    }

    /**
     * The reply is stored in the state's data block and uploaded with the next pending state;
     * without a data block nothing changes.
     */
    public void setRateMeReply(final String reply) {
        applyStateChange(new UserStateChange() {
            @Override
            public boolean run() {
                UserState currentState = userState;
                boolean success = currentState != null && currentState.state != null && currentState.state.data != null;
                if (success) {
                    currentState.state.data.rateMeReply = reply;
                }
                return success;
            }
        });
    }

    /**
     * Returns null while magazines is unloaded, but starts fetchMagazines, so a later call can
     * find the magazine.
     */
    public Magazine findMagazineByTarget(String target) {
        if (target == null) {
            return null;
        }
        if (magazines != null) {
            for (Magazine magazine : magazines) {
                if (magazine.magazineTarget.equals(target)) {
                    return magazine;
                }
            }
        } else {
            fetchMagazines();
        }
        return null;
    }

    /** Renumber the positions of a list of sections. */
    public void reorderSections(final List<Section> sections, boolean sync) {
        if (sections.size() == 0) {
            return;
        }
        // Filled inside the state change and reused afterwards for the event, the log and the
        // delayed database writes.
        final List<Section> movedSections = new ArrayList<>();
        applyStateChange(new UserStateChange() {
            @Override
            public boolean run() {
                int position = sections.get(0).isCoverStories() ? 0 : 1;
                for (Section section : sections) {
                    if (section.getPosition() != position) {
                        section.setPosition(position);
                        movedSections.add(section);
                    }
                    position += 1;
                }
                if (movedSections.size() > 0) {
                    // sortSections re-sorts the sections field into a new list; a caller-supplied
                    // list that isn't the field is renumbered but not re-sorted.
                    sortSections();
                    return true;
                }
                return false;
            }
        });

        if (movedSections.size() > 0) {
            eventBus.emit(new SectionsChanged(this));
            log.info("Syncing state: %d moved", movedSections.size());
            // The delayed write reads each position when it runs, so any renumbering within that
            // second is what gets stored.
            app.runDelayed(1000L, new Runnable() {
                @Override
                public void run() {
                    app.runInTransaction("sections", true, new TableTransaction() {
                        @Override
                        public void execute() {
                            String[] index = new String[1];
                            for (Section section : movedSections) {
                                index[0] = String.valueOf(section.getId());
                                ContentValues row = new ContentValues();
                                row.put("pos", section.getPosition());
                                if (update(row, "id = ?", index)) {
                                    log.info("set db section pos: %s: %d ", section.getDisplayTitle(), section.getPosition());
                                }
                            }
                        }
                    });
                }
            });
        } else if (sync) {
            eventBus.emit(new SectionsChanged(this));
        }
    }

    /**
     * While unloaded, a user with a uid gets an empty list and a fetch is started; without a uid
     * the null field itself is returned.
     */
    public List<Magazine> getMagazines() {
        if (magazines == null && hasUid()) {
            fetchMagazines();
            return Collections.emptyList();
        }
        return magazines;
    }

    /**
     * Assigns the server uid once: "0" is refused, the same uid is a no-op and a different one
     * throws. Then every section row moves to the new uid, the app switches to this session, the
     * userstate row is ensured and written, and the notifications section and unread count are set
     * up.
     */
    public void setUid(final String newUid) {
        if (newUid.equals("0")) {
            throw new IllegalArgumentException("cannot set a user's uid to 0");
        }
        if (hasUid()) {
            if (!uid.equals(newUid)) {
                throw new IllegalArgumentException(StringFormatter.format("warning new uid doesn't match existing: %s vs %s", newUid, uid));
            }
            return;
        }

        uid = newUid;
        FirebaseCrashlytics.getInstance().setUserId(newUid);
        app.runInTransaction("sections", true, new TableTransaction() {
            @Override
            public void execute() {
                ContentValues values = new ContentValues();
                values.put("uid", newUid);
                String[] index = new String[1];
                for (Section section : sections) {
                    index[0] = String.valueOf(section.getId());
                    if (update(values, "id = ?", index)) {
                        log.info("update user for section %s", section.getDisplayTitle());
                    } else {
                        log.error("failed to update section uid: %s", newUid);
                    }
                }
            }
        });
        app.switchUser(this);
        ensureUserStateRow();
        saveUserState();

        createFlipboardSection();
        fetchUnreadCount();

        // An onboarding state of 0 reports the activation with the "firstlaunch" source.
        if (OnboardingState.getOnboardingState() == 0) {
            AccountSignInHelper.trackActivatedEvent("firstlaunch");
        }
    }

    /** Returns the section that tracks user activity notifications. */
    public Section getFlipboardSection() {
        // Null without a uid; otherwise created on first use and reused after that.
        if (hasUid()) {
            if (flipboardSection == null) {
                createFlipboardSection();
            }
            return flipboardSection;
        }
        return null;
    }

    /**
     * Emits UnreadCountChanged only when the value actually changes.
     */
    public void setUnreadCount(int unreadCount) {
        if (unreadCount != this.unreadCount) {
            this.unreadCount = unreadCount;
            eventBus.emit(new UnreadCountChanged(this));
        }
    }

    /**
     * Null when the user has no account for the service.
     */
    public String getAccountToken(String service) {
        Account account = findAccount(service);
        return (account != null) ? account.getToken() : null;
    }

    /**
     * Returns one of these values:
     * <ul>
     * <li>unauthenticated
     * <li>authenticated
     * <li>subscribed
     * <li>entitled
     * </ul>
     */
    public String getEntitlementLevel(String service) {
        Account account = findAccount(service);
        if (account != null) {
            if (account.isEntitled()) {
                return "entitled";
            } else if (account.isSubscribed()) {
                return "subscribed";
            } else {
                return "authenticated";
            }
        } else {
            return "unauthenticated";
        }
    }

    /**
     * Null without local state, so callers must tell no settings from empty settings.
     */
    public Map<String, Boolean> getPushNotificationSettings() {
        if (userState == null) {
            return null;
        }
        return userState.getPushNotificationSettings();
    }

    /**
     * True only with local state, on an unmetered connection and at least 120000 ms after the last
     * fetchUserInfo started; 119 s after it gives false.
     */
    public boolean shouldRefreshUserInfo(final long now) {
        return hasUserState() && !FlipboardManager.getInstance().getIoClient().isMetered() && now - lastUserInfoTime >= 1000 * 120;
    }

    public String getRateMeReply() {
        if (userState != null && userState.state != null && userState.state.data != null) {
            return userState.state.data.rateMeReply;
        }
        return null;
    }

    /**
     * Determines whether the cover stories should be refreshed. Call this
     * prior to refreshing to make sure that multiple refreshes are not
     * requested during a short interval.
     *
     * @param freshnessInterval the maximum age for fresh cover stories
     * @return true if the cover stories should be refreshed
     */
    public boolean refreshCoverStories(final long freshnessInterval) {
        long now = System.currentTimeMillis();
        if (now - lastRefreshTime < freshnessInterval) {
            log.info("not performing refresh cover stories: only %,d sec since last", (now - lastRefreshTime) / 1000);
            return false;
        }
        if (!FlipboardManager.getInstance().getIoClient().hasConnection()) {
            log.info("network not connected");
            return false;
        }
        if (FlipboardManager.getInstance().getIoClient().isMetered()) {
            return false;
        }
        saveLastRefresh();
        return true;
    }

    public io.reactivex.rxjava3.core.Observable<RecommendedBoards> getRecommendedBoards() {
        if (recommendedBoards == null) {
            // The first call returns the network request. Later calls return the cached boards,
            // which are kept only when valid. While nothing is cached, the request is given a null clientTestGroup.
            return FlipboardManager.getInstance().getFlapClient().getNetwork().getRecommendedBoards(null).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).doOnNext(new io.reactivex.rxjava3.functions.Consumer<RecommendedBoards>() {
                @Override
                public void accept(RecommendedBoards recommendedBoards) {
                    if (recommendedBoards.isValid()) {
                        UserSession.this.recommendedBoards = recommendedBoards;
                    }
                }
            });
        }
        // Cached boards are emitted at once on the subscriber's thread, without the IO or
        // main-thread schedulers.
        return io.reactivex.rxjava3.core.Observable.just(recommendedBoards);
    }

    /**
     * The next getRecommendedBoards goes back to the network.
     */
    public void resetRecommendedBoards() {
        recommendedBoards = null;
        eventBus.emit(new RecommendedBoardsReset(this));
    }

    /**
     * Read-modify-write of the preference; a decrement from 0 stores -1. apply() writes
     * asynchronously, and LocalCountsChanged follows either way.
     */
    public void adjustLocalFlipCount(boolean increment) {
        int flipCount = prefs.getInt("local_flip_count", 0);
        if (increment) {
            flipCount++;
        } else {
            flipCount--;
        }
        prefs.edit().putInt("local_flip_count", flipCount).apply();
        eventBus.emit(new LocalCountsChanged(this));
    }

    /**
     * Same counting as adjustLocalFlipCount, for the like counter.
     */
    public void adjustLocalLikeCount(boolean increment) {
        int likeCount = prefs.getInt("local_like_count", 0);
        if (increment) {
            likeCount++;
        } else {
            likeCount--;
        }
        prefs.edit().putInt("local_like_count", likeCount).apply();
        eventBus.emit(new LocalCountsChanged(this));
    }

    /**
     * Cancels the scheduled timer first, so it doesn't send a second upload; nothing is sent until
     * the caller subscribes. On success the sent state becomes userState with the server's
     * revision, is saved, and positions are set to list indices. A server-assigned userid fills in
     * a missing uid first.
     */
    public io.reactivex.rxjava3.core.Observable<UserState> putUserState(final UserState newState) {
        synchronized (stateLock) {
            if (syncTimer != null) {
                syncTimer.cancel();
            }
        }
        return FlipboardManager.getInstance().getFlapClient().putUserState(newState).doOnNext(new io.reactivex.rxjava3.functions.Consumer<UserState>() {
            @Override
            public void accept(UserState s) {
                if (s.userid > 0 && !hasUid()) {
                    setUid(String.valueOf(s.userid));
                }
                if (s.success) {
                    userState = newState;
                    log.info("put state succeeded: revision %s => %s", userState.state.revision, s.revision);
                    userState.state.revision = s.revision;
                    saveUserState();
                    setSyncStatus(SyncStatus.SYNC_SUCCEEDED);
                    // Walks from the end, giving the section at index n position n: [cover, A(3),
                    // B(7)] gets 0, 1, 2; only the in-memory positions change.
                    int n = sections.size();
                    while (--n >= 0) {
                        Section section = sections.get(n);
                        if (section.getPosition() != n) {
                            section.setPosition(n);
                        }
                    }
                } else {
                    log.info("put state failed: %s", s);
                    // A refused put refetches user info, and its outcome sets the status;
                    // fetchUserInfo fails at once while a pending state is still set, giving
                    // SYNC_FAILED.
                    fetchUserInfo(new AccountStore.DataCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            setSyncStatus(SyncStatus.SYNC_SUCCEEDED);
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            setSyncStatus(SyncStatus.SYNC_FAILED);
                        }
                    });
                }
            }
        }).doOnError(new io.reactivex.rxjava3.functions.Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                log.info("PutState failure: %s", throwable);
                setSyncStatus(SyncStatus.SYNC_FAILED);
            }
        });
    }

    public String getAccountUsername(String service) {
        Account account = findAccount(service);
        return (account != null) ? account.getUsername() : null;
    }

    /**
     * Tablets use DefaultSections; phones use TopicPickerDefaultSections, falling back to
     * DefaultSections. Preselected choices are added first, skipping the first preloadSectionCount
     * of them: 3 preselected with a count of 1 adds the last two. Then the device list is added,
     * except entries whose remote id has a config service.
     */
    public void addFirstRunSections(ConfigFirstLaunch configFirstLaunch, int preloadSectionCount, String navFrom) {
        List<FirstRunSection> sectionsToAdd;
        if (FlipboardManager.getInstance().isTabletDevice()) {
            sectionsToAdd = configFirstLaunch.DefaultSections;
        } else {
            sectionsToAdd = configFirstLaunch.TopicPickerDefaultSections;
            if (sectionsToAdd == null) {
                sectionsToAdd = configFirstLaunch.DefaultSections;
            }
        }

        for (FirstRunSection section : configFirstLaunch.SectionsToChooseFrom) {
            if (section.preselected) {
                if (preloadSectionCount > 0) {
                    preloadSectionCount--;
                    continue;
                }
                Section newSection = new Section(section, section.title);
                // toast true turns on tracking and sendToServer true turns on sync, so each added
                // section is refreshed on its own.
                addSection(newSection, true, true, navFrom, null, null);
                newSection.setUsingCache(true);
            }
        }

        for (FirstRunSection section : sectionsToAdd) {
            if (!FlipboardManager.getInstance().hasConfigService(section.remoteid)) {
                Section newSection = new Section(section, section.title);
                addSection(newSection, true, true, navFrom, null, null);
                newSection.setUsingCache(true);
            }
        }
    }

    /**
     * An empty list when there is no service, account, user service or link list; never null.
     */
    public List<WebLink> getWebLinks(String serviceName) {
        List<WebLink> links = Collections.emptyList();
        if (serviceName != null) {
            Account account = findAccount(serviceName);
            if (account != null && account.getUserService() != null && account.getUserService().getLinks() != null) {
                links = account.getUserService().getLinks();
            }
        }
        return links;
    }

    /**
     * Runs only for users with a flipboard account and only when no fetch is running:
     * compareAndSet(0, 2) claims both requests at once. Each request decrements on success or
     * error, and UserSyncRequest is emitted only by a success that brings the count to 0. Both
     * requests use the app's current user's uid.
     */
    public void fetchMagazines() {
        log.debug("trying to fetch magazines, already fetching %s", magazineFetchCount);
        if (!isNotLoggedIn() && magazineFetchCount.compareAndSet(0, 2)) {
            FlipboardManager.getInstance().getFlapClient().getNetwork().getUserMagazines(FlipboardManager.getInstance().getUser().uid).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).subscribe(new AdSubscriber<MagazineListResult>() {
                @Override
                public void onError(Throwable throwable) {
                    magazineFetchCount.decrementAndGet();
                    log.debug("failure fetching magazines: %s", throwable);
                }

                @Override
                public void onNext(MagazineListResult magazineListResult) {
                    // A null result is stored as an empty mutable list and persisted as own
                    // magazines.
                    magazines = magazineListResult.magazines;
                    if (magazines == null) {
                        magazines = new ArrayList<Magazine>();
                    }
                    saveMagazines(magazines, false);
                    if (magazineFetchCount.decrementAndGet() == 0) {
                        eventBus.emit(new UserSyncRequest(UserSession.this));
                    }
                }
            });
            FlipboardManager.getInstance().getFlapClient().getNetwork().getContributorMagazines(FlipboardManager.getInstance().getUser().uid).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).subscribe(new AdSubscriber<MagazineListResult>() {
                @Override
                public void onError(Throwable throwable) {
                    magazineFetchCount.decrementAndGet();
                    log.debug("failure fetching contributor magazines: %s", throwable);
                }

                @Override
                public void onNext(MagazineListResult magazineListResult) {
                    // A null result falls back to an immutable empty list, persisted as
                    // contributor magazines.
                    contributorMagazines = magazineListResult.magazines;
                    if (contributorMagazines == null) {
                        contributorMagazines = Collections.emptyList();
                    }
                    saveMagazines(contributorMagazines, true);
                    if (magazineFetchCount.decrementAndGet() == 0) {
                        eventBus.emit(new UserSyncRequest(UserSession.this));
                    }
                }
            });
        }
    }

    /**
     * Fetches the per-locale default section file; a status other than 200 becomes an error sent
     * to the crash reporter. The list for the full locale such as "en_US" is used, else its
     * language "en", else "en". Each section is added with tracking, but sync is true only for the
     * last entry, the only one refreshed at once.
     */
    public void fetchFirstLaunchSections() {
        FlipboardManager.getInstance().getFlapClient().fetchFile("firstLaunchFeedDirect.json", null, null)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(new io.reactivex.rxjava3.functions.Consumer<retrofit2.Response<okhttp3.ResponseBody>>() {
                    @Override
                    public void accept(retrofit2.Response<okhttp3.ResponseBody> response) {
                        if (response.code() != 200) {
                            throw new RuntimeException("Unexpected response from flap: " + response.message());
                        }
                    }
                })
                .map(new io.reactivex.rxjava3.functions.Function<retrofit2.Response<okhttp3.ResponseBody>, Map<String, ArrayList<DefaultSectionInfo>>>() {
                    @Override
                    public Map<String, ArrayList<DefaultSectionInfo>> apply(retrofit2.Response<okhttp3.ResponseBody> response) {
                        TypeToken<Map<String, ArrayList<DefaultSectionInfo>>> token = new TypeToken<Map<String, ArrayList<DefaultSectionInfo>>>() {
                        };
                        // Parses the body stream into a map from locale to section infos.
                        return JsonHelper.readStream(response.body().byteStream(), token);
                    }
                }).subscribe(new AdSubscriber<Map<String, ArrayList<DefaultSectionInfo>>>() {
            @Override
            public void onError(Throwable throwable) {
                CrashReporter.reportException(throwable, null);
            }

            @Override
            public void onNext(Map<String, ArrayList<DefaultSectionInfo>> sectionsByLocale) {
                String locale = Locale.getDefault().toString();
                String defaultLanguage = Locale.getDefault().getLanguage();
                if (!sectionsByLocale.containsKey(locale)) {
                    if (sectionsByLocale.containsKey(defaultLanguage)) {
                        locale = defaultLanguage;
                    } else {
                        // fall back to English
                        locale = "en";
                    }
                }

                ArrayList<DefaultSectionInfo> defaultSections = sectionsByLocale.get(locale);
                for (int i = 0; i < defaultSections.size(); i++) {
                    DefaultSectionInfo sectionInfo = defaultSections.get(i);
                    Section section = new Section(sectionInfo.remoteid, null, sectionInfo.title, "flipboard", sectionInfo.imageURL, false);
                    boolean sync = i == defaultSections.size() - 1;
                    addSection(section, true, sync, "default_toc", null, null);
                }
            }
        });
    }

    /**
     * Null and "0" both mean the session has no server uid.
     */
    public boolean hasUid() {
        return uid != null && !uid.equals("0");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only this key is mirrored; other preference changes are ignored.
        if (key.equals("show_status_updates")) {
            showStatusUpdates = sharedPreferences.getBoolean("show_status_updates", true);
        }
    }

    /**
     * Cover stories alone still counts as having sections.
     */
    public boolean hasSections() {
        return sections != null && !sections.isEmpty();
    }

    /**
     * Replace an existing section with a new one, keeping the position of the
     * original.
     *
     * @param newSection replacement section
     */
    public Section replaceSection(Section newSection, String sourceLocation) {
        Iterator<Section> iter = sections.iterator();
        Section oldSection = null;
        int position = 0;
        while (iter.hasNext()) {
            Section section = iter.next();
            if (section.hasSameRemoteId(newSection)) {
                oldSection = section;
                break;
            }
            position++;
        }
        if (oldSection != null) {
            removeSection(oldSection, false, true, sourceLocation);
        }
        // No match, so -1 adds the new section at the default place.
        position = (oldSection == null) ? -1 : position;
        return addSectionInternal(newSection, position, true, true, true, sourceLocation, null, null);
    }

    /**
     * Unmutes through applyStateChange, then has each section re-check its top item even when
     * nothing changed.
     */
    public void unmuteAuthors(final List<UserState.MutedAuthor> authors) {
        FlipLog.main.debug("Usage, unmute authors: %s", authors);
        applyStateChange(new UserStateChange() {
            @Override
            public boolean run() {
                UserState currentState = userState;
                if (currentState != null) {
                    return currentState.unmuteAuthors(authors);
                }
                FlipLog.main.warn("Can't unmute user, currentState is null");
                return false;
            }
        });
        notifySectionsChanged();
    }

    /**
     * Only posts the event; user state is untouched, unlike hideSourceUrl.
     */
    public void hideItem(FeedItem feedItem) {
        itemEventBus.post(new ItemHiddenEvent(feedItem, StringRes.itemHidden));
    }

    /**
     * position -2 appends at the end, any other value at or below 0 means index 1, and cover
     * stories always goes to 0.
     */
    public Section addSectionAt(Section section, int position, boolean toast, boolean sendToServer, String fromSectionIdentifier, String metricTypePrefix, String authorSectionType) {
        return addSectionInternal(section, position, true, toast, sendToServer, fromSectionIdentifier, metricTypePrefix, authorSectionType);
    }

    /**
     * Removes every listed domain; success depends only on the state being present, not on any
     * domain having been muted.
     */
    public void unmuteSourceDomains(List<String> unmutedDomains) {
        applyStateChange(new UserStateChange() {
            @Override
            public boolean run() {
                UserState currentState = userState;
                boolean success = currentState != null && currentState.state != null && currentState.state.data != null;
                if (success) {
                    currentState.state.data.mutedSourceDomains.removeAll(unmutedDomains);
                }
                return success;
            }
        });
    }

    /**
     * Items without a source URL are ignored. The event is posted inside the change, under
     * stateLock, only when addHiddenURL reports success.
     */
    public void hideSourceUrl(final FeedItem item) {
        final String sourceURL = item.getSourceURL();
        if (sourceURL != null) {
            applyStateChange(new UserStateChange() {
                @Override
                public boolean run() {
                    UserState currentState = userState;
                    boolean success = currentState != null && currentState.addHiddenURL(sourceURL);
                    if (success) {
                        itemEventBus.post(new ItemHiddenEvent(item, StringRes.contentHidden));
                    }

                    return success;
                }
            });
        }
    }

    /**
     * Uses a 100 ms delay because the pending change is already due.
     */
    public void scheduleSyncIfPending() {
        if (pendingState != null) {
            scheduleSync(100);
        }
    }

    /**
     * Inserts at the default index 1 with resort on; toast becomes addSectionInternal's track flag
     * and sendToServer its sync flag.
     */
    public Section addSection(Section section, boolean toast, boolean sendToServer,
                              String fromSectionIdentifier, String metricTypePrefix,
                              String authorSectionType) {
        return addSectionInternal(section, -1, true, toast, sendToServer, fromSectionIdentifier, metricTypePrefix, authorSectionType);
    }

    /**
     * When a section with the same remote id is already subscribed, that one is returned and
     * nothing else happens; cachedSections isn't checked. Otherwise the section enters the list
     * inside a state change, a row is inserted with its position and descriptor, its items are
     * cached and SectionUpdateTask is emitted. With sync, a non-cover section that isn't updating
     * is refreshed when there is a uid.
     */
    private Section addSectionInternal(final Section toAdd, final int position, boolean resort,
                                       final boolean track, final boolean sync,
                                       final String fromSectionIdentifier,
                                       final String metricTypePrefix,
                                       final String authorSectionType) {
        log.debug("requesting addSection for section %s, for index %d", toAdd.getDisplayTitle(), position);

        for (Section section : sections) {
            if (section.hasSameRemoteId(toAdd)) {
                return section;
            }
        }

        applyStateChange(new UserStateChange() {
            @Override
            public boolean run() {
                // Index rules: cover stories always goes to 0, -2 appends, and any other value at
                // or below 0 means 1; with 4 sections, -2 inserts at 4 and -1 at 1.
                int targetPosition = position;
                if (toAdd == coverStories) {
                    targetPosition = 0;
                } else {
                    if (targetPosition <= 0) {
                        if (position == -2) { // special case, pin this to the last item in the array.
                            targetPosition = sections.size();
                        } else {
                            targetPosition = 1;
                        }
                    }
                    toAdd.setTocLoaded(true);
                }
                sections.add(targetPosition, toAdd);
                // The raw list index becomes the position here; a resort then renumbers
                // everything.
                toAdd.setPosition(targetPosition);
                return true;
            }
        });
        app.runInTransaction("sections", true, new TableTransaction() {
            @Override
            public void execute() {
                ContentValues values = new ContentValues();
                values.put("uid", uid);
                values.put("pos", toAdd.getPosition());
                values.put("descriptor", JsonHelper.toBytes(toAdd.getTocSection()));
                // insert returns the row id; only a non-negative id counts as inserted, and only
                // then are the usage event and ad metric sent when track is set.
                toAdd.setId(insert(values));
                if (toAdd.getId() >= 0) {
                    if (track) {
                        UsageEvent eventSubscribe = UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.section);
                        eventSubscribe.set(UsageEvent.CommonEventData.section_id, FlipUtil.stripAuthPrefix(toAdd.getRemoteId()));
                        eventSubscribe.set(UsageEvent.CommonEventData.method, FlipUtil.stripAuthPrefix(authorSectionType));
                        eventSubscribe.set(UsageEvent.CommonEventData.nav_from, fromSectionIdentifier);
                        eventSubscribe.set(UsageEvent.CommonEventData.type, toAdd.getFeedType());
                        if (toAdd.getUnreadCount() > 0) {
                            eventSubscribe.set(UsageEvent.CommonEventData.ad_id, toAdd.getUnreadCount());
                        }
                        eventSubscribe.set(UsageEvent.CommonEventData.ad_type, toAdd.getPageToken());
                        eventSubscribe.set(UsageEvent.CommonEventData.referring_section_id, toAdd.getCacheKey());
                        eventSubscribe.submit(true);

                        FLAdManager.sendMetricBasic(metricTypePrefix, null, false, false);
                    }
                    log.info("just inserted section %s gets ID: %d: %s", toAdd.getRemoteId(), toAdd.getId(), toAdd.getMeta());
                }
            }
        });

        SectionCache.saveItems(toAdd, true);
        eventBus.emit(new SectionUpdateTask(this, toAdd));

        // Without resort, sync still announces the change; with neither, no SectionsChanged is
        // emitted.
        if (resort) {
            reorderSections(sections, sync);
        } else if (sync) {
            eventBus.emit(new SectionsChanged(this));
        }

        if (sync && !toAdd.isUpdating()) {
            if (!toAdd.isCoverStories()) {
                boolean refresh = hasUid();
                if (refresh) {
                    FeedSectionUpdater.refreshSections(Collections.singletonList(toAdd), false);
                }
            }
        }
        return toAdd;
    }

    /**
     * Looks up both auth/ forms first; a miss creates a non-private flipboard section held only in
     * cachedSections.
     */
    public Section getOrCreateFlipboardSection(String remoteId) {
        return getOrCreateSection(remoteId, null, null, "flipboard", null, false);
    }

    /**
     * Registers the observer both for ordinary status notifications and as one-shot, so
     * setSyncStatus removes it once a sync finishes.
     */
    public void addSyncCallback(Observer<UserSession, SyncStatus, Object> task) {
        synchronized (syncCallbacks) {
            syncCallbacks.add(task);
            addObserver(task);
        }
    }

    /**
     * Sorts a copy by position and swaps in a new CopyOnWriteArrayList, so anyone holding the old
     * list keeps the old order. Arrays.sort on objects is stable, so equal positions keep their
     * current order.
     */
    void sortSections() {
        if (sections.size() <= 1) {
            return;
        }
        Section[] array = new Section[sections.size()];
        sections.toArray(array);
        Arrays.sort(array, new Comparator<Section>() {
            @Override
            public int compare(Section s1, Section s2) {
                return s1.getPosition() - s2.getPosition();
            }
        });
        sections = new CopyOnWriteArrayList<>(array);
    }

    /**
     * Looks up both auth/ forms; a miss creates the section and keeps it in cachedSections,
     * unsubscribed, so the next lookup returns the same object.
     */
    public Section getOrCreateSection(String remoteId, String feedType, String title, String service, String image, boolean isPrivate) {
        Section section = findSectionByRemoteId(remoteId);
        if (section == null) {
            section = new Section(remoteId, feedType, title, service, image, isPrivate);
            addPendingSection(section);
        }
        return section;
    }

    /**
     * Same lookup-or-cache as getOrCreateSection, building the section from the link.
     */
    public Section getOrCreateSectionForLink(FeedSectionLink link) {
        Section section = findSectionByRemoteId(link.remoteid);
        if (section == null) {
            section = new Section(link);
            addPendingSection(section);
        }
        return section;
    }

    /**
     * Same lookup-or-cache, building a non-private section from the link's fields with no image.
     */
    public Section getOrCreateSectionForValidLink(ValidSectionLink link) {
        Section section = findSectionByRemoteId(link.getRemoteId());
        if (section == null) {
            section = new Section(link.getRemoteId(), link.getFeedType(), link.getTitle(), link.getService(), null, false);
            addPendingSection(section);
        }
        return section;
    }

    /**
     * Appends without checking for an entry with the same remote id; callers in this class look
     * the id up first.
     */
    public void addPendingSection(Section section) {
        cachedSections.add(section);
    }

    /** Apply state from the server. */
    void applyServerState(UserState newState) {
        if (newState.state == null) {
            CrashReporter.reportException(new IllegalStateException("State is null when trying to save it"), null);
            return;
        }
        int oldRevision = getRevision();
        if (newState.getRevision() == oldRevision) {
            log.info("sync not required: revision %d", oldRevision);
            updateSectionsForAccount(null);
            return;
        }
        if (newState.state.unmodified && newState.getRevision() < oldRevision) {
            log.info("sync weirdness: got back unmodified, with different revision: old %d, new %d", oldRevision, newState.getRevision());
            CrashReporter.reportException(new IllegalStateException("State is unmodified, but the revision is different"), null);
            userState.state.revision = newState.state.revision;
            return;
        }
        if (newState.state.data == null || newState.state.data.tocSections == null || newState.state.data.tocSections.isEmpty()) {
            CrashReporter.reportException(new IllegalStateException("State from the server is not acceptable"), JsonHelper.toJson(newState));
            return;
        }
        // Got changed state from the server, apply it locally
        userState = newState;
        syncNeededTime = 0;
        saveUserState();
        Set<String> remoteIds = new HashSet<>();
        for (TocSection section : newState.state.data.tocSections) {
            remoteIds.add(section.getRemoteid());
        }
        log.info("sync: server sections: %s", remoteIds);
        if (remoteIds.size() == 0) {
            log.warn("refusing to nuke all my sections on a user sync: %s", newState);
            return;
        }
        boolean additions = false;
        // Set right before the try and cleared in finally, so an exception can't leave uploads
        // switched off.
        applyingServerState = true;
        try {
            int n;
            // remove sections no longer present
            // do deletions from the end of the array to avoid issues with
            // indexes changing after a delete
            for (n = sections.size(); --n >= 0; ) {
                Section section = sections.get(n);
                if (remoteIds.contains(section.getRemoteId()) || remoteIds.contains(section.getRemoteId())) {
                    log.info("keep section %s", section);
                    continue;
                }
                // Sections the server no longer lists are removed without renumbering; cover
                // stories stays because removeSection refuses it.
                removeSection(section, false, false, null);
            }
            // reorder other sections as needed, adding any missing ones;
            // position 0 belongs to cover stories
            n = 1;
            boolean resort = false;
            for (TocSection toc : newState.state.data.tocSections) {
                Section newSection = new Section(toc);
                // Server order sets positions from 1: the i-th entry goes to position i+1. An
                // existing subscribed section with the same id is returned instead, so identity
                // tells new from existing. No tracking, sync or resort happens per add.
                Section existing = addSectionInternal(newSection, n, false, false, false, null, null, null);
                boolean isNewSection = (existing == newSection);
                additions |= isNewSection;
                // An existing section at another position is moved and saved: one at 4 that the
                // server lists first moves to 1 and forces a re-sort.
                if (existing.getPosition() != n) {
                    existing.setPosition(n);
                    saveSection(existing);
                    resort = true;
                }
                if (isNewSection) {
                    // New sections from the server switch to the cache.
                    existing.setUsingCache(true);
                }
                n++;
            }
            // At most one SectionsChanged is emitted, after all changes.
            if (resort) {
                sortSections();
                eventBus.emit(new SectionsChanged(this));
            } else if (additions) {
                eventBus.emit(new SectionsChanged(this));
            }
            if (additions) {
                // only refresh if we got new entries from the server
                FeedSectionUpdater.refreshSections(sections, false);
            }

            app.ensurePushSettings(this);
        } finally {
            applyingServerState = false;
        }
    }

    /**
     * Signed in means having a flipboard-service account; accounts of other services don't count.
     */
    public final boolean isNotLoggedIn() {
        return findAccount("flipboard") == null;
    }

    public final boolean isSignedIn() {
        return !isNotLoggedIn();
    }

    /** The account holder has filled in the account's details. */
    public final boolean hasCompletedSetup() {
        return !AccountSignInHelper.isAccountSetupPending();
    }

    /** When the user's session info runs out (ms since the epoch), null when it doesn't. */
    private Long expirationInfo;

    /**
     * Null clears the expiry.
     */
    public final void setExpirationInfo(Long expiresAt) {
        expirationInfo = expiresAt;
    }

    /**
     * Null means no expiry, and the limit is inclusive: now equal to the stored time counts as
     * expired.
     */
    public final boolean hasExpired(long now) {
        return expirationInfo != null && now >= expirationInfo;
    }

    /** An account holder is asked to accept the terms of use; an anonymous user isn't. */
    public final boolean getRequiresTermsAcceptance() {
        return isSignedIn();
    }

    /** Whether the user has an account at the service of the section "auth/service/...". */
    public final boolean isLoggedInToService(String remoteId) {
        // Splits on "/": "auth/x/y" gives auth, x, y, and the account for x is checked; fewer than
        // three parts gives false.
        String[] parts = remoteId.split("/");
        return parts.length > 2 && findAccount(parts[1]) != null;
    }

    /** Whether the user takes part in the beta experiments (a setting). */
    public final boolean isFleaEnabled() {
        return AppPreferences.INSTANCE.getSettingsPreferences().getBoolean("pref_key_flea_enabled", false);
    }

    /**
     * Deferral applies only to users without a flipboard account, and only while the app reports
     * sync as deferred.
     */
    public final boolean shouldDeferSync() {
        return isNotLoggedIn() && FlipboardManager.getInstance().isSyncDeferred();
    }

    /**
     * Matches on author id only, ignoring username and service; a null id or missing state gives
     * false.
     */
    public boolean isAuthorMuted(String authorId) {
        if (authorId != null && userState != null && userState.state != null && userState.state.data != null) {
            for (UserState.MutedAuthor author : userState.state.data.getMutedAuthors()) {
                if (authorId.equals(author.authorID)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The user's state, or an empty one while the server holds none for the user. */
    public UserState getStateModel() {
        // A fresh UserState(0, null) is returned each time there is no usable state, so changes to
        // it aren't kept.
        UserState state = userState;
        return state != null && state.state != null ? state : new UserState(0, null);
    }

    /** Creates a copy of the user's current state. */
    public UserState createUserState() {
        // uid must parse as a long; null or non-numeric text makes Long.parseLong throw
        // NumberFormatException.
        return new UserState(Long.parseLong(uid), userState);
    }

    /**
     * Held in milliseconds and stored in seconds, like the other userstate times; the row must
     * already exist, since only an update is done.
     */
    public void saveLastRefresh() {
        lastRefreshTime = System.currentTimeMillis();
        app.runInTransaction("userstate", true, new TableTransaction() {
            @Override
            public void execute() {
                ContentValues row = new ContentValues();
                row.put("lastRefresh", lastRefreshTime / 1000L);
                update(row, "uid = ?", new String[]{uid});
            }
        });
    }

    /**
     * Same exact, case-sensitive service match as findAccount.
     */
    public boolean hasAccount(String service) {
        return findAccount(service) != null;
    }

    /**
     * Swaps the first own magazine with the same target in place, keeping its index; no match
     * leaves the list unchanged. UserSyncRequest is emitted either way, and magazines must be
     * loaded.
     */
    public void replaceMagazine(final Magazine magazine) {
        int size = magazines.size();
        for (int position = 0; position < size; position++) {
            if (magazines.get(position).magazineTarget.equals(magazine.magazineTarget)) {
                magazines.remove(position);
                magazines.add(position, magazine);
                break;
            }
        }
        eventBus.emit(new UserSyncRequest(this));
    }

    /** Fetch details about the user. */
    public void fetchUserInfo(final AccountStore.DataCallback callback) {
        if (pendingState != null) {
            if (callback != null) {
                callback.onFailure(null);
            }
            return;
        }
        lastUserInfoTime = System.currentTimeMillis();

        FlipboardManager.getInstance().getFlapClient().getNetwork().userInfo(getRevision())
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).subscribe(new AdSubscriber<UserInfo>() {
            @Override
            public void onError(Throwable t) {
                FlipLog.main.debug("failure: %s", t.getMessage());
                if (callback != null) {
                    callback.onFailure(null);
                }
            }

            @Override
            public void onNext(UserInfo userInfo) {
                UserInfo user = userInfo.get();
                if (!user.empty()) {
                    UserSession.this.privateProfile = user.privateProfile;
                    updateAccounts(user.myServices);
                    setMagazines(new ArrayList<Magazine>(user.magazines));
                    applyServerState(new UserState(user));

                    UserStatistics statistics = user.userState;
                    if (statistics != null && userState != null && !statistics.equals(userState.statistics)) {
                        userState.statistics = user.userState;
                        saveUserState();
                    }
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    /**
     * Determine whether the local revision matches the server revision and
     * sync if it doesn't.
     */
    public void onRevisionMismatch(int revision) {
        // Also syncs when there is no local state at all.
        if (userState == null || revision != userState.getRevision()) {
            log.info("revision mismatch: syncing");
            syncUserState();
        }
    }

    /**
     * Only magazine sections qualify: the magazine is looked up by target among own magazines,
     * which may start a fetch, and its author's user id must equal this uid.
     */
    public boolean isAuthorSection(Section section) {
        boolean isAuthorSection = false;

        if (section.isMagazine()) {
            String target = section.getMeta().getMagazineTarget();
            Magazine magazine = findMagazineByTarget(target);
            final String authorUserId = magazine != null ? magazine.author.userid : null;
            if (uid.equals(authorUserId)) {
                isAuthorSection = true;
            }
        }
        return isAuthorSection;
    }

    /** Updates the unread notifications count for the user. */
    public void fetchUnreadCount() {
        if (getFlipboardSection() == null) {
            return;
        }
        FlipboardManager.getInstance().getFlapClient().getNetwork().getUnreadCount("flipboard")
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .doOnNext(new io.reactivex.rxjava3.functions.Consumer<UnreadNotificationsResponse>() {
                    @Override
                    public void accept(UnreadNotificationsResponse response) {
                        unreadCount = response.getUnreadCount(flipboardSection.getRemoteId());
                        eventBus.emit(new UnreadCountChanged(UserSession.this));
                    }
                })
                .doOnError(new io.reactivex.rxjava3.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        FlipLog.main.info("Error updating notification count: %s", throwable.getMessage());
                    }
                })
                .subscribe(new AdSubscriber<UnreadNotificationsResponse>());
    }

    /**
     * Replaces the stored rows of one kind: deletes this uid's own or contributor rows, then
     * inserts one row per magazine with its JSON descriptor, all in one table callback.
     */
    public void saveMagazines(final List<Magazine> magazines, final boolean contributorMagazines) {
        FlipboardManager.getInstance().runInTable("magazines", new TableTransaction() {
            @Override
            protected void execute() {
                if (tableExists("magazines")) {
                    delete("uid = ? AND contributor = ?", new String[]{ uid, contributorMagazines ? "1" : "0" });
                    for (Magazine m : magazines) {
                        ContentValues row = new ContentValues();
                        row.put("uid", uid);
                        row.put("contributor", contributorMagazines);
                        row.put("descriptor", JsonHelper.toBytes(m));
                        insert(row);
                    }
                } else {
                    log.error("Unable to save magazines because table doesn't exist");
                }
            }
        });
    }

    @Override
    public String toString() {
        return StringFormatter.format("User[uid=%s: %d sections, %d accounts]", uid, sections.size(), accounts.size());
    }

    /**
     * Same summary as toString plus the accounts map's own string form.
     */
    public String describe() {
        return StringFormatter.format("User[uid=%s: %d sections, %d accounts]\n\naccounts=%s\n", uid, sections.size(), accounts.size(), accounts);
    }

    /** What a crash report tells of the user. */
    public String getDebugInfo() {
        return describe();
    }

    /**
     * Same result as getPushNotificationSettings, including null without local state.
     */
    public Map<String, Boolean> getNotificationSettings() {
        return getPushNotificationSettings();
    }

    /** A like or unlike the server took counts in the user's local like count. */
    public void trackLike(boolean like) {
        adjustLocalLikeCount(like);
    }

    /** A signed-in user is activated once the account's details are filled in. */
    public final boolean isActivated() {
        return isSignedIn() && hasCompletedSetup();
    }

    /** Fetches the items of all of the user's sections again. */
    public void refreshSections() {
        FeedSectionUpdater.refreshSections(sections, false);
    }

    /**
     * The user asked to unfollow [section] and is asked to confirm: until they do, the follow
     * buttons of the section are told it is still followed, so they show it so.
     */
    public void onUnfollowRequested(Section section) {
        log.info("unfollow requested for %s", section.getRemoteId());
        eventBus.emit(new SectionUpdateTask(this, section));
    }

    /** The user's id on [service], from its account; null when the user has no account there. */
    public String getAccountIdForService(String service) {
        // Null when the user has no account for the service.
        Account account = findAccount(service);
        return (account != null) ? account.getUserService().getUserid() : null;
    }

    /** Keeps [section] known to this session, so lookups find it, without subscribing to it. */
    public void putSection(Section section) {
        if (findSection(section.getRemoteId()) == null) {
            addPendingSection(section);
        }
    }

    /** Whether this user is on the briefing edition of the app. */
    public boolean isBriefingPlus() {
        return FlipboardManager.getInstance().isBriefingPlus();
    }
}
