package flipboard.model

import app.store.JsonModel

class DfpAdSize(val width: Int, val height: Int) : JsonModel()
