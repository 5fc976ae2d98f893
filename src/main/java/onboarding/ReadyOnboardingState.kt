/*
 * A further onboarding state variant that also carries no data.
 */
package onboarding

class ReadyOnboardingState : OnboardingState()
