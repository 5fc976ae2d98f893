/*
 * An onboarding state variant that carries no data at all.
 */
package onboarding

class IdleOnboardingState : OnboardingState()
