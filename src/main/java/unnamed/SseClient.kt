/*
 * Opens an HTTP connection that asks for an event stream, parses its lines into ServerSentEvent
 * values and reports how each attempt ended, so a reconnecting loop can drive it. connect returns
 * a session only for a 2xx reply whose content type starts with text/event-stream. consume reads
 * that session until the stream ends and returns the last id, any server retry and whether close
 * was called. close can run on any thread: it sets the shared closed flag and disconnects the
 * current connection, which ends any read in progress and turns the next connect into
 * ConnectCancelled.
 */
package unnamed

import io.ktor.sse.ServerSentEvent
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

data class RetryPolicy(val initialDelay: Duration, val maxDelay: Duration)

/**
 * A connect attempt ends in one of three ways: a usable session, a failure the loop may retry, or
 * a stop because the client was closed.
 */
sealed interface ConnectResult

data class Connected(val session: SseSession) : ConnectResult

object ConnectFailed : ConnectResult

object ConnectCancelled : ConnectResult

class SseSession(val connection: HttpURLConnection)

/** Null fields mean the stream sent no id or retry. */
data class ConsumeOutcome(val lastEventId: String?, val retry: Duration?, val finished: Boolean)

class SseError(message: String, cause: Throwable?) : Exception(message, cause)

/** Holds the loop until [open] is called. */
class StartGate {
    private val opened = CompletableDeferred<Unit>()

    /**
     * Completes at most once: later calls return false and change nothing, and await returns at
     * once after the first open.
     */
    fun open() = opened.complete(Unit)

    suspend fun await() = opened.await()
}

/** Does the work with each event. */
fun interface SseEventHandler {
    suspend fun onEvent(event: ServerSentEvent)
}

/** Is told of each event after the handler. */
fun interface SseEventCallback {
    fun onEvent(event: ServerSentEvent)
}

/** Server-sent events from [url] over HttpURLConnection; errors go to [errors]. */
class SseClient(
    private val url: String,
    val retryPolicy: RetryPolicy = RetryPolicy(1.seconds, 30.seconds),
    private val errors: (SseError) -> Unit = { Timber.w(it) },
) {
    // Volatile because close may run on another thread while connect and consume read these fields
    // on IO threads.
    @Volatile private var closed = false
    @Volatile private var current: HttpURLConnection? = null

    /** Ends the stream: the loop stops instead of reconnecting. */
    fun close() {
        // The flag is set before the disconnect, so a read or response check that fails because of
        // the disconnect is reported as cancelled or finished, not as a failure.
        closed = true
        current?.disconnect()
    }

    fun onError(e: SseError) = errors(e)

    suspend fun connect(lastEventId: String): ConnectResult = withContext(Dispatchers.IO) {
        if (closed) return@withContext ConnectCancelled
        val c = URL(url).openConnection() as HttpURLConnection
        // Stored before the request is sent, so that close during a slow connect can still
        // disconnect it.
        current = c
        c.setRequestProperty("Accept", "text/event-stream")
        // An empty id, which is the default of events, sends no Last-Event-ID header.
        if (lastEventId.isNotEmpty()) c.setRequestProperty("Last-Event-ID", lastEventId)
        try {
            // Reading responseCode sends the request. A missing content type becomes empty and
            // fails the check, while a type such as text/event-stream;charset=utf-8 passes it.
            if (c.responseCode in 200..299 && c.contentType.orEmpty().startsWith("text/event-stream")) {
                return@withContext Connected(SseSession(c))
            }
        } catch (e: IOException) {
        }
        // This is reached on a non-2xx code, a wrong content type or an IOException, and the
        // connection is released before the result is returned.
        c.disconnect()
        // If close ran during the attempt, the failure came from it, so the loop is told to stop
        // rather than retry.
        if (closed) ConnectCancelled else ConnectFailed
    }

    /** Reads events until the stream ends; the connection is closed at the end or on cancellation. */
    suspend fun consume(session: SseSession, h: SseEventHandler, cb: SseEventCallback): ConsumeOutcome = coroutineScope {
        // readLine blocks and does not see coroutine cancellation. This child therefore waits for
        // the scope to be cancelled and then disconnects, which ends the blocked read.
        val closer = launch { try { awaitCancellation() } finally { session.connection.disconnect() } }
        var id: String? = null
        var retry: Duration? = null
        var event: String? = null
        val data = StringBuilder()
        try {
            withContext(Dispatchers.IO) {
                val reader = session.connection.inputStream.bufferedReader()
                while (true) {
                    val line = reader.readLine() ?: break
                    // A blank line dispatches the gathered event. A blank line with no data only
                    // resets the event name. The id is never reset, so it carries over to later
                    // events.
                    if (line.isEmpty()) {
                        if (data.isNotEmpty()) {
                            // Each data line added a trailing newline, and dropping the last one
                            // turns "data: b" and "data: c" into b\nc.
                            val e = ServerSentEvent(data.removeSuffix("\n").toString(), event, id)
                            h.onEvent(e)
                            cb.onEvent(e)
                        }
                        data.clear()
                        event = null
                        continue
                    }
                    if (line.startsWith(":")) continue
                    // Only the first colon splits the line, and a single leading space is dropped,
                    // so "data:  x" gives " x". A line without a colon is a field with an empty
                    // value, so a bare "data" line adds an empty line.
                    val value = if (':' in line) line.substringAfter(':').removePrefix(" ") else ""
                    // Unknown fields are ignored. An id containing NUL is dropped, and a retry
                    // that is not a whole number of milliseconds is ignored.
                    when (line.substringBefore(':')) {
                        "event" -> event = value
                        "data" -> data.append(value).append('\n')
                        "id" -> if ('\u0000' !in value) id = value
                        "retry" -> value.toLongOrNull()?.let { retry = it.milliseconds }
                    }
                }
            }
        } catch (e: IOException) {
        } finally {
            // Cancelling the closer lets coroutineScope finish, because the scope waits for its
            // children. It also disconnects the connection on the normal path.
            closer.cancel()
        }
        // finished is true only after close, which tells the loop not to reconnect. A read
        // IOException is swallowed and ends here just like the end of the stream.
        ConsumeOutcome(id, retry, closed)
    }

    /** The stream as a flow: runs the reconnecting loop and hands each event on. */
    fun events(lastEventId: String = "", gate: StartGate? = null): Flow<ServerSentEvent> = channelFlow {
        // The handler's send suspends until the flow's channel takes the event, so a slow
        // collector slows reading. The null is the retry waited before the first connect.
        ToolCallCoroutine(
            gate,
            lastEventId,
            null,
            this@SseClient,
            SseEventHandler { send(it) },
            SseEventCallback { Timber.d("SSE event %s id %s", it.event, it.id) },
        ).sseLoop(this)
    }
}
