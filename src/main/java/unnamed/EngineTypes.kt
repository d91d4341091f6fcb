/*
 * Declares the value types that pass between the pipeline runner, the executors, the sinks and the
 * budget logic. Executors emit untyped StageEvents that CollectedResult sorts. A run's RunState is
 * copied per nesting level, while its Budget and SharedContext instances stay shared.
 * ExecutionStep carries the tool-event queue and counter that ToolCallExecutor stamps. Sink
 * records, budget policy, metrics, route and model hand-off types, digests and error formatting
 * complete the set.
 */
package unnamed

import java.security.MessageDigest
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/** What a stage executor emits: a String chunk or one of the event classes below. */
typealias StageEvent = Any

/**
 * Every field is optional. PipelineNodeExecutor treats a non-null error as failure even when text
 * is present.
 */
data class StepInfo(val text: String? = null, val error: String? = null, val tokens: Int? = null, val isRetry: Boolean? = null)
class NodeCompleted(val info: StepInfo)
class NodeFailed(val error: ErrorEvent)
data class ErrorEvent(val message: String, val cause: Throwable?)
/**
 * The payload is mutable and untyped. fail sets an ErrorEvent here, and CollectedResult acts on a
 * StatusMessage or an ErrorEvent.
 */
class StatusEvent { var payload: Any? = null }
class StepEvent { var payload: Any? = null }

/** A stage waits for the user; the runner parks it. */
object Parked

/**
 * name is the line type that EventChannel.send writes.
 */
abstract class ChannelMessageType(val name: String)
class StatusMessage {
    var message: String? = null
    /**
     * The companion is the channel type, so StatusMessage works both as the type passed to send
     * and as a payload class carrying a message.
     */
    companion object : ChannelMessageType("status")
}
object AnalyticsMessage : ChannelMessageType("analytics")
object ErrorMessage : ChannelMessageType("error")

sealed interface PipelineEvent
data class BudgetReachedEvent(val record: StepRecord) : PipelineEvent
data class StageErrorEvent(val message: String, val cause: Throwable?) : PipelineEvent

sealed interface StageOutcome
data class StageCompleted(val output: StepInfo?, val prompt: String, val elapsedMs: Long) : StageOutcome
object StageParked : StageOutcome
object StageFailed : StageOutcome

/** One pipeline node; [template] takes the stage input at `{{input}}`. */
data class StageRequest(
    val kind: StageKind,
    val id: String,
    val label: String = id,
    val systemPrompt: String? = null,
    val target: String? = null,
    val toolChoice: String? = null,
    val requireApproval: Boolean? = null,
    val template: String? = null,
    val config: StageConfig = StageConfig(),
) {
    /**
     * Aliases of kind and id.
     */
    val stageType get() = kind
    val stageId get() = id
}
data class StageConfig(val prefersLocal: Boolean = false)
data class PipelineGraph(val id: String, val stages: List<StageRequest>)

/**
 * depth counts nesting levels; PipelineNodeExecutor adds one for each child graph.
 */
data class Frame(val depth: Int = 0, val hasImage: Boolean = false)
class SharedContext { val notices = mutableListOf<String>() }

/** One run; nested pipelines run on a copy at a deeper [frame] that shares budget and context. */
data class RunState(
    val budget: Budget,
    val frame: Frame = Frame(),
    val tools: List<ToolSpec> = emptyList(),
    val injectSource: String? = null,
    val context: SharedContext = SharedContext(),
)

class RunContext(
    val runState: RunState,
    val retryCount: Int,
    val routeHints: List<String>,
    val localModelPath: String?,
    val resumed: Boolean,
    val step: ExecutionStep,
) {
    val frame get() = runState.frame
    /**
     * counter returns retryCount; the step's AtomicInteger is reached through step.counter.
     */
    val counter get() = retryCount
    val events get() = step.events
    val tools get() = runState.tools
}

/**
 * The concurrent queue and the atomic counter let several producers add and number tool events.
 */
class ExecutionStep(
    val runState: RunState,
    val stage: StageRequest,
    val retryCount: Int,
    val events: ConcurrentLinkedQueue<ToolEvent>,
    val counter: AtomicInteger,
)

sealed class ToolEvent {
    /**
     * index and attempt are mutable so the executor can stamp them after the event is built;
     * ToolRunner creates them as 0.
     */
    abstract var index: Int
    abstract var attempt: Int
}
data class ToolCall(
    val tool: String, val callId: String, override var index: Int, override var attempt: Int,
    val source: String?, val modelRef: String?, val status: String?, val exitCode: Int?, val success: Boolean?,
    val arguments: String?, val output: String?, val durationMs: Long?,
) : ToolEvent()
data class ToolResult(
    val tool: String, val callId: String, override var index: Int, override var attempt: Int,
    val payload: String?, val detail: String?,
) : ToolEvent()

