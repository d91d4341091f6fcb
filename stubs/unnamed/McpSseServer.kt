// Stand-in for an MCP server's SSE endpoint: serves the given events on 127.0.0.1, resuming after Last-Event-ID.
package unnamed

import io.ktor.sse.ServerSentEvent
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Collections
import kotlin.concurrent.thread

/**
 * Request i gets the next plan[i] events, from the first or right after the one with its Last-Event-ID,
 * then the connection is dropped;
 * a negative entry, or a request past the plan, is refused with 503.
 */
class McpSseServer(private val events: List<ServerSentEvent>, private val plan: List<Int>) : Closeable {
    private val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val url = "http://127.0.0.1:${socket.localPort}/mcp/sse"

    /** The Last-Event-ID of each request, null when none was sent. */
    val lastEventIds: MutableList<String?> = Collections.synchronizedList(mutableListOf())

    init {
        thread(isDaemon = true) {
            while (true) {
                val s = try { socket.accept() } catch (e: IOException) { break }
                s.use {
                    val reader = it.getInputStream().bufferedReader()
                    val last = generateSequence { reader.readLine()?.takeIf(String::isNotEmpty) }.toList()
                        .firstOrNull { h -> h.startsWith("Last-Event-ID:", true) }?.substringAfter(':')?.trim()
                    val n = plan.getOrElse(lastEventIds.size) { -1 }
                    lastEventIds += last
                    val out = it.getOutputStream().writer()
                    if (n < 0) {
                        out.write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                    } else {
                        out.write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nConnection: close\r\n\r\n")
                        events.drop(events.indexOfFirst { e -> last != null && e.id == last } + 1).take(n).forEach { e -> out.write("$e\r\n") }
                    }
                    out.flush()
                }
            }
        }
    }

    override fun close() = socket.close()
}
