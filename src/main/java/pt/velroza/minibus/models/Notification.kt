/*
 * Holds a status and message pair attached to a Line, built from a JSON object or restored from a
 * Parcel. Both constructors assign both fields, so the default strings never survive construction;
 * the parcel order is status then message on both sides.
 */
package pt.velroza.minibus.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

class Notification : Parcelable {
    var status: String = "Notification Status"
    var message: String = "Notification Message"

    @Throws(JSONException::class)
    constructor(value: JSONObject) {
        // Either key missing throws JSONException, which also aborts the Line being built.
        status = value.getString("status")
        message = value.getString("message")
    }

    private constructor(parcel: Parcel) {
        status = parcel.readString()
        message = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(status)
        dest.writeString(message)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Notification> = object : Parcelable.Creator<Notification> {
            override fun createFromParcel(parcel: Parcel): Notification = Notification(parcel)

            override fun newArray(size: Int): Array<Notification?> = arrayOfNulls(size)
        }
    }
}
