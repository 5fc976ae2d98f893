/*
 * TypeToken subclass that fixes the type argument to Map<String, *> for code that needs the full
 * generic type.
 */
package flipboard.service

import app.store.TypeToken

class StringAnyMapTypeToken : TypeToken<Map<String, *>>()
