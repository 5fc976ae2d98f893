package flipboard.activities

/**
 * What the login screen reported back: its result code, whether it ended with RESULT_OK, whether a
 * user is signed in after it, and whether that user's account already existed.
 */
class LoginResult(val resultCode: Int, val success: Boolean, val loggedIn: Boolean, val loggedIntoExistingAccount: Boolean)
