package flipboard.activities

// Used to keep track of which step of the signup flow the user is on.
enum class SignUpStep(val index: Int, val usageName: String) {
    /**
     * Each index matches the step's position in the signup flow.
     */
    BUTTONS(0, "connect"),
    EMAIL_INPUT(1, "enter_credential"),
    DETAILS_INPUT(2, "create_profile")
}
