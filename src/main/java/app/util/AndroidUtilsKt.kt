/*
 * Collects small standalone helpers used across the app: compatibility wrappers that choose
 * between newer and older Android APIs, theme and resource lookups, view setters that tie
 * visibility to content, null, blank and empty conversions, float interpolation, intent readers
 * that consume the extra they read, RxJava scheduler shortcuts, and typed reads from untyped
 * JSON-style maps. None of the functions keeps state, so they can be called in any order. Each one
 * reads from its receiver or arguments and returns or sets a value directly. The JvmName
 * annotations give Java callers fixed names.
 */
@file:JvmName("AndroidUtilsKt")

package app.util

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

@ColorInt
fun Context.getColorCompat(@ColorRes resource: Int): Int {
    return ContextCompat.getColor(this, resource)
}

/**
 * On API 24 and up, the first entry of the configured locale list is the primary locale. Older
 * releases only have the single deprecated locale field.
 */
@Suppress("DEPRECATION")
val Configuration.localeCompat: Locale
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        locales.get(0)
    else {
        locale
    }

fun Context.getDrawableCompat(@DrawableRes drawableId: Int) = ContextCompat.getDrawable(this, drawableId)!!

fun String.toJsonRequestBody() = this.toRequestBody("text/json".toMediaType())

/**
 * uiMode is masked down to its night bits before the comparison, so other flags such as the UI
 * type don't change the result. An undefined night mode counts as not dark.
 */
@Suppress("DEPRECATION")
val Context.isInDarkTheme get() = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES



@Suppress("DEPRECATION")
fun PackageManager.isAppAvailable(packageName: String): Boolean {
    return try {
        // A package that is installed but disabled gives false, the same as a missing one, whose
        // lookup throws NameNotFoundException.
        getApplicationInfo(packageName, 0).enabled
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

/**
 * A null sequence gives false instead of throwing, and the comparison with true turns the nullable
 * result into a plain Boolean.
 */
fun containsText(sequence: CharSequence?, other: CharSequence, ignoreCase: Boolean = false): Boolean =
    sequence?.contains(other, ignoreCase) == true

fun SharedPreferences.getString(key: String) = getString(key, null)

fun SharedPreferences.getStringSet(key: String) = getStringSet(key, null)

/**
 * Sets the given text on the [TextView].
 * If the new text is null or blank, the [TextView] will be hidden.
 */
fun TextView.setTextAndVisibility(text: CharSequence?) {
    setText(text)
    // Whitespace-only text is still set on the view, but the view is hidden.
    visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
}

/** [TextView.setTextAndVisibility] with the view passed first. */
@JvmName("setTextAndVisibilityOf")
fun setTextAndVisibility(view: TextView, text: CharSequence?) = view.setTextAndVisibility(text)

fun ImageView.setImageDrawableAndVisibility(drawable: Drawable?) {
    visibility = if (drawable == null) View.GONE else View.VISIBLE
    setImageDrawable(drawable)
}

/**
 * Resource id 0 is used as the no-string marker, so it returns null without a lookup.
 */
fun Context.getStringOrNull(resId: Int) = if (resId == 0) null else getString(resId)

@ColorInt
fun Context.getThemeColor(@AttrRes resource: Int): Int {
    val value = TypedValue()
    // Passing true for resolveRefs follows attribute references through to the final value, whose
    // data field holds the colour.
    theme.resolveAttribute(resource, value, true)
    return value.data
}

fun Context.getThemeBoolean(@AttrRes resource: Int, default: Boolean = false): Boolean {
    val value = TypedValue()
    theme.resolveAttribute(resource, value, true)
    // The attribute is read again from the resource it resolved to. The default covers a style
    // that lacks it, and the TypedArray is recycled right after the read.
    val styledAttributes = obtainStyledAttributes(value.resourceId, intArrayOf(resource))
    return styledAttributes.getBoolean(0, default).also { styledAttributes.recycle() }
}

fun <T : CharSequence> T.toNullIfBlank(): T? = if (isBlank()) null else this

val <T : Collection<*>> T.toNullIfEmpty get() = if (this.isEmpty()) null else this

val <T> Collection<T>?.isNotNullOrEmpty get() = !this.isNullOrEmpty()

/** [isNotNullOrEmpty] with the collection passed in. */
@JvmName("isCollectionNotNullOrEmpty")
fun <T> isNotNullOrEmpty(collection: Collection<T>?): Boolean = collection.isNotNullOrEmpty

/**
 * For example, amount 0.25, start 10 and stop 30 gives 10 + 0.25 × 20 = 15. Amounts outside 0..1
 * extrapolate past the ends.
 */
fun lerp(amount: Float, start: Float, stop: Float) = start + amount * (stop - start)

/**
 * Undoes lerp: value 15, a 10 and b 30 gives 0.25. When a equals b, the float division gives NaN
 * or infinity.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun inverseLerp(value: Float, a: Float, b: Float): Float = (value - a) / (b - a)

fun isSamePrefix(string1: String?, string2: String?) = string1 != null && string2 != null &&
        !string2.contains(string1.take(20), ignoreCase = true) &&
        !string1.contains(string2.take(20), ignoreCase = true)

/**
 * The extra is removed after it is read, so a second call on the same intent returns null.
 */
fun Intent.getAndClearStringExtra(key: String): String? =
    getStringExtra(key).also { removeExtra(key) }

/**
 * A second call on the same intent returns defaultValue.
 */
fun Intent.getAndClearIntExtra(name: String, defaultValue: Int): Int =
    getIntExtra(name, defaultValue).also { removeExtra(name) }

fun Intent.getAndClearBundleExtra(key: String): Bundle? =
    getBundleExtra(key).also { removeExtra(key) }

/**
 * The observeOn variants move downstream emissions to the named scheduler, while the subscribeOn
 * variants pick where the upstream subscription runs.
 */
fun <T : Any> Observable<T>.observeOnMainThread(): Observable<T> = observeOn(AndroidSchedulers.mainThread())
fun <T : Any> Observable<T>.observeOnComputation(): Observable<T> = observeOn(Schedulers.computation())
fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())
fun <T : Any> Observable<T>.subscribeOnMainThread(): Observable<T> = subscribeOn(AndroidSchedulers.mainThread())
fun <T : Any> Observable<T>.subscribeOnComputation(): Observable<T> = subscribeOn(Schedulers.computation())
fun <T : Any> Observable<T>.observeOnIo(): Observable<T> = observeOn(Schedulers.io())

/**
 * The JSON object under [key]; an absent or non-object value gives an empty map.
 */
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.getMap(key: String): Map<String, Any?> = this[key] as? Map<String, Any?> ?: emptyMap()

/**
 * Only a real Boolean counts, so a string such as "true" falls back to default.
 */
fun Map<String, Any?>.getBoolean(key: String, default: Boolean): Boolean = this[key] as? Boolean ?: default

/**
 * The value under [key] when it is a [T], else [default].
 */
inline fun <reified T> Map<String, Any?>.getTypedValue(key: String, default: T): T = this[key] as? T ?: default

/**
 * Whether the display is tablet sized: its smallest width is at least 600dp.
 */
val Context.isTabletDisplay: Boolean
    get() = resources.configuration.smallestScreenWidthDp >= 600
