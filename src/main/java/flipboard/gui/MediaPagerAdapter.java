/*
 * Pages a fixed list of items as media views. Subclasses map each item to an Image.
 * instantiateItem builds an FLMediaView per position and loads that image into it through
 * ImageManager, and destroyItem removes the page again. The view itself is the page key, which
 * isViewFromObject checks by identity.
 */
package flipboard.gui;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.AppResources.ColorRes;
import flipboard.model.Image;
import flipboard.util.ImageManager;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaPagerAdapter<T> extends PagerAdapter {
    /**
     * The adapter's own copy of the items, filled only by the constructor, so later changes to the
     * caller's list are not seen.
     */
    private final List<T> items = new ArrayList<T>();
    // Views currently instantiated, by position.
    private SparseArray<View> views = new SparseArray<>();

    public MediaPagerAdapter(List<T> items) {
        setItems(items);
    }

    public abstract Image getImage(T item);

    private T getItem(int position) {
        return items.get(position);
    }

    private void setItems(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // The cast works because instantiateItem returns the view itself as the key object.
        View view = (View) object;
        container.removeView(view);
        views.remove(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public final View instantiateItem(ViewGroup container, int position) {
        // A position outside the list throws from List.get.
        T item = getItem(position);
        final FLMediaView mediaView = new FLMediaView(container.getContext());
        mediaView.setBackgroundResource(ColorRes.mediaViewBackground);

        ImageManager.createBuilder(container.getContext())
                .load(getImage(item))
                .into(mediaView);

        views.put(position, mediaView);
        container.addView(mediaView);

        return mediaView;
    }

    @Override
    public final boolean isViewFromObject(View view, Object o) {
        return view == o;
    }
}
