/*
 * One allowed ad size from the server, given as height then width.
 */
package flipboard.model

import app.store.JsonModel

class DfpAdSize(val height: Int, val width: Int) : JsonModel()
