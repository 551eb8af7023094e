/*
 * Keeps the generic map type so Gson can rebuild stop lists keyed by Int.
 */
package pt.velroza.minibus.services

import com.google.gson.reflect.TypeToken
import pt.velroza.minibus.models.Stop

class StopsTypeToken : TypeToken<HashMap<Int, ArrayList<Stop>>>()
