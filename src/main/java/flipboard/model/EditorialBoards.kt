/*
 * Declares no fields of its own beyond what JsonModel supplies.
 */
package flipboard.model

import app.store.JsonModel

class EditorialBoards : JsonModel()
