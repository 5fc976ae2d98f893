package flipboard.model

import app.store.JsonModel

/**
 * One creative of a VAST ad; only its linear (video) part is read. Element names keep the VAST
 * capitalisation.
 */
class Creative(val Linear: Linear?) : JsonModel()
