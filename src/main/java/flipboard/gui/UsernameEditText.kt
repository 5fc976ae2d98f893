/*
 * Validates a username as the user types, combining local format rules with a server availability
 * check. Every text change clears the last server response, revalidates and notifies
 * onStateChanged. Text that fully matches the strict pattern is debounced by 500 ms and sent to
 * checkUsername. Its response is stored and triggers another validation. switchMap drops the
 * request for older text when newer text arrives, so only the latest name's answer is applied.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import app.core.R
import app.events.AdSubscriber
import com.jakewharton.rxbinding4.widget.textChanges
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class UsernameEditText(context: Context, attrs: AttributeSet) : FLEditText(context, attrs) {
    private val colorGrayLazy = bindColor(R.color.gray)
    private val colorRedLazy = bindColor(R.color.red)
    private var checkResponse: CheckUsernameResponse? = null
    var onStateChanged: () -> Unit = {}
    var allowEmptyInput = false
        set(value) {
            field = value
            validate()
            onStateChanged()
        }

    /**
     * Stays true until the first validate() runs.
     */
    private var isValidState = true // valid by default

    private val colorGray get() = colorGrayLazy.value
    private val colorRed get() = colorRedLazy.value

    init {
        // Asks the keyboard for ASCII input, which matches the pattern's character set.
        setImeOptions(EditorInfo.IME_FLAG_FORCE_ASCII)

        textChanges()
                .doOnNext {
                    checkResponse = null
                    validate()
                    onStateChanged()
                }
                .filter { isValidUsername(it) }
                .debounce(500, TimeUnit.MILLISECONDS)
                .switchMap { username ->
                    FlipboardManager.instance.checkUsername(username.toString())
                            .doOnNext { response ->
                                checkResponse = response
                                validate()
                                onStateChanged()
                            }
                }
                .subscribe(AdSubscriber())
    }

    private fun applyHelperText(isValid: Boolean, helperTextResId: Int, colorOverride: Int? = null) {
        setHelperText(context.getString(helperTextResId))
        // An override color wins over the valid/invalid choice. The "checking" state uses it to
        // show gray while still reporting invalid.
        helperTextColor = colorOverride ?: if (isValid) colorGray else colorRed
    }

    /**
     * Returns true for valid usernames, for the current user's own username, and for empty input if allowEmptyInput is set.
     */
    override fun validate(): Boolean {
        val username = text.toString()

        isValidState = when {
            // The user's own current username is accepted first, so no server check is needed.
            username == FlipboardManager.instance.user.getAccountUsername("flipboard") -> true.also {
                applyHelperText(true, R.string.username_helper_current)
            }

            username.isEmpty() && allowEmptyInput -> true.also {
                applyHelperText(true, R.string.username_helper_empty_allowed)
            }

            username.isEmpty() && !allowEmptyInput -> false.also {
                applyHelperText(false, R.string.username_helper_empty)
            }

            // Length is checked before the pattern. So "ab" reports too short, while "a-b" passes
            // the length checks and reports invalid characters.
            username.length < 3 -> false.also {
                applyHelperText(false, R.string.username_helper_too_short)
            }

            username.length > 15 -> false.also {
                applyHelperText(false, R.string.username_helper_too_long)
            }

            !isValidUsername(username) -> false.also {
                applyHelperText(false, R.string.username_helper_invalid_characters)
            }

            // A missing response, or one for different text, means the check is still pending.
            username != checkResponse?.username -> false.also {
                applyHelperText(false, R.string.username_helper_checking, colorGray)
            }

            // The name is reported as taken unless the response says available is true, so a null
            // value also counts as taken.
            checkResponse?.available != true -> false.also {
                applyHelperText(false, R.string.username_helper_taken)
            }

            else -> true.also {
                applyHelperText(true, R.string.username_helper_available)
            }
        }

        return isValidState
    }

    /**
     * Returns the result cached by the last validate() without recomputing it.
     */
    override fun isValid() = isValidState

    /**
     * Does not call validate() or onStateChanged. The helper text and isValid() reflect the new
     * response only after the next validate().
     */
    fun setCheckResponseOf(response: CheckUsernameResponse) {
        checkResponse = response
    }

    companion object {
        private val STRICT_PATTERN: Pattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")
        private val RELAXED_PATTERN: Pattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")

        val relaxedPattern get() = RELAXED_PATTERN

        /**
         * matches() requires the whole string to fit the pattern. For example, "user_1" is
         * accepted, while "ab" and "user name" are rejected.
         */
        fun isValidUsername(username: CharSequence): Boolean {
            return username.isNotBlank() && STRICT_PATTERN.matcher(username).matches()
        }
    }
}
