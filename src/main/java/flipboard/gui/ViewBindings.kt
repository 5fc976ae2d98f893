package flipboard.gui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Returns a property delegate that looks up the view with [id] in [this] activity.
 */
fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> {
    // The property's owner is the activity itself, so the lookup runs against the activity that
    // holds the property.
    return viewBinding(id, activityViewFinder(this))
}

/**
 * Returns a property delegate that looks up the view with [id] in [this] view.
 */
fun <V : View> View.bindViewFromView(id: Int): ReadOnlyProperty<View, V> {
    return viewBinding(id, viewFinder(this))
}

/** [bindViewFromView] under the name views call it by. */
fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> = bindViewFromView(id)

/** [bindViewFromView] of the view [parent], for views that name the view they look in. */
fun <V : View> View.bindView(parent: View, id: Int): ReadOnlyProperty<View, V> = viewBinding<View, V>(id) { _, i -> parent.findViewById<View>(i) }

/**
 * Returns a property delegate that looks up the view with [id] in [this] view holder's item view.
 */
fun <V : View> RecyclerView.ViewHolder.bindViewFromHolder(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> {
    return viewBinding(id, holderViewFinder(this))
}

/** [bindViewFromHolder] under the name view holders call it by. */
fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> = bindViewFromHolder(id)


/**
 * The list keeps the order of ids, and an empty ids gives an empty list.
 */
fun <V : View> RecyclerView.ViewHolder.bindViews(vararg ids: Int): ReadOnlyProperty<RecyclerView.ViewHolder, List<V>> {
    return viewsBinding(ids, holderViewFinder(this))
}

/**
 * The message names both the id and the property so a missing view can be traced to its field.
 */
private fun throwViewNotFound(id: Int, desc: KProperty<*>): Nothing =
        throw IllegalStateException("View ID $id for '${desc.name}' not found.")

@Suppress("UNCHECKED_CAST")
private fun <T, V : View> viewBinding(id: Int, finder: (T, Int) -> View?): UnsafeLazy<T, V> {
    // A null lookup throws instead of yielding null. The cast to V is unchecked, so a view of the
    // wrong type fails where the value is used, not here.
    return UnsafeLazy({ thisRef, desc ->
        finder(thisRef, id) as V? ?: throwViewNotFound(id, desc)
    })
}

@Suppress("UNCHECKED_CAST")
private fun <T, V : View> viewsBinding(ids: IntArray, finder: (T, Int) -> View?): UnsafeLazy<T, List<V>> {
    // Ids are looked up in order, and the first missing one throws.
    return UnsafeLazy({ thisRef, desc ->
        ids.map { finder(thisRef, it) as V? ?: throwViewNotFound(it, desc) }
    })
}

/**
 * The receiver is the object that owns the delegated property, not the captured argument.
 */
private fun activityViewFinder(activity: Activity): Activity.(Int) -> View? = { findViewById(it) }
private fun viewFinder(view: View): View.(Int) -> View? = { findViewById(it) }
/**
 * The search runs under itemView, because the holder itself is not a view.
 */
private fun holderViewFinder(holder: RecyclerView.ViewHolder): RecyclerView.ViewHolder.(Int) -> View? = { itemView.findViewById(it) }

fun Context.bindColor(colorRes: Int): Lazy<Int> {
    // Resolved on first access, so the context must be able to reach its resources by then.
    return lazy { ContextCompat.getColor(this, colorRes) }
}

fun View.bindColorFromView(colorRes: Int): Lazy<Int> {
    return lazy { ContextCompat.getColor(this.context, colorRes) }
}

fun RecyclerView.ViewHolder.bindColorFromHolder(colorRes: Int): Lazy<Int> {
    return lazy { ContextCompat.getColor(this.itemView.context, colorRes) }
}

// The color, dimension and string bindings of views and view holders under the names their callers use.
fun View.bindColor(colorRes: Int): Lazy<Int> = bindColorFromView(colorRes)
fun RecyclerView.ViewHolder.bindColor(colorRes: Int): Lazy<Int> = bindColorFromHolder(colorRes)
fun View.bindDimen(dimenRes: Int): Lazy<Int> = bindDimenFromView(dimenRes)
fun View.bindString(stringRes: Int): Lazy<String> = bindStringFromView(stringRes)

fun Context.bindDimen(dimenRes: Int): Lazy<Int> {
    // getDimensionPixelSize rounds to whole pixels.
    return lazy { resources.getDimensionPixelSize(dimenRes) }
}

fun Resources.bindDimenFromResources(dimenRes: Int): Lazy<Int> {
    return lazy { getDimensionPixelSize(dimenRes) }
}

fun View.bindDimenFromView(dimenRes: Int): Lazy<Int> {
    return lazy { resources.getDimensionPixelSize(dimenRes) }
}

fun RecyclerView.ViewHolder.bindDimenFromHolder(dimenRes: Int): Lazy<Int> {
    return lazy { itemView.resources.getDimensionPixelSize(dimenRes) }
}

fun Context.bindInt(intRes: Int): Lazy<Int> {
    return lazy { resources.getInteger(intRes) }
}

fun Context.bindString(stringRes: Int): Lazy<String> {
    return lazy { getString(stringRes) }
}

fun View.bindStringFromView(stringRes: Int): Lazy<String> {
    return lazy { resources.getString(stringRes) }
}

fun RecyclerView.ViewHolder.bindStringFromHolder(stringRes: Int): Lazy<String> {
    return lazy { itemView.resources.getString(stringRes) }
}

// More names callers use for the bindings above.
fun <V : View> Activity.bind(id: Int): ReadOnlyProperty<Activity, V> = bindView(id)
fun <V : View> RecyclerView.ViewHolder.bindHolderView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> = bindViewFromHolder(id)
fun RecyclerView.ViewHolder.bindHolderDimen(dimenRes: Int): Lazy<Int> = bindDimenFromHolder(dimenRes)
fun View.bindDimension(dimenRes: Int): Lazy<Int> = bindDimenFromView(dimenRes)
fun dimenLazy(context: Context, dimenRes: Int): Lazy<Int> = context.bindDimen(dimenRes)