data class ToolSpec(val name: String)
data class GeneratedArguments(val toolName: String, val argumentsJson: String)
class StageAbortedException(message: String? = null) : Exception(message)

sealed interface SinkRecord
data class ToolCallRecord(
    val sessionId: String, val runId: String, val sequence: Int, val timestampMs: Long, val tool: String,
    val callId: String, val index: Int, val attempt: Int, val revision: Int, val source: String?,
    val modelRef: String?, val resolvedModel: String?, val status: String?, val exitCode: Int?, val success: Boolean?,
    val arguments: String?, val output: String?, val argumentsDigest: String?, val outputDigest: String?, val durationMs: Long?,
) : SinkRecord
data class ToolResultRecord(
    val sessionId: String, val runId: String, val sequence: Int, val timestampMs: Long, val tool: String,
    val callId: String, val index: Int, val attempt: Int, val revision: Int, val payload: String?, val detail: String?,
) : SinkRecord
data class ChannelLine(val type: String, val text: String) : SinkRecord

enum class BudgetKind { STEPS, TOKENS }

/** The run's usage; a kind without a limit is unlimited. [grants] holds the kinds already reported. */
class Budget(val key: String?, private val limits: Map<BudgetKind, Int> = emptyMap()) {
    var steps = 0
    var tokens = 0
    /**
     * As a set, adding a kind a second time has no effect.
     */
    val grants = mutableSetOf<BudgetKind>()
    /**
     * A kind without a limit gets Int.MAX_VALUE.
     */
    fun limit(k: BudgetKind) = limits[k] ?: Int.MAX_VALUE
}

/**
 * thresholdFor truncates: limit 10 gives 8, limit 3 gives 2 from 2.4, and limit 1 gives 0.
 */
object BudgetPolicy {
    /** The notice comes at 80 % of the limit. */
    fun thresholdFor(limit: Int) = (limit * 0.8).toInt()
}

data class LimitHit(val kind: BudgetKind, val used: Int, val limit: Int)
data class StepRecord(val kind: BudgetKind, val used: Int, val limit: Int) {
    /**
     * For example, {"kind":"TOKENS","used":800,"limit":1000}.
     */
    fun encode() = JSONObject().put("kind", kind.name).put("used", used).put("limit", limit).toString()
}

/**
 * stats holds the latest RunStats as a StateFlow.
 */
class MetricsRepository { val stats = MutableStateFlow(RunStats()) }
data class RunStats(val totalTokens: Int = 0, val totalDurationMs: Long = 0, val durationByKind: Map<StageKind, Long> = emptyMap())

class RouteTable(val routes: List<Route>)
data class Route(val stageId: String, val hint: String?)

/** [modelConfig] is the model reference; the other two are handed through. */
class RunOptions(val modelConfig: String?, val generationConfig: Any? = null, val toolConfig: Any? = null)

data class LocalModel(val path: String)
class ModelHandoff(val model: LocalModel) { var consumed = false }
class ResolverState { var handoff: ModelHandoff? = null }
data class ResolvedStage(val stage: StageRequest, val prompt: String)

/** Counts streamed chunks; the model streams one token per chunk. */
class TokenTracker { var tokens = 0 }
/**
 * Both fields are shared references; SystemNodeExecutor.complete reads its completion text from
 * delta.
 */
class StreamState(val delta: StringBuilder, val meter: TokenTracker)

/**
 * Handled means the node's result was already emitted; Loaded carries the snapshot for runLoaded.
 */
sealed interface NestedLoadResult {
    object Handled : NestedLoadResult
    data class Loaded(val snapshot: Any?) : NestedLoadResult
}

object Strings {
    /**
     * Gives 64 lowercase hex characters of the SHA-256 of the UTF-8 bytes; null in gives null out.
     */
    fun digest(s: String?) =
        s?.let { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b) } }
}

object ErrorFormatter {
    /**
     * Keeps the first line after trimming, so "  boom\n at x" gives "boom". An empty message gives
     * an empty string.
     */
    fun format(message: String) = message.trim().lineSequence().first()
    /**
     * A null or blank message falls back to the class's simple name, such as
     * IllegalStateException.
     */
    fun format(e: Throwable) = format(e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName)
}
