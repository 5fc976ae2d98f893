package flipboard.model

import app.store.JsonModel

class TrackingEvents(val tracking: List<Tracking>?) : JsonModel()
