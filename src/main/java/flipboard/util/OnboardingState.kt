/*
 * Keeps the onboarding state as an int in app preferences under one key. A missing key reads as 1,
 * a negative stored value is rewritten to 1, and reset removes the key so the next read yields 1.
 */
package flipboard.util

import flipboard.service.FlipboardManager

object OnboardingState {

    @JvmStatic
    fun resetOnboardingState() {
        removePref(PREF_KEY_ONBOARDING_STATE)
    }

    @JvmStatic
    fun getOnboardingState(): Int {
        var onboardingState: Int = getIntPref(PREF_KEY_ONBOARDING_STATE, 1)
        // a negative stored value is reset to the default
        if (onboardingState <= -1) {
            putIntPref(PREF_KEY_ONBOARDING_STATE, 1)
            onboardingState = 1
        }
        return onboardingState
    }

    private fun getIntPref(key: String, defaultVal: Int): Int {
        return FlipboardManager.instance.appPreferences.getInt(key, defaultVal)
    }

    private fun removePref(key: String) {
        FlipboardManager.instance.appPreferences.edit().remove(key).apply()
    }

    @JvmStatic
    fun setOnboardingState(value: Int) {
        putIntPref(PREF_KEY_ONBOARDING_STATE, value)
    }

    private fun putIntPref(key: String, value: Int) {
        FlipboardManager.instance.appPreferences.edit().putInt(key, value).apply()
    }

    private const val PREF_KEY_ONBOARDING_STATE = "flipboard.app.PREF_KEY_ONBOARDING_STATE"
}
