/*
 * JSON model describing one vendor's verification script, URL, key and parameters.
 */
package flipboard.model

import app.store.JsonModel

class VendorVerification(
    val script: String?,
    val url: String?,
    val vendorKey: String?,
    val verificationParameters: String?
) : JsonModel()
