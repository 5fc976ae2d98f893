package flipboard.flip

import android.database.DataSetObservable
import android.database.DataSetObserver
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup

/**
 * Base class providing the adapter to populate pages inside of
 * a [FlipView].
 */
abstract class FlipPagerAdapter {
	/**
	 * Observers are held here and notified synchronously on the calling thread by
	 * notifyDataSetChanged.
	 */
	private val dataSetObservable = DataSetObservable()

	/**
	 * Return the number of views available.
	 */
	abstract val count: Int

	/**
	 * Called when a change in the shown pages is going to start being made.
	 * @param container The containing View which is displaying this adapter's
	 * page views.
	 */
	open fun startUpdate(container: ViewGroup) {
	}

	/**
	 * Create the page for the given `position`.
	 *
	 * @param container The containing View in which the page will be shown.
	 * @param position The page position to be instantiated.
	 * @return Returns an Object representing the new page.  This does not
	 * need to be a View, but can be some other container of the page.
	 */
	abstract fun instantiateItem(container: ViewGroup, position: Int): Any

	/**
	 * Remove a page for the given position.
	 *
	 * @param container The containing View from which the page will be removed.
	 * @param position The page position to be removed.
	 * @param obj The same object that was returned by
	 * [instantiateItem].
	 */
	abstract fun destroyItem(container: ViewGroup, position: Int, obj: Any)

	/**
	 * Called to inform the adapter of which item is currently considered to
	 * be the "primary", that is the one shown to the user as the current
	 * page.
	 *
	 * @param container The containing View.
	 * @param position The page position that is now the primary.
	 * @param obj The same object that was returned by [instantiateItem].
	 */
	open fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
	}

	/**
	 * Called when the a change in the shown pages has been completed.
	 * @param container The containing View which is displaying this adapter's
	 * page views.
	 */
	open fun finishUpdate(container: ViewGroup) {
	}

	/**
	 * Determine whether a page View is associated with a specific key object
	 * as returned by [instantiateItem].
	 *
	 * @param view Page View to check for association with `object`
	 * @param obj Object to check for association with `view`
	 * @return true if `view` is associated with the key object `object`
	 */
	abstract fun isViewFromObject(view: View, obj: Any): Boolean

	/**
	 * Save any instance state associated with this adapter and its pages.
	 *
	 * @return Saved state for this adapter
	 */
	open fun saveState(): Parcelable? {
		// Null means nothing to restore, so restoreState is not given any state by this default.
		return null
	}

	/**
	 * Restore any instance state associated with this adapter and its pages
	 * that was previously saved by [saveState].
	 *
	 * @param state State previously saved
	 * @param loader A ClassLoader that should be used to instantiate any restored objects
	 */
	open fun restoreState(state: Parcelable, loader: ClassLoader) {
	}

	/**
	 * Return the position of the item in the view. The default
	 * implementation returns -1.
	 *
	 * @param obj The object representing an item, previously returned
	 * by a call to [instantiateItem].
	 */
	open fun getItemPosition(obj: Any): Int {
		// -1 is returned for every object by default; an owner interpreting it must agree on what
		// -1 means, since no position constant is defined here.
		return -1
	}

	/**
	 * Notifies the registered observers that the data has changed.
	 */
	fun notifyDataSetChanged() {
		// Must run on the thread that owns the observing FlipView, since observers react
		// immediately.
		dataSetObservable.notifyChanged()
	}

	/**
	 * Registers an observer that is notified when the data changes.
	 */
	internal fun registerDataSetObserver(observer: DataSetObserver) {
		// Internal so only the FlipView in this module can attach; callers must unregister to
		// avoid leaking the view.
		dataSetObservable.registerObserver(observer)
	}

	/**
	 * Unregisters an observer previously registered with [registerDataSetObserver].
	 */
	internal fun unregisterDataSetObserver(observer: DataSetObserver) {
		dataSetObservable.unregisterObserver(observer)
	}
}
