package unnamed

import ai.koog.prompt.streaming.StreamFrame
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

/** Gathers streamed text, handing each chunk to [onChunk] (kind 3). */
class TextStreamHandler(private val onChunk: suspend (String) -> Unit) {
    suspend fun onText(text: String) = onChunk(text)

    /** Collects [chunks] and returns the whole text. */
    suspend fun collect(chunks: Flow<String>): String {
        val text = StringBuilder()
        chunks.collect(DispatchingCollector(3).also { it.downstream = text; it.owner = this })
        return text.toString()
    }
}

/** kotlinx.coroutines `catch`: an upstream failure goes to [action], one thrown downstream passes on (kind 4). */
fun <T> Flow<T>.catchUpstream(action: suspend FlowCollector<T>.(Throwable) -> Unit): Flow<T> = flow {
    val fromDownstream = Ref.ObjectRef<Throwable?>()
    try {
        collect(DispatchingCollector(4).also { it.downstream = this; it.owner = fromDownstream })
    } catch (e: Throwable) {
        if (e === fromDownstream.element || e is CancellationException) throw e
        action(e)
    }
}

/** kotlinx.coroutines `transformWhile`: [transform] emits for each value until it returns false (kind 5). */
fun <T, R> Flow<T>.transformWhileTrue(transform: suspend (FlowCollector<R>, T) -> Boolean): Flow<R> = flow {
    val collector = DispatchingCollector(5).also { it.downstream = this; it.owner = transform }
    try {
        collect(collector)
    } catch (e: q0) {
        if (e.owner !== collector) throw e
    }
}

/** Pairs each batch with how many of its leading items fit in [budget] characters (kind 11). */
class BatchEvaluator(private val budget: Int) {
    fun evaluate(items: List<*>): Int {
        var used = 0
        return items.indexOfFirst { used += it.toString().length; used > budget }.takeIf { it >= 0 } ?: items.size
    }

    fun evaluated(batches: Flow<List<*>>): Flow<Pair<List<*>, Int>> =
        flow { batches.collect(DispatchingCollector(11).also { it.downstream = this; it.owner = this@BatchEvaluator }) }
}

/** A prompt ready to send: present while its text is non-blank (kind 13). */
object PromptReady {
    fun of(text: Flow<String?>): Flow<PromptReady?> =
        flow { text.collect(DispatchingCollector(13).also { it.downstream = this; it.owner = PromptReady }) }
}

/** Forwards LLM stream frames, setting [started] before the first one goes on (kind 14). */
fun Flow<StreamFrame>.markStarted(started: Ref.BooleanRef): Flow<StreamFrame> =
    flow { collect(DispatchingCollector(14).also { it.downstream = this; it.owner = started }) }

data class SourceEvent(val name: String, val data: String? = null)

/** Hands each of its [events] to a receiver (kind 21 and up). */
class EventSource(val name: String, private val events: Flow<SourceEvent>) {
    suspend fun deliverTo(receiver: EventReceiver) =
        events.collect(DispatchingCollector(21).also { it.downstream = receiver; it.owner = this })
}

/** Gathers the events of several sources into one channel, each with its source. */
class EventReceiver {
    val received = Channel<Pair<EventSource, SourceEvent>>(Channel.UNLIMITED)

    suspend fun receive(source: EventSource, event: SourceEvent) = received.send(source to event)
}
