/*
 * Sends one JSON POST and parses one JSON answer on the caller's thread.
 */
package com.eltenix.analytics.internal.backend

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The analytics server's client: one JSON request, one JSON answer, on the caller's thread. */
internal class BackendClient(private val address: String, private val appKey: String) {
    fun post(path: String, body: JSONObject): JSONObject {
        // Trailing slashes are trimmed so that an address ending in "/" plus "/offer" does not
        // give a double slash.
        val connection = URL(address.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Content-Type", "application/json")
            // put adds appKey to the caller's own JSONObject before it is written.
            connection.outputStream.use { it.write(body.put("appKey", appKey).toString().toByteArray()) }
            // Any status other than 200 throws IOException, which the A/B callers catch and log or
            // hand to an error handler.
            if (connection.responseCode != 200) throw IOException("The server answered ${connection.responseCode} to $path")
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            // The connection is closed in finally, on success and on failure alike.
            connection.disconnect()
        }
    }
}
