package flipboard.model.flapresponse

/**
 * On failure the server may send its current favorites, and says whether the limit was reached.
 */
class AddFavoritesResponse : FlipboardBaseResponse() {
    var favorites: FavoritesResponse? = null
    var maxReached: Boolean = false
}
