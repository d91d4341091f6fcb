/*
 * Describes saved MCP servers and reads each server's auth and headers from a separate preferences
 * store as JSON keyed by url. authFor and headersFor fall back to no auth and no headers when
 * nothing is saved for the url.
 */
package unnamed

import android.content.SharedPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.json.JSONObject

/**
 * id is the transport's stored text form.
 */
enum class Transport(val id: String) { SSE("sse"), STREAMABLE_HTTP("streamable_http") }

sealed interface Auth

object NoAuth : Auth

data class BearerAuth(val token: String) : Auth

data class BasicAuth(val username: String, val password: String) : Auth

data class ServerConfig(
    val url: String,
    val name: String?,
    val transport: Transport,
    val auth: Auth,
    val headers: Map<String, String>,
)

object ServerPreferenceKeys {
    const val serversJson = "mcp_servers_json"
    const val serverUrls = "mcp_server_urls"
}

/**
 * Saved MCP servers. The list lives in [data] (the preferences); auth and headers saved per url
 * live in [secrets] under "auth:<url>" and "headers:<url>" as JSON.
 */
class ServerConfigStore(private val data: Flow<v55>, private val secrets: SharedPreferences) {
    val servers: Flow<List<ServerConfig>> = flow {
        data.collect(DispatchingCollector(20).also { it.downstream = this; it.owner = this@ServerConfigStore })
    }

    /**
     * Only a saved JSON object under "auth:" plus the exact url string gives auth; otherwise
     * NoAuth.
     */
    fun authFor(url: String): Auth = secrets.getString("auth:$url", null)?.let { parseAuth(JSONObject(it)) } ?: NoAuth

    fun headersFor(url: String): Map<String, String> =
        secrets.getString("headers:$url", null)?.let { parseHeaders(JSONObject(it)) } ?: emptyMap()

    companion object {
        // A missing or unknown type gives NoAuth, but a bearer or basic type missing a needed
        // field throws JSONException; {"type":"basic","username":"u","password":"p"} gives
        // BasicAuth(u, p).
        fun parseAuth(o: JSONObject): Auth = when (o.optString("type")) {
            "bearer" -> BearerAuth(o.getString("token"))
            "basic" -> BasicAuth(o.getString("username"), o.getString("password"))
            else -> NoAuth
        }

        // Each key becomes a header name with its value; an empty object gives an empty map.
        fun parseHeaders(o: JSONObject): Map<String, String> = o.keys().asSequence().associateWith { o.getString(it) }
    }
}
