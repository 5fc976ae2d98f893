/*
 * An onboarding state variant that is constructed with a shouldFlag Boolean argument.
 */
package onboarding

class FlaggedOnboardingState(shouldFlag: Boolean) : OnboardingState()
