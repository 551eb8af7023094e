/*
 * Keeps the generic map type so Gson can rebuild circuit lists keyed by Int.
 */
package pt.velroza.minibus.services

import com.google.gson.reflect.TypeToken
import pt.velroza.minibus.models.Circuit

class CircuitsTypeToken : TypeToken<HashMap<Int, ArrayList<Circuit>>>()
