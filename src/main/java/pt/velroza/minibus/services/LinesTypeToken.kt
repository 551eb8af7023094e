/*
 * Keeps the generic list type so Gson can rebuild a list of lines.
 */
package pt.velroza.minibus.services

import com.google.gson.reflect.TypeToken
import pt.velroza.minibus.models.Line

class LinesTypeToken : TypeToken<ArrayList<Line>>()
