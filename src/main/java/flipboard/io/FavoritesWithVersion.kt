package flipboard.io

import app.store.JsonModel
import flipboard.model.FeedSection

/** Favorite sections together with their version. */
internal class FavoritesWithVersion(
        val value: List<FeedSection>?,
        val version: Int) : JsonModel()
