package flipboard.util

/**
 * What the TV subscription helper tells its listeners.
 */
sealed class ThanksEvent

/**
 * The user's TV eligibility changed, and the subscription's sections were removed.
 */
class ThanksEligibilityChanged : ThanksEvent()
