package flipboard.model

import app.store.JsonModel

/**
 * One box of a gallery layout; only its place in the layout list is used.
 */
class GalleryCustomizations : JsonModel()
