/*
 * TypeToken subclass that fixes the type argument to Map<String, Any> for code that needs the full
 * generic type.
 */
package flipboard.service

import app.store.TypeToken

class StringObjectMapTypeToken : TypeToken<Map<String, Any>>()
