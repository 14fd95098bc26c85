package eu.lorbedor.fitnessdroid.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Sends GraphQL requests as JSON POSTs to the URL that [url] gives at call time. Network failures
 * throw IOException; an answer with `errors` throws [GraphQlException] with the server's messages.
 */
class GraphQlClient(private val url: suspend () -> String) {

    /** Returns the answer's `data` object. [token], when given, goes as a bearer token. */
    suspend fun execute(
        query: String,
        variables: JsonObject = JsonObject(emptyMap()),
        token: String? = null,
    ): JsonObject {
        val body = buildJsonObject {
            put("query", query)
            put("variables", variables)
        }.toString()
        val target = url()
        val text = withContext(Dispatchers.IO) {
            val conn = URL(target).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Accept", "application/json")
                if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
                conn.outputStream.use { it.write(body.toByteArray()) }
                val code = conn.responseCode
                val stream = if (code >= 400) conn.errorStream else conn.inputStream
                val answer = stream?.use { it.readBytes().decodeToString() }.orEmpty()
                if (code >= 400 && !answer.contains("\"errors\"")) throw IOException("HTTP $code")
                answer
            } finally {
                conn.disconnect()
            }
        }
        val root = try {
            Json.parseToJsonElement(text).jsonObject
        } catch (e: IllegalArgumentException) {
            throw IOException("Ogiltigt svar från servern", e)
        }
        val errors = root["errors"]?.takeIf { it !is JsonNull }?.jsonArray
        if (errors != null && errors.isNotEmpty()) {
            throw GraphQlException(errors.map {
                it.jsonObject["message"]?.jsonPrimitive?.contentOrNull ?: "Okänt serverfel"
            })
        }
        return root["data"]?.takeIf { it !is JsonNull }?.jsonObject ?: JsonObject(emptyMap())
    }
}
