package flipboard.model.flapresponse

class CheckEmailResponse : FlipboardBaseResponse() {
    /** The address can make a new account: it is an email address and no account has it. */
    var valid: Boolean = false
}
