/*
 * A server answer carrying a mutable list of magazines, null until set.
 */
package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

class MagazineListResult : FlipboardBaseResponse() {
    @JvmField
    var magazines: MutableList<Magazine>? = null
}
