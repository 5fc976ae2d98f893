package flipboard.model

import app.store.JsonModel

/**
 * One creative of a VAST ad; only its linear (video) part is read.
 */
class Creative(val linear: Linear?) : JsonModel()
