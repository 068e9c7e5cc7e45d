// Stand-in for the analytics server, on the JDK's HttpServer and on loopback: it keeps the event packages it
// receives, hands out eltenix ids, serves the config and experiments of stubs/server/config.json (or of the
// JSON it is given), and answers an offer by choosing one of the experiment's groups, refusing one that has none.
package com.eltenix.analytics.stub

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StubServer(val data: JSONObject = JSONObject(File("stubs/server/config.json").readText())) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val eltenixIds = ConcurrentHashMap<String, Long>()
    private val groups = ConcurrentHashMap<String, String>()
    val packages = CopyOnWriteArrayList<JSONObject>()
    val offers = CopyOnWriteArrayList<Long>()

    /** How long an offer's answer is held back, in milliseconds. */
    @Volatile
    var offerDelay = 0L

    val address get() = "http://127.0.0.1:${server.address.port}"

    val events get() = packages.flatMap { p -> p.getJSONArray("events").let { a -> List(a.length()) { a.getJSONObject(it) } } }

    private fun experiments() = data.getJSONArray("experiments").let { a -> List(a.length()) { a.getJSONObject(it) } }

    private fun involved(eltenixId: Long) = JSONArray(groups.filterKeys { it.startsWith("$eltenixId/") }
        .map { (key, group) -> JSONObject().put("id", key.substringAfter('/').toLong()).put("group", group) })

    private fun route(path: String, answer: (JSONObject) -> JSONObject) = server.createContext(path) { exchange ->
        val reply = answer(JSONObject(exchange.requestBody.bufferedReader().readText())).toString().toByteArray()
        exchange.sendResponseHeaders(200, reply.size.toLong())
        exchange.responseBody.use { it.write(reply) }
    }

    init {
        route("/config") { body ->
            val id = eltenixIds.computeIfAbsent(body.getString("userId")) { eltenixIds.size + 1L }
            JSONObject().put("config", data.getJSONObject("config")).put("eltenixId", id).put("involved", involved(id))
        }
        route("/remote-config") { body ->
            val id = body.optLong("eltenixId")
            JSONObject().put("version", data.getString("version")).put("experiments", JSONArray(experiments().map {
                JSONObject(it.toString()).put("hasInvolvedGroup", groups.containsKey("$id/${it.getLong("id")}"))
            }))
        }
        route("/offer") { body ->
            Thread.sleep(offerDelay)
            val experimentId = body.getLong("experimentId").also { offers += it }
            val names = experiments().first { it.getLong("id") == experimentId }.optJSONObject("groups")?.keys()?.asSequence()?.sorted()?.toList().orEmpty()
            val chosen = JSONArray()
            if (names.isNotEmpty()) {
                val eltenixId = body.getLong("eltenixId")
                val group = names[(eltenixId % names.size).toInt()]
                groups["$eltenixId/$experimentId"] = group
                chosen.put(JSONObject().put("id", experimentId).put("group", group))
            }
            JSONObject().put("involved", chosen)
        }
        route("/events") { body ->
            packages += body
            JSONObject()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
