/*
 * One VAST ad: its nullable creatives and impression URL lists.
 */
package flipboard.model

import app.store.JsonModel

class VastAd(val Creatives: List<Creative>?, val Impression: List<String>?) : JsonModel()
