/*
 * Server answer with one eligibility flag beside the base success and error fields.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

class TvEligibleResponse : FlipboardBaseResponse() {
    var eligibility: Boolean = false
}
