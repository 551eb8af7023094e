/*
 * Stand-in for the minibus web API, a server outside the app that can't be had here: a small HTTP
 * server on this machine answering the app's GET routes (status, lines, stops?line_id=,
 * circuit?line_id=, buses?line_id=, buses?stop_id=) with {"payload": [...]}, each built from the
 * sample town in town.json and the request. Unknown routes or ids answer 404. Runs inside the
 * tests' JVM: town can be edited, requests read back, and a route made to fail.
 */
package api

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

class ApiServer(port: Int, private val route: String, data: File = File("stubs/api/town.json")) {

    var town: JsonObject = JsonParser.parseString(data.readText()).asJsonObject
    /** Each request as route and query, e.g. "stops?line_id=1". */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    /** Requests whose route starts with this answer 500. */
    @Volatile var failing: String? = null

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix(route)
            val query = exchange.requestURI.query
            val request = if (query == null) path else "$path?$query"
            requests.add(request)
            val failed = failing?.let { request.startsWith(it) } == true
            val payload = if (failed) null else answer(path, query)
            val body = JsonObject().apply {
                if (payload != null) add("payload", payload) else addProperty("error", "no answer for $request")
            }.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (failed) 500 else if (payload == null) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun lines() = town.getAsJsonArray("lines").map { it.asJsonObject }

    private fun line(id: String?) = lines().firstOrNull { it.get("id").asString == id }

    private fun answer(path: String, query: String?): JsonArray? {
        val (key, value) = query?.split("=", limit = 2)?.let { it[0] to it.getOrNull(1) } ?: (null to null)
        return when {
            query == null && path == "status" ->
                array(listOf(JsonObject().apply { add("last_updated", town.get("last_updated")) }))
            query == null && path == "lines" -> array(lines().map { summary(it) })
            path == "stops" && key == "line_id" ->
                line(value)?.getAsJsonArray("stops")?.sortedBy { it.asJsonObject.get("sequence").asInt }?.let { array(it) }
            path == "circuit" && key == "line_id" -> line(value)?.getAsJsonArray("circuit")
            path == "buses" && key == "line_id" -> line(value)?.getAsJsonArray("buses")
            path == "buses" && key == "stop_id" -> lines().firstOrNull { line ->
                line.getAsJsonArray("stops").any { it.asJsonObject.get("id").asString == value }
            }?.getAsJsonArray("buses")
            else -> null
        }
    }

    /** A line as the lines route gives it: its own fields and the counts of its buses and stops. */
    private fun summary(line: JsonObject) = line.deepCopy().apply {
        addProperty("number_bus", (remove("buses") as JsonArray).size())
        addProperty("number_stops", (remove("stops") as JsonArray).size())
        remove("circuit")
    }

    private fun array(items: List<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }
}
