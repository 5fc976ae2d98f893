/*
 * JSON model for a VAST ad document; its single Ad may be null.
 */
package flipboard.model

import app.store.JsonModel

class Vast(val Ad: VastAd?) : JsonModel()
