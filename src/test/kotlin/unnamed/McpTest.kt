/*
 * Tests the MCP server settings and failure stores read from shared preferences, the transport's
 * handling of endpoint and message events, and the reconnecting SSE loop against a local test
 * server. The loop tests run under runTest, so back-off delays pass on a virtual clock and
 * currentTime gives their exact sum.
 */
package unnamed

import io.ktor.sse.ServerSentEvent
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class McpTest {
    private fun prefs(name: String) = RuntimeEnvironment.getApplication().getSharedPreferences(name, 0)

    /**
     * Builds an event as the server sends it, retry included. The events delivered to handlers are
     * compared without a retry.
     */
    private fun sse(data: String, event: String? = null, id: String? = null, retry: Long? = null) =
        ServerSentEvent(data, event, id, retry)

    @Test
    fun savedServerList() = runTest {
        // Auth and headers for b exist only in the secrets preferences, keyed by "auth:" or
        // "headers:" followed by the URL.
        val secrets = prefs("mcp_secrets")
        secrets.edit().putString("auth:https://b.example/sse", """{"type":"basic","username":"u","password":"p"}""")
            .putString("headers:https://b.example/sse", """{"X-Team":"7"}""").commit()
        // Entry a brings its own auth and headers, the entry with a blank URL is dropped, and b
        // has a blank name and an unknown transport.
        val json = """[{"url":"https://a.example/sse","name":"A","transport":"streamable_http",
            "auth":{"type":"bearer","token":"t"},"headers":{"X":"1"}},{"url":" ","name":"blank"},
            {"url":"https://b.example/sse","name":" ","transport":"ws"}]"""
        val data = MutableStateFlow(v55(mapOf(ServerPreferenceKeys.serversJson to json)))
        val store = ServerConfigStore(data, secrets)
        // b's blank name becomes null, and "ws" falls back to SSE.
        assertEquals(
            listOf(
                ServerConfig("https://a.example/sse", "A", Transport.STREAMABLE_HTTP, BearerAuth("t"), mapOf("X" to "1")),
                ServerConfig("https://b.example/sse", null, Transport.SSE, BasicAuth("u", "p"), mapOf("X-Team" to "7")),
            ),
            store.servers.first(),
        )
        val urls = ServerPreferenceKeys.serverUrls to setOf("https://c.example/sse")
        // Malformed JSON yields an empty list and does not fall back to the URL set.
        data.value = v55(mapOf(ServerPreferenceKeys.serversJson to """[{"url":"""", urls))
        assertEquals(emptyList<ServerConfig>(), store.servers.first())
        // Blank JSON falls back to the URL set, each URL with SSE, no auth and no headers.
        data.value = v55(mapOf(ServerPreferenceKeys.serversJson to " ", urls))
        assertEquals(listOf(ServerConfig("https://c.example/sse", null, Transport.SSE, NoAuth, emptyMap())), store.servers.first())
    }

    @Test
    fun recordedFailures() = runTest {
        val p = prefs("mcp_failures")
        p.edit().putString("https://a.example/sse", """{"failure":"AUTH","url":"https://a.example/token","message":"401","at":5}""")
            .putString("https://b.example/sse", """{"failure":"NETWORK","url":"https://b.example/sse","at":9}""")
            .putString("https://c.example/sse", """{"failure":"auth","url":"https://c.example/sse","at":7}""")
            .putString("https://d.example/sse", """{"failure":"HTTP","url":"","at":8}""")
            .putString("https://e.example/sse", "{broken").putInt("count", 3).commit()
        // Only a and b appear, b (at 9) before a (at 5), and b's missing message becomes an empty
        // string. Entries c, d and e and the int count are left out.
        assertEquals(
            listOf(
                ServerFailure("https://b.example/sse", "https://b.example/sse", FailureKind.NETWORK, ""),
                ServerFailure("https://a.example/sse", "https://a.example/token", FailureKind.AUTH, "401"),
            ),
            FailureStore { p }.failures.first(),
        )
    }

    @Test
    fun transportEvents() = runBlocking {
        val url = "https://mcp.example/api/sse"
        // The endpoint event's data is resolved against the stream URL. An absolute URL is kept, a
        // rooted path takes the host, and a relative path takes the /api/ directory.
        for ((given, want) in listOf(
            "https://other.example/m" to "https://other.example/m",
            "/messages?s=1" to "https://mcp.example/messages?s=1",
            "messages?s=2" to "https://mcp.example/api/messages?s=2",
        )) {
            val t = d58(url, flowOf(sse(given, "endpoint")))
            t.start(this)
            assertEquals(want, t.k.getCompleted())
        }
        val seen = mutableListOf<Any?>()
        val t = d58(url, flowOf(sse("x", "open"), sse("""{"id":1}"""), sse("nope", "message"), sse("boom", "error"), sse("{}")))
        t.onMessage = { seen += it.getInt("id") }
        t.c = { seen += it.javaClass.simpleName }
        // The error event ends start, and its data appears in the exception message.
        val e = assertThrows(IllegalStateException::class.java) { runBlocking { t.start(this) } }
        assertEquals("SSE error: boom", e.message)
        // The message with id 1 arrives, and the non-JSON message is reported as a JSONException.
        // The error event is reported as an IllegalStateException, and nothing after it is seen.
        // The open event adds nothing.
        assertEquals(listOf(1, "JSONException", "IllegalStateException"), seen)
    }

    @Test
    fun sseLoopResumesThenStopsAfterTwoRefusals() = runTest {
        val server = McpSseServer(listOf(sse("a", "endpoint"), sse("b\nc", "note", "2", 40), sse("d", id = "3")), listOf(2, -1, -1))
        val errors = mutableListOf<String?>()
        val client = SseClient(server.url, RetryPolicy(1.seconds, 5.seconds)) { errors += it.message }
        val got = mutableListOf<ServerSentEvent>()
        val told = mutableListOf<ServerSentEvent>()
        ToolCallCoroutine(null, "", null, client, { got += it }, { told += it }).sseLoop(this)
        // The third event never reaches the handler, and the delivered events carry no retry.
        assertEquals(listOf(sse("a", "endpoint"), sse("b\nc", "note", "2")), got)
        // The handler and the callback see the same events in the same order.
        assertEquals(got, told)
        // The first request sends no id, and both reconnects resend 2, the last id received.
        assertEquals(listOf(null, "2", "2"), server.lastEventIds)
        // Giving up is reported exactly once.
        assertEquals(listOf("Maximum reconnection attempts exceeded"), errors)
        // The server's retry (40 ms) replaces the back-off before each reconnect.
        assertEquals(80L, currentTime)
    }

    @Test
    fun loopBackOffResumeAndStopRules() = runTest {
        // 100 ms x 1.5^failures capped at 120 ms; a connection that opens resets the count.
        val s1 = McpSseServer(listOf(sse("x", id = "5")), listOf(-1, 1, -1, -1))
        ToolCallCoroutine(null, "4", null, SseClient(s1.url, RetryPolicy(100.milliseconds, 120.milliseconds)), {}, {}).sseLoop(this)
        // The waits are 120 ms after the first failure (150 capped to 120), 100 ms after the
        // opened connection reset the count, and 120 ms after the next failure.
        assertEquals(120L + 100 + 120, currentTime)
        // The start id 4 is sent until event id 5 has been received.
        assertEquals(listOf("4", "4", "5", "5"), s1.lastEventIds)

        // The gate holds the loop, a handed-in retry waits before the first connect, and a
        // closed client ends the loop without reconnecting or reporting.
        val s2 = McpSseServer(listOf(sse("a", id = "1"), sse("b", id = "2")), listOf(2, 2))
        val errors = mutableListOf<SseError>()
        val client = SseClient(s2.url, RetryPolicy(100.milliseconds, 1.seconds)) { errors += it }
        val gate = StartGate()
        val t0 = currentTime
        val loop = launch { ToolCallCoroutine(gate, "", 30.milliseconds, client, { client.close() }, {}).sseLoop(this) }
        // runCurrent runs every task that is ready, which shows that no connect happens while the
        // gate is shut.
        runCurrent()
        assertEquals(0, s2.lastEventIds.size)
        gate.open()
        loop.join()
        // Only the handed-in 30 ms retry elapsed. The handler closed the client on the first
        // event, so no back-off followed.
        assertEquals(30L, currentTime - t0)
        ToolCallCoroutine(null, "", null, client, {}, {}).sseLoop(this)
        // A loop on the closed client never connects, so there is one request in total and no
        // error is reported.
        assertEquals(listOf(null), s2.lastEventIds)
        assertEquals(0, errors.size)
    }
}
