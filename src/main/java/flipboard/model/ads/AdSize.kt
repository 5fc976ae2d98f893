package flipboard.model.ads

import app.store.JsonModel

/**
 * A size in pixels an ad is laid out at; 1x1 marks a full-bleed ad.
 */
class AdSize(val width: Int, val height: Int) : JsonModel()
