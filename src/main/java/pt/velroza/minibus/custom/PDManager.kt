/*
 * Stores a status number and the last saved coordinates in the private shared-preferences file
 * pt.velroza.minibus. Every property access reads or writes that file directly, and this class
 * keeps no copy in memory.
 */
package pt.velroza.minibus.custom

import android.content.Context
import android.content.SharedPreferences

import pt.velroza.minibus.R

class PDManager(private var context: Context) {

    private val preferences: SharedPreferences = this.context.getSharedPreferences(
            "pt.velroza.minibus",
            Context.MODE_PRIVATE)

    var status: Long
        set(status) {
            val editor = this.preferences.edit()
            editor.putLong("KEY_STATUS", status)
            editor.apply()
        }
        get() = this.preferences
                .getLong("KEY_STATUS", 0)

    /**
     * Coordinates are stored as text. When none is saved, the getter returns the
     * stop_item_information string, which StopsAdapter treats as meaning no location.
     */
    var latitude: String
        set(latitude) {
            val editor = this.preferences.edit()
            editor.putString("KEY_LATITUDE", latitude)
            editor.apply()
        }
        get() = this.preferences
                .getString("KEY_LATITUDE", this.context.getString(R.string.stop_item_information))

    var longitude: String
        set(longitude) {
            val editor = this.preferences.edit()
            editor.putString("KEY_LONGITUDE", longitude)
            editor.apply()
        }
        get() = this.preferences
                .getString("KEY_LONGITUDE", this.context.getString(R.string.stop_item_information))
}
