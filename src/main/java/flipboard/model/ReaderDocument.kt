package flipboard.model

import android.os.Parcel
import android.os.Parcelable
import app.store.JsonHelper
import app.store.JsonModel

/**
 * An article as the reader view gets it; the document is handed to the reader page as JSON. It
 * travels between screens as its JSON text.
 */
class ReaderDocument(val payload: Payload?) : JsonModel(), Parcelable {

    class Payload(val document: Map<String, Any>?) : JsonModel()

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(JsonHelper.toJson(this))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ReaderDocument> = object : Parcelable.Creator<ReaderDocument> {
            override fun createFromParcel(parcel: Parcel): ReaderDocument? =
                JsonHelper.fromJson(parcel.readString(), ReaderDocument::class.java)

            override fun newArray(size: Int): Array<ReaderDocument?> = arrayOfNulls(size)
        }
    }
}
