/*
 * Shows the user's blocked accounts as a list in which every row starts checked, meaning still
 * blocked. onCreate fetches the blocks, fills BlockedUsersAdapter and checks every row. Each row
 * click re-runs updateUnblockMenuVisibility, which shows the unblock action only while some row is
 * unchecked. Tapping that action runs unblockSelectedUsers, which reads the checked state back
 * from the ListView, sends the unchecked users' IDs in a single unblock request and closes the
 * screen when it completes. Adapter positions and ListView positions are used interchangeably, so
 * both must describe the same list.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.events.AdSubscriber;
import com.trello.rxlifecycle4.android.RxLifecycleAndroid;
import flipboard.gui.Toaster;
import flipboard.gui.UsernameTextView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedSectionLink;
import flipboard.model.FlapObjectResult;
import flipboard.model.Image;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.service.FlipboardManager;
import flipboard.util.ImageManager;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

public class ManageBlockedUsersActivity extends FlipboardActivity {
    /**
     * The ListView's per-row checked state is the selection model: checked keeps the user blocked,
     * unchecked marks the user for unblocking.
     */
    ListView listView;
    BlockedUsersAdapter adapter;
    /**
     * Null until onCreateOptionsMenu runs; updateUnblockMenuVisibility writes to it.
     */
    private MenuItem unblockMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.res.Layouts.activity_manage_blocked_users);

        listView = (ListView) findViewById(app.res.Ids.blocked_users_list);

        FLToolbar toolbar = (FLToolbar) findViewById(app.res.Ids.toolbar);
        setSupportActionBar(toolbar);
        // Only the unblock action is handled here; returning false for any other item leaves it to
        // other handlers.
        toolbar.addMenuListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == app.res.Ids.action_unblock) {
                    unblockSelectedUsers();
                    return true;
                }
                return false;
            }
        });

        adapter = new BlockedUsersAdapter(this);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(app.res.Ids.empty_view));
        // A row click is what changes that row's checked state, so the unblock action's visibility
        // is recomputed after every click.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                updateUnblockMenuVisibility();
            }
        });

        // Loads the block list on an io thread and delivers it on the main thread. The chain is
        // bound to the activity lifecycle, so a result arriving after the activity is gone is
        // dropped, and a progress dialog is composed around the request.
        FlipboardManager.getInstance().getFlapClient().getNetwork().blocks("flipboard")
                .subscribeOn(Schedulers.io())
                .compose(RxLifecycleAndroid.bindActivity(lifecycleEvents()))
                .observeOn(AndroidSchedulers.mainThread())
                .compose(createProgressDialogBuilder().build())
                .subscribe(new AdSubscriber<BlockedUsersResponse>() {
                    @Override
                    public void onNext(BlockedUsersResponse response) {
                        adapter.setItems(response.items);

                        // Every loaded row starts checked, so with nothing unchecked the unblock
                        // action stays hidden until the user unchecks someone.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            listView.setItemChecked(i, true);
                        }
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(app.res.Menus.manage_blocked_users, menu);

        unblockMenuItem = menu.findItem(app.res.Ids.action_unblock);
        // The item must be stored before this call, because the method writes to it.
        updateUnblockMenuVisibility();

        return true;
    }

    /**
     * Shows the action as soon as one unchecked row is found. With rows 0 to 2 and row 1
     * unchecked, the loop stops at i = 1 and shows it; with all rows checked, or no rows at all,
     * it stays hidden.
     */
    void updateUnblockMenuVisibility() {
        boolean showUnblock = false;
        for (int i = 0; i < listView.getCount(); i++) {
            if (!listView.isItemChecked(i)) {
                showUnblock = true;
                break;
            }
        }

        unblockMenuItem.setVisible(showUnblock);
    }

    private void unblockSelectedUsers() {
        // Turns unchecked rows into one unblock request. With four rows and rows 0 and 2
        // unchecked, the indices 0 to 3 become [0, 2], then the two userIDs, then one list passed
        // to a single network call.
        Observable.range(0, adapter.getCount()) // Indices
                .subscribeOn(AndroidSchedulers.mainThread())
                .filter(new Predicate<Integer>() { // Unchecked indices
                    @Override
                    public boolean test(Integer integer) {
                        return !listView.isItemChecked(integer);
                    }
                })
                .map(new Function<Integer, String>() { // Unblocked user IDs
                    @Override
                    public String apply(Integer integer) {
                        return adapter.getItem(integer).userID;
                    }
                })
                .toList() // Turn into list
                .flatMapObservable(new Function<List<String>, Observable<FlapObjectResult>>() {
                    @Override
                    public Observable<FlapObjectResult> apply(List<String> userIDs) {
                        // Unblock the users
                        return FlipboardManager.getInstance().getFlapClient().getNetwork().unblock(userIDs, "flipboard")
                                .subscribeOn(Schedulers.io());
                    }
                })
                .compose(RxLifecycleAndroid.bindActivity(lifecycleEvents()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AdSubscriber<FlapObjectResult>() {
                    @Override
                    public void onComplete() {
                        // The screen closes only after the unblock stream completes; on error the
                        // toast is shown and the screen stays open with the user's selection
                        // intact.
                        finish();
                    }

                    @Override
                    public void onError(Throwable t1) {
                        Toaster.showError(ManageBlockedUsersActivity.this, getString(app.res.Strings.unblock_error));
                    }
                });
    }

    @Override
    public String getScreenName() {
        return "manage_blocked_users";
    }

    /**
     * Holds the FeedSectionLink list taken from the response. getCount reports 0 while the list is
     * null, so the empty view shows before the load finishes. getItem assumes setItems has already
     * run.
     */
    static class BlockedUsersAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private List<FeedSectionLink> items;

        BlockedUsersAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public FeedSectionLink getItem(int position) {
            return items.get(position);
        }

        public void setItems(List<FeedSectionLink> newItems) {
            items = newItems;
            // Tells the ListView to re-query the count and rebuild its rows for the new list.
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the title's hash, so two rows with the same title report the same id.
            return items.get(position).title.hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled row already carries its ViewHolder in its tag, so the view lookups happen
            // only when a row is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(app.res.Layouts.item_blocked_user, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            FeedSectionLink item = getItem(position);

            Image avatarImage = item.image;
            // A missing image or one without a valid URL shows the default avatar. Otherwise the
            // placeholder shows while the image loads into the same view.
            if (avatarImage == null || !avatarImage.hasValidUrl()) {
                viewHolder.avatarView.setImageResource(app.res.Drawables.avatar_default);
            } else {
                ImageManager.createBuilder(inflater.getContext())
                        .withDefaults()
                        .placeholder(app.res.Drawables.avatar_placeholder)
                        .load(item.image)
                        .into(viewHolder.avatarView);
            }

            viewHolder.usernameView.setText(item.title);
            // Every bound field is written on each call, because a recycled row still shows the
            // values of the item it held before.
            viewHolder.usernameView.setVerifiedType(item.verifiedType);
            viewHolder.descriptionView.setText(item.description);

            return convertView;
        }

        static class ViewHolder {
            ImageView avatarView;
            UsernameTextView usernameView;
            TextView descriptionView;

            ViewHolder(View convertView) {
                avatarView = (ImageView) convertView.findViewById(app.res.Ids.avatar);
                usernameView = (UsernameTextView) convertView.findViewById(app.res.Ids.title);
                descriptionView = (TextView) convertView.findViewById(app.res.Ids.description);
            }
        }
    }
}
