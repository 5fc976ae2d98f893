/*
 * Holds metric strings for each ad event, such as comment, flip, like, share, display and playback
 * progress, read from JSON and passed between Android components as a Parcelable. The playback
 * percentage values are private and read only through getImpressionForPosition, which accepts
 * either a quartile index or a percentage. writeToParcel and Creator.createFromParcel move every
 * field as a plain string in the constructor's parameter order. Parcel strings are read back by
 * position, so a field added or moved must keep the same place in the constructor, the writer and
 * the reader.
 */
package flipboard.model

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import app.store.JsonModel

@SuppressLint("ParcelCreator")
class AdMetricValues(
        val comment: String?,
        val flip: String?,
        val like: String?,
        val share: String?,
        val unfollow: String?,
        val follow: String?,
        val display: String?,
        val viewed: String?,
        val tap_to_expand: String?,
        private val playback_percent_0: String?,
        private val playback_percent_25: String?,
        private val playback_percent_50: String?,
        private val playback_percent_75: String?,
        private val playback_percent_100: String?,
        val playback_duration: String?,
        val loops: String?,
        val collapse: String?,
        val pause: String?,
        val resume: String?,
        val rewind: String?,
        var ad_unsafe_position: String?
) : JsonModel(), Parcelable {
    /**
     * Takes either a quartile index 1 to 4 or a percentage 25 to 100, so 2 and 50 both give
     * playback_percent_50; 0 is both forms and maps to playback_percent_0, and any other value,
     * such as 10, throws.
     */
    fun getImpressionForPosition(position: Int): String? {
        return when (position) {
            0 -> playback_percent_0
            1, 25 -> playback_percent_25
            2, 50 -> playback_percent_50
            3, 75 -> playback_percent_75
            4, 100 -> playback_percent_100
            else -> throw RuntimeException("Unsupported playback_percent")
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the constructor order, which createFromParcel relies on when
     * reading positionally.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(comment)
        dest.writeString(flip)
        dest.writeString(like)
        dest.writeString(share)
        dest.writeString(unfollow)
        dest.writeString(follow)
        dest.writeString(display)
        dest.writeString(viewed)
        dest.writeString(tap_to_expand)
        dest.writeString(playback_percent_0)
        dest.writeString(playback_percent_25)
        dest.writeString(playback_percent_50)
        dest.writeString(playback_percent_75)
        dest.writeString(playback_percent_100)
        dest.writeString(playback_duration)
        dest.writeString(loops)
        dest.writeString(collapse)
        dest.writeString(pause)
        dest.writeString(resume)
        dest.writeString(rewind)
        dest.writeString(ad_unsafe_position)
    }

    class Creator : Parcelable.Creator<AdMetricValues> {
        override fun createFromParcel(parcel: Parcel): AdMetricValues {
            // Reads the 21 strings back positionally, one per constructor parameter, in the order
            // writeToParcel wrote them.
            return AdMetricValues(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString())
        }

        override fun newArray(size: Int): Array<AdMetricValues?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AdMetricValues> = Creator()
    }
}
