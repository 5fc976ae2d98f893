/*
 * Loads the content guide from a static file cache, keeps its editions and current edition, and
 * emits each valid guide to subscribers. Language and locale choices live in settings preferences,
 * where the value "use_system_default" removes the key so the getters fall back to the system. The
 * edition picker reads the editions of the last successful load, so before one it offers only the
 * system default; a choice writes both preferences, sets currentEdition and starts a new load.
 */
package flipboard.service

import android.content.Context
import android.content.DialogInterface
import android.util.Log
import app.main.R
import app.store.JsonHelper
import app.events.AdSubscriber
import app.events.SubjectHolder
import app.events.ValueHolder
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.app.LocaleOverride
import flipboard.model.ConfigContentGuide
import flipboard.model.ConfigEdition
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Observable
import java.util.Locale

object ContentGuideManager {
    @JvmStatic
    val contentGuideSubject = SubjectHolder<ContentGuideHolder>()
    /**
     * Empty until a load yields a valid guide; replaced on each valid load.
     */
    private var editions: List<ConfigEdition> = emptyList()

    @JvmStatic
    var currentEdition: ConfigEdition? = null

    @JvmStatic
    fun fetchContentGuide(): Observable<ValueHolder<ConfigContentGuide?>> {
        return StaticFileCache.getInstance(FeedSource.CONTENT_GUIDE).load()
                .map {
                    val data = (it as? ByteData)?.data
                    // The guide goes inside a ValueHolder because RxJava 3 cannot emit null items.
                    ValueHolder(if (data != null) {
                        val guide = JsonHelper.fromBytes(data,
                                ConfigContentGuide::class.java)
                        // A guide with missing or empty sections or editions counts as invalid and
                        // becomes a null value.
                        if (guide?.sections.isNullOrEmpty()
                                || guide?.editions.isNullOrEmpty()) {
                            null
                        } else {
                            guide
                        }
                    } else {
                        null
                    })
                }
                .doOnNext {
                    val configContentGuide = it.value
                    // A null value leaves editions, currentEdition and the subject untouched.
                    if (configContentGuide != null) {
                        editions = configContentGuide.editions
                        // Null when no edition in the guide is flagged as current.
                        currentEdition = configContentGuide.editions.firstOrNull { edition -> edition.currentEdition }
                        contentGuideSubject.emit(ContentGuideHolder(configContentGuide))
                    }
                }
                .doOnError { e ->
                    val log = StaticFileCache.logger
                    if (log.isEnabled) {
                        val tag = if (log == FlipLog.main) {
                            FlipLog.tag
                        } else {
                            "${FlipLog.tag}: ${log.name}"
                        }
                        val message = "[${FeedSource.CONTENT_GUIDE.filename}] Error parsing file"
                        if (e == null) {
                            Log.d(tag, message)
                        } else {
                            Log.d(tag, message, e)
                        }
                    }
                }
    }

    @JvmStatic
    fun getContentGuideLanguage(): String {
        // With no stored value, falls back to the system locale's language.
        return AppPreferences.settingsPreferences
                .getString("content_guide_language", null)
                ?: return Locale.getDefault().language
    }

    @JvmStatic
    fun getContentGuideLocale(): String {
        return AppPreferences.settingsPreferences
                .getString("content_guide_locale", null)
                ?: return LocaleOverride.currentLocaleTag
    }

    @JvmStatic
    fun setContentGuideLanguage(value: String?) {
        with(AppPreferences.settingsPreferences.edit(), {
            // The sentinel removes the key, so the getter falls back to the system value.
            if (value == "use_system_default") {
                remove("content_guide_language")
            } else {
                putString("content_guide_language", value)
            }
            apply()
        })
    }

    @JvmStatic
    fun setContentGuideLocale(value: String?) {
        with(AppPreferences.settingsPreferences.edit(), {
            if (value == "use_system_default") {
                remove("content_guide_locale")
            } else {
                putString("content_guide_locale", value)
            }
            apply()
        })
    }

    @JvmStatic
    @JvmOverloads
    fun showEditionPickerDialog(context: Context, onChanged:(() -> Unit)? = null) {
        // A synthetic entry whose sentinel values make the setters clear both preferences.
        val systemEdition = ConfigEdition().apply {
            displayName = context.getString(R.string.edition_system_default)
            language = "use_system_default"
            locale = "use_system_default"
        }
        val editionsToPresent = editions.toMutableList().also {
            // Placed at index 0, so a dialog index of n maps to editions[n - 1] for n of 1 or
            // more.
            it.add(0, systemEdition)
        }
        val items = editionsToPresent.map { edition ->
            edition.displayName.orEmpty()
        }.toTypedArray()
        // Example: editions [A, B] with B flagged current give the list [System, A, B] and
        // preselect index 2; with none flagged, index 0 is preselected.
        val (index, previousEdition) = editionsToPresent.
        withIndex().
        firstOrNull { it.value.currentEdition == true} ?:
                IndexedValue(0, systemEdition)
        MaterialAlertDialogBuilder(context).setTitle(R.string.edition_picker_title).setSingleChoiceItems(items, index,
                DialogInterface.OnClickListener { dialog, which ->

                    previousEdition.currentEdition = false
                    // The dialog index addresses editionsToPresent, which includes the system
                    // entry.
                    val selectedEdition = editionsToPresent[which]
                    selectedEdition.currentEdition = true
                    setContentGuideLanguage(selectedEdition.language)
                    setContentGuideLocale(selectedEdition.locale)
                    currentEdition = selectedEdition
                    onChanged?.invoke()
                    // On a valid load, currentEdition is set again from the new guide's flags.
                    fetchContentGuide().subscribe(AdSubscriber())
                    FlipboardManager.instance.user.resetRecommendedBoards()
                    dialog.dismiss()
                }).show()
    }

}
