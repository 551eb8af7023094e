/*
 * Holds one bus position and arrival estimate, built either from a JSON object or from a Parcel so
 * it can be passed between Android components. The JSON constructor maps next_stop to next and eta
 * to estimate, and any missing or mistyped key makes it throw JSONException.
 */
package pt.velroza.minibus.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

class Bus : Parcelable {
    var id: Int = 0
    var name: String
    var next: Int = 0
    var estimate: Int = 0
    var latitude: Double = 0.0
    var longitude: Double = 0.0

    @Throws(JSONException::class)
    constructor(value: JSONObject) {
        id = value.getInt("id")
        name = value.getString("name")
        next = value.getInt("next_stop")
        estimate = value.getInt("eta")
        latitude = value.getDouble("lat")
        longitude = value.getDouble("lng")
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (id, name, next, estimate,
     * latitude, longitude); changing one side alone misreads every later field.
     */
    private constructor(parcel: Parcel) {
        id = parcel.readInt()
        name = parcel.readString()
        next = parcel.readInt()
        estimate = parcel.readInt()
        latitude = parcel.readDouble()
        longitude = parcel.readDouble()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
        dest.writeInt(next)
        dest.writeInt(estimate)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Bus> = object : Parcelable.Creator<Bus> {
            override fun createFromParcel(parcel: Parcel): Bus = Bus(parcel)

            override fun newArray(size: Int): Array<Bus?> = arrayOfNulls(size)
        }
    }
}
