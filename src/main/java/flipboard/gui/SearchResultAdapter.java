/*
 * List adapter over a growing list of SearchResultItem that the caller fills and clears on the UI
 * thread; each change asserts the thread and notifies observers. Rows are chosen by the item's
 * feed type, compared without case: profile items get view type 0, loading items type 1, and
 * anything else or an out-of-range position gets -1. Loading rows show a fixed layout and are
 * disabled; every other row is drawn as a result row with avatar, title, verified badge and
 * description, its views cached in a SearchResultViewHolder tag.
 */
package flipboard.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import app.R;
import flipboard.model.SearchResultItem;
import flipboard.util.FlipUtil;
import flipboard.util.ImageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter that shows SearchResultItems
 */
public class SearchResultAdapter extends BaseAdapter implements Filterable {
    /**
     * Only addItem, addAllItems and clearItems change it, and each calls notifyDataSetChanged
     * afterwards.
     */
    private final List<SearchResultItem> results = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;

    @Override
    public Filter getFilter() {
        return null;
    }

    public SearchResultAdapter(Context context) {
        super();
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(SearchResultItem item) {
        FlipUtil.assertUiThread("SearchListAdapter:add_item");
        results.add(item);
        notifyDataSetChanged();
    }

    public void addAllItems(List<SearchResultItem> items) {
        FlipUtil.assertUiThread("SearchListAdapter:addAll_items");
        results.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        FlipUtil.assertUiThread("SearchListAdapter:clear");
        results.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int i) {
        return results.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids shift when items are added or cleared.
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        int adapterViewType;

        if (position >= results.size() || results.isEmpty()) {
            // -1 equals Adapter.IGNORE_ITEM_VIEW_TYPE, so the list view does not recycle such
            // rows.
            adapterViewType = -1;
        } else {
            SearchResultItem item = results.get(position);
            String feedType = item.feedType;

            if (feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_PROFILE)) {
                adapterViewType = 0;
            } else if (feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_LOADING)) {
                adapterViewType = 1;
            } else {
                adapterViewType = -1;
            }
        }

        return adapterViewType;
    }

    @Override
    public int getViewTypeCount() {
        // Counts the two recyclable types, 0 and 1.
        return 2;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (position >= results.size() || results.isEmpty()) {
            // For an out-of-range position the convert view is returned unchanged.
            return view;
        }

        SearchResultItem item = results.get(position);
        int itemType = getItemViewType(position);

        if (itemType == 1) {
            if (view == null) {
                view = View.inflate(context, R.layout.search_loading_row, null);
            }
        } else {
            SearchResultViewHolder holder;

            // A reused view is expected to carry the SearchResultViewHolder tag set by the inflate
            // branch below.
            if (view != null) {
                holder = (SearchResultViewHolder) view.getTag();
            } else {
                view = inflater.inflate(R.layout.search_result_row, null);
                holder = new SearchResultViewHolder();
                holder.imageView = view.findViewById(R.id.search_result_image);
                holder.usernameView = view.findViewById(R.id.search_result_title);
                holder.descriptionView = view.findViewById(R.id.search_result_description);
                view.setTag(holder);
            }

            // Avatars are circle-cropped with a placeholder; without a URL the placeholder is set
            // directly so a reused row does not keep the previous avatar.
            if (item.imageURL != null) {
                ImageManager.createBuilder(inflater.getContext()).circleCrop().placeholder(R.drawable.avatar_placeholder).load(item.imageURL).into(holder.imageView);
            } else {
                holder.imageView.setImageResource(R.drawable.avatar_placeholder);
            }

            holder.usernameView.setText(item.title);
            holder.usernameView.setVerifiedType(item.verifiedType);
            // A null description becomes an empty string so a reused row is cleared.
            holder.descriptionView.setText(item.description == null ? "" : item.description);
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Loading rows cannot be selected or clicked.
        return getItemViewType(position) != 1;
    }

    static class SearchResultViewHolder {
        ImageView imageView;
        UsernameTextView usernameView;
        FLStaticTextView descriptionView;
    }
}
