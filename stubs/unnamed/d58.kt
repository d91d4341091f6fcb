// Stand-in for the MCP Kotlin SDK's SseClientTransport: the state its SSE event handling touches.
package unnamed

import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.sse.ServerSentEvent
import java.net.URI
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import org.json.JSONException
import org.json.JSONObject

class d58(url: String, private val incoming: Flow<ServerSentEvent> = SseClient(url).events()) {
    /** onError. */
    @JvmField var c: (Throwable) -> Unit = {}
    @JvmField var onMessage: suspend (JSONObject) -> Unit = {}
    /** The message endpoint, once the server names it. */
    @JvmField val k = CompletableDeferred<String>()
    private val uri = URI(url)
    /** Origin. */
    @JvmField val o = lazy { "${uri.scheme}://${uri.rawAuthority}" }
    /** Base url: the origin and the path up to its last '/'. */
    @JvmField val p = lazy { o.value + uri.rawPath.substringBeforeLast('/', "") }
    @JvmField val j = KotlinLogging.logger {}

    /** Decodes a JSON-RPC message and hands it to [onMessage]. */
    suspend fun l(data: String) = try {
        onMessage(JSONObject(data))
    } catch (e: JSONException) {
        c(e)
    }

    /** Collects the incoming events in [scope] (collectMessages). */
    suspend fun start(scope: CoroutineScope) =
        incoming.collect(DispatchingCollector(18).also { it.downstream = scope; it.owner = this })
}

/** R8-merged Function0 lambdas; [kind] selects the body. */
class f(@JvmField val kind: Byte) : () -> Any? {
    @JvmField var i: Any? = null

    override fun invoke(): Any? = if (kind.toInt() == 14) "Client connected to endpoint: $i" else null
}
