/*
 * Holds one coordinate pair, read from the lat and lng keys of a JSON object or restored from a
 * Parcel. Both sides of the parcel code use the order latitude then longitude and must stay in
 * step.
 */
package pt.velroza.minibus.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

class Circuit : Parcelable {
    var latitude: Double = 0.0
    var longitude: Double = 0.0

    @Throws(JSONException::class)
    constructor(value: JSONObject) {
        latitude = value.getDouble("lat")
        longitude = value.getDouble("lng")
    }

    private constructor(parcel: Parcel) {
        latitude = parcel.readDouble()
        longitude = parcel.readDouble()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes exactly two doubles, which is all the private constructor reads back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Circuit> = object : Parcelable.Creator<Circuit> {
            override fun createFromParcel(parcel: Parcel): Circuit = Circuit(parcel)

            override fun newArray(size: Int): Array<Circuit?> = arrayOfNulls(size)
        }
    }
}
