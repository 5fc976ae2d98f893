/*
 * Magazine visibility whose key is both its JSON name and its text.
 */
package flipboard.service

import com.google.gson.annotations.SerializedName

enum class MagazineVisibility(val key: String) {
    @SerializedName("public") publicMagazine("public"),
    @SerializedName("private") privateMagazine("private");

    override fun toString(): String {
        return key
    }
}
