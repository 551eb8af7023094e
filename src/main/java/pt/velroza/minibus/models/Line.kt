/*
 * Describes one transit line with its display data, counts, map centre and a list of Notification
 * objects, built from JSON or from a Parcel. The JSON constructor reads fixed keys such as
 * number_bus, number_stops and schedule_info, then converts each entry of the notifications array;
 * a missing key throws JSONException. The parcel code writes the scalar fields in a fixed order
 * and ends with the notification list, and the private constructor must read them back in that
 * same order.
 */
package pt.velroza.minibus.models

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Line : Parcelable {
    var id: Int = 0
    var name: String
    var code: String
    var detail: String
    var color: String
    var active: String
    var zoom: Int = 0
    var buses: Int = 0
    var stops: Int = 0
    var schedule: String
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var notifications: ArrayList<Notification> = ArrayList()

    @Throws(JSONException::class)
    constructor(value: JSONObject) {
        id = value.getInt("id")
        name = value.getString("name")
        code = value.getString("code")
        detail = value.getString("detail")
        color = value.getString("color")
        active = value.getString("active")
        zoom = value.getInt("zoom")
        buses = value.getInt("number_bus")
        stops = value.getInt("number_stops")
        schedule = value.getString("schedule_info")
        latitude = value.getDouble("lat")
        longitude = value.getDouble("lng")

        // This local shadows the field of the same name, which is why the loop adds through
        // this.notifications; an empty array leaves the list empty.
        val notifications: JSONArray = value.getJSONArray("notifications")

        for (i in 0 until notifications.length()) {
            this.notifications.add(Notification(notifications.getJSONObject(i)))
        }
    }

    private constructor(parcel: Parcel) {
        id = parcel.readInt()
        name = parcel.readString()
        code = parcel.readString()
        detail = parcel.readString()
        color = parcel.readString()
        active = parcel.readString()
        zoom = parcel.readInt()
        buses = parcel.readInt()
        stops = parcel.readInt()
        schedule = parcel.readString()
        latitude = parcel.readDouble()
        longitude = parcel.readDouble()
        notifications = ArrayList()
        // readList appends into the given list, creating each element through the class loader of
        // Notification so its CREATOR is found, matching the writeList at the end of
        // writeToParcel.
        parcel.readList(notifications, Notification::class.java.classLoader)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
        dest.writeString(code)
        dest.writeString(detail)
        dest.writeString(color)
        dest.writeString(active)
        dest.writeInt(zoom)
        dest.writeInt(buses)
        dest.writeInt(stops)
        dest.writeString(schedule)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        dest.writeList(notifications)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Line> = object : Parcelable.Creator<Line> {
            override fun createFromParcel(parcel: Parcel): Line = Line(parcel)

            override fun newArray(size: Int): Array<Line?> = arrayOfNulls(size)
        }
    }
}
