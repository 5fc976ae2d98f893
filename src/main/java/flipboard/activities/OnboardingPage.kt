/*
 * Lists the onboarding pages in display order, each pairing a header string, a subhead string and
 * an image drawable.
 */
package flipboard.activities

import app.R

internal enum class OnboardingPage constructor(val headerTextResId: Int, val subheadTextResId: Int, val imageDrawableResId: Int) {
    PAGE_1(R.string.new_in_market_onboarding_message_1, R.string.new_in_market_onboarding_message_2, R.drawable.intro_1_collect),
    PAGE_2(R.string.new_in_market_onboarding_message_3, R.string.new_in_market_onboarding_message_4, R.drawable.intro_2_share)
}
