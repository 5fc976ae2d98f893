/*
 * Adds no fields of its own to JsonModel.
 */
package flipboard.model

import app.store.JsonModel

class MyListResult : JsonModel()
