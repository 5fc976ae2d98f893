/*
 * Declares no fields; it has only what JsonModel provides.
 */
package flipboard.model

import app.store.JsonModel

class SearchResultStream : JsonModel()
