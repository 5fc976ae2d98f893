/*
 * Sealed base class: its subclasses in this package make up the onboarding states.
 */
package onboarding

sealed class OnboardingState
