/*
 * TypeToken subclass that fixes the type argument to List<String> for code that needs the full
 * generic type.
 */
package flipboard.service

import app.store.TypeToken

class StringListTypeToken : TypeToken<List<String>>()
