package flipboard.model

import app.store.JsonModel

/**
 * The tracking events of a VAST video; the element name keeps the VAST capitalisation.
 */
class TrackingEvents(val Tracking: List<Tracking>?) : JsonModel()
