/*
 * Holds one stop's id, name, coordinates and sequence position. It can be built from a JSON object
 * or rebuilt from a Parcel. CREATOR is the entry point Android uses to rebuild it after it has
 * been passed in a Bundle or Intent.
 */
package pt.velroza.minibus.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

class Stop : Parcelable
{
    var id = 0
    var name: String
    var latitude = 0.0
    var longitude = 0.0
    var sequence = 0

    // Every key must be present with a matching type, or getInt, getString or getDouble throws
    // JSONException.
    constructor(value: JSONObject)
    {
        this.id = value.getInt("id")
        this.sequence = value.getInt("sequence")
        this.name = value.getString("name")
        this.latitude = value.getDouble("lat")
        this.longitude = value.getDouble("lng")
    }

    private constructor(parcel: Parcel)
    {
        id = parcel.readInt()
        sequence = parcel.readInt()
        name = parcel.readString()
        latitude = parcel.readDouble()
        longitude = parcel.readDouble()
    }

    override fun describeContents(): Int
    {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int)
    {
        // The order here must match the private Parcel constructor read for read, or fields come
        // back shifted.
        dest.writeInt(id)
        dest.writeInt(sequence)
        dest.writeString(name)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }

    companion object
    {
        @JvmField
        val CREATOR: Parcelable.Creator<Stop> = object : Parcelable.Creator<Stop>
        {
            override fun createFromParcel(parcel: Parcel): Stop
            {
                return Stop(parcel)
            }

            override fun newArray(size: Int): Array<Stop?>
            {
                return arrayOfNulls(size)
            }
        }
    }
}
