/*
 * Runs one of two coroutine jobs, depending on which constructor built the object: an SSE
 * reconnect loop or a single tool call. Each constructor stores its arguments in the shared
 * untyped fields, and each method casts them back. So sseLoop needs the second constructor and
 * toolCall the first; the other pairing throws ClassCastException. sseLoop passes stream events to
 * the handler and callback until the stream finishes, while toolCall emits progress and error
 * events before handing generated arguments to the tool runner.
 */
package unnamed

import app.knotwork.android.domain.engine.executors.ToolCallExecutor
import java.util.concurrent.CancellationException
import kotlin.math.pow
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive

class ToolCallCoroutine {
    constructor(
        stageRequest: StageRequest,
        executor: ToolCallExecutor,
        runContext: RunContext,
        input: String,
        source: String,
        modelRef: String,
    ) {
        request = stageRequest
        this.primary = executor
        this.session = runContext
        this.config = input
        this.handler = source
        this.callback = modelRef
    }

    constructor(
        gate: StartGate?,
        lastEventId: String,
        duration: Duration?,
        config: SseClient,
        handler: SseEventHandler,
        callback: SseEventCallback,
    ) {
        this.session = gate
        this.initialEventId = lastEventId
        this.primary = duration
        this.config = config
        this.handler = handler
        this.callback = callback
    }

    val session: Any?
    val callback: Any?
    val handler: Any?
    val primary: Any?
    val config: Any?
    lateinit var initialEventId: String
    /**
     * Set only by the first constructor and stays null otherwise.
     */
    var request: Any? = null

    suspend fun sseLoop(scope: CoroutineScope) {
        val client = config as SseClient
        val retryPolicy = client.retryPolicy
        (session as StartGate?)?.await()
        var lastEventId = initialEventId
        var retryDelay = primary as Duration?
        // Only wait before the first connection when a retry delay was handed in.
        var shouldDelay = retryDelay != null
        var reconnects = 0
        // The loop ends when the scope is cancelled, the stream reports finished, the connect is
        // cancelled, or the second failure in a row occurs.
        while (scope.isActive) {
            if (shouldDelay) {
                // A retry delay sent by the server wins over the exponential backoff.
                val delayDuration = retryDelay
                    ?: minOf(retryPolicy.initialDelay * 1.5.pow(reconnects), retryPolicy.maxDelay)
                // With an initialDelay of 1 s and no server retry, the wait after one failure is 1
                // s × 1.5^1 = 1.5 s, and any value above maxDelay is clamped to it.
                delay(delayDuration)
            }
            // Every pass after the first waits before connecting.
            shouldDelay = true
            when (val result = client.connect(lastEventId)) {
                is Connected -> {
                    // A successful connect resets the count, so only consecutive failures count
                    // toward the limit.
                    reconnects = 0
                    val outcome = client.consume(
                        result.session,
                        handler as SseEventHandler,
                        callback as SseEventCallback,
                    )
                    // Keeping the last event id lets the next connect resume after it, and a
                    // server retry value is used for every later wait.
                    outcome.lastEventId?.let { lastEventId = it }
                    outcome.retry?.let { retryDelay = it }
                    if (outcome.finished) {
                        return
                    }
                }
                ConnectCancelled -> {
                    return
                }
                ConnectFailed -> {
                    reconnects += 1
                    // The first failure waits and retries, and the second failure in a row reports
                    // an error and stops.
                    if (reconnects >= 2) {
                        client.onError(SseError("Maximum reconnection attempts exceeded", null))
                        return
                    }
                }
            }
        }
    }

    suspend fun toolCall(collector: FlowCollector<Any>) {
        val executor = primary as ToolCallExecutor
        val stageRequest = request as StageRequest
        val toolChoice = stageRequest.toolChoice
        // For example, null, "", or "AUTO" all count as auto, while any other name does not.
        val isAuto = toolChoice == null || toolChoice.isBlank() || toolChoice.equals("auto", ignoreCase = true)
        collector.emit(StatusEvent().apply { payload = StatusMessage().apply { message = "Analyzing task for tool execution..." } })
        // Only the current value of the tool limit flow is read.
        val toolLimit = executor.preferences.observeToolLimit().first()
        val tools = (session as RunContext).tools
        // A null result ends the call without any further events here.
        val selectedTools = executor.resolveTools(collector, stageRequest, tools) ?: return
        val argsResult: GeneratedArguments
        try {
            argsResult = executor.generateToolArguments(
                collector,
                isAuto,
                toolChoice,
                stageRequest,
                config as String,
                toolLimit,
                selectedTools,
            )
        } catch (e: StageAbortedException) {
            // An aborted stage ends quietly, with no error events.
            return
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so that cancellation keeps propagating instead of
            // being reported as a tool error.
            throw e
        } catch (e: Exception) {
            // Other failures are logged and reported both as a status error and as a step error,
            // and no tool runs.
            val msg = "Error generating tool arguments: " + ErrorFormatter.format(e)
            DebugLogger.tag("PipelineDebug")
            DebugTrace.e(arrayOf(e::class.simpleName, msg))
            collector.emit(StatusEvent().apply { payload = ErrorEvent(msg, null) })
            collector.emit(StepEvent().apply { payload = StepInfo(error = msg) })
            return
        }
        // A null requireApproval counts as false.
        executor.toolRunner.execute(
            collector,
            stageRequest.stageType.name,
            stageRequest.stageId,
            handler as String,
            callback as String,
            argsResult.toolName,
            argsResult.argumentsJson,
            stageRequest.requireApproval == true,
        )
    }
}
