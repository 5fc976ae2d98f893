/*
 * Base pager adapter for tab fragments that caches each instantiated fragment by position and
 * tracks which one the pager last made primary. instantiateItem adds to the cache. destroyItem
 * drops the cache entry and clears the current fragment if that fragment is the one being
 * destroyed. Every position reports item type 0.
 */
package flipboard.gui.tabs;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public abstract class FragmentTabPagerAdapter<T extends Fragment> extends FragmentStatePagerAdapter implements TabAdapter {
    private final SparseArray<T> fragmentCache;
    private T currentFragment;

    public FragmentTabPagerAdapter(FragmentManager fm) {
        super(fm);

        fragmentCache = new SparseArray<>();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Clearing this first keeps currentFragment from pointing at a fragment the superclass is
        // about to remove.
        if (currentFragment == object) {
            currentFragment = null;
        }
        fragmentCache.remove(position);
        super.destroyItem(container, position, object);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        T fragment = ((T) super.instantiateItem(container, position));
        fragmentCache.put(position, fragment);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Updated on every primary change, so it follows whichever page the pager currently shows.
        currentFragment = (T) object;
    }

    @Override
    public int getItemType(int position) {
        return 0;
    }

}
