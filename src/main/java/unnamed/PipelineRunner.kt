/*
 * Runs one pipeline stage per call to execute. execute picks an executor from the stage kind,
 * resolves the request, runs the executor's flow, folds its events into a CollectedResult, then
 * drains the step's queued tool events to the channel sink. A completed stage adds its timings and
 * tokens to the shared metrics, then runStep counts budget usage and, once per budget kind, emits
 * a limit event and appends a wrap-up notice to the run context. Parked stages return early,
 * failures are reported and returned as StageFailed, and cancellation is rethrown. State shared
 * across calls lives in runState (budget, context), resolver.state.handoff and the channel's
 * sequence counter.
 */
package unnamed

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import timber.log.Timber

class PipelineRunner(
    val executorFactory: NodeExecutorFactory,
    val metrics: MetricsRepository,
    val events: FlowCollector<PipelineEvent>,
    val channel: EventChannel,
    val gate: StepGate,
    val resolver: StageResolver,
    val runState: RunState,
    val routes: RouteTable,
    val options: RunOptions,
    val countsTokens: Boolean,
    val localModels: LocalModelRepository,
    val interruptHandler: suspend () -> Unit,
) {

    /**
     * Adds one step only when the stage is not a token-counted INPUT/OUTPUT stage and
     * step?.isRetry is null, which includes a null step. Tokens are added only when positive, so a
     * step with 0 or null tokens leaves the total unchanged.
     */
    suspend fun runStep(stage: StageRequest, step: StepInfo?) {
        val budget = runState.budget
        val counts = countsTokens && (stage.kind == StageKind.INPUT || stage.kind == StageKind.OUTPUT)
        if (!counts && step?.isRetry == null) budget.steps += 1

        step?.tokens?.takeIf { it > 0 }?.let { budget.tokens += it }

        // Usage is pushed to the tracker's sink only when the gate has a session and the budget
        // has a key.
        if (gate.sessionId != null) {
            val key = budget.key
            if (key != null) {
                ((gate.tracker as BudgetTracker).sink as BudgetSinkImpl).updateUsage(key, budget.steps, budget.tokens)
            }
        }

        // OUTPUT stages never trigger a limit check. Steps are checked before tokens, and tokens
        // are checked only when steps yield no hit, so one call reports at most one kind.
        if (stage.kind != StageKind.OUTPUT) {
            // Each budget kind is reported at most once per run
            val hit = budget.grants
                .takeIf { BudgetKind.STEPS !in it }
                ?.takeIf { budget.steps >= BudgetPolicy.thresholdFor(budget.limit(BudgetKind.STEPS)) }
                ?.let { LimitHit(BudgetKind.STEPS, budget.steps, budget.limit(BudgetKind.STEPS)) }
                ?: budget.grants
                    .takeIf { BudgetKind.TOKENS !in it }
                    ?.takeIf { budget.tokens >= BudgetPolicy.thresholdFor(budget.limit(BudgetKind.TOKENS)) }
                    ?.let { LimitHit(BudgetKind.TOKENS, budget.tokens, budget.limit(BudgetKind.TOKENS)) }

            if (hit != null) {
                // Recording the kind in grants makes its takeIf guard fail on later calls, which
                // keeps it from being reported again.
                budget.grants.add(hit.kind)

                val record = StepRecord(hit.kind, hit.used, hit.limit)
                channel.send(AnalyticsMessage, record.encode())
                events.emit(BudgetReachedEvent(record))

                // The notice is appended once per reported kind, so a run can collect it at most
                // twice.
                runState.context.notices.add(LIMIT_NOTICE)
            }
        }
    }

    /**
     * Each event is passed to result.accept together with this runner and the stage, and the
     * result is returned only after the flow completes.
     */
    suspend fun collectResult(flow: Flow<StageEvent>, stage: StageRequest): CollectedResult {
        val result = CollectedResult()
        flow.collect { event -> result.accept(this, stage, event) }
        return result
    }

    suspend fun flushToolEvents(step: ExecutionStep) {
        // Drains the queued tool events in order and writes them to the channel sink
        val pending = generateSequence { step.events.poll() }
            .sortedWith(compareBy { it.index })
        // Polling runs until the queue returns null, and sorting orders events by index rather
        // than by arrival. Events queued after the drain stay for the next flush.
        for (event in pending) {
            // Only a ToolCall with a modelRef gets a resolved local model name.
            val resolvedModel = (event as? ToolCall)?.modelRef?.let { localModels.resolveName(it) }
            val sessionId = channel.sessionId
            // Without a session id, events are still removed from the queue but nothing is
            // written.
            if (sessionId != null) {
                // channel.sequence is incremented once per written record, so records carry
                // consecutive sequence numbers.
                val record = when (event) {
                    is ToolCall -> ToolCallRecord(
                        sessionId,
                        channel.runId,
                        channel.sequence++,
                        System.currentTimeMillis(),
                        event.tool,
                        event.callId,
                        event.index,
                        event.attempt,
                        channel.revision,
                        event.source,
                        event.modelRef,
                        resolvedModel,
                        event.status,
                        event.exitCode,
                        event.success,
                        event.arguments,
                        event.output,
                        Strings.digest(event.arguments),
                        Strings.digest(event.output),
                        event.durationMs,
                    )
                    is ToolResult -> ToolResultRecord(
                        sessionId,
                        channel.runId,
                        channel.sequence++,
                        System.currentTimeMillis(),
                        event.tool,
                        event.callId,
                        event.index,
                        event.attempt,
                        channel.revision,
                        event.payload,
                        event.detail,
                    )
                }
                channel.sink.write(record)
            }
        }
    }

    suspend fun execute(
        request: StageRequest,
        input: String,
        resumed: Boolean,
        retryCount: Int,
    ): StageOutcome {
        channel.send(StatusMessage, "▶ " + request.kind.name)

        // The executor is chosen by enum ordinal, so reordering StageKind changes which executor
        // runs. Ordinals 4, 5 and 7 share one executor.
        val executor = when (request.kind.ordinal) {
            0 -> executorFactory.inputExecutor
            1 -> executorFactory.outputExecutor
            2 -> executorFactory.transformExecutor
            3 -> executorFactory.mergeExecutor
            4, 5, 7 -> executorFactory.sharedExecutor
            6 -> executorFactory.toolCallExecutor
            8 -> executorFactory.liteRtExecutor
            9 -> executorFactory.pipelineExecutor
            10 -> executorFactory.conditionExecutor
            11 -> executorFactory.loopExecutor
            12 -> executorFactory.delayExecutor
            13 -> executorFactory.noteExecutor
            else -> throw NoWhenBranchMatchedException()
        }
        Timber.tag("PipelineDebug").d("${request.kind.name} input: ${input.take(1000)}")

        val resolved = resolver.resolve(request, input)
        val startMs = System.currentTimeMillis()
        // The step gets a fresh event queue, which flushToolEvents drains after the run or after a
        // failure.
        val step = ExecutionStep(runState, resolved.stage, retryCount, ConcurrentLinkedQueue(), AtomicInteger(0))
        val kind = request.kind

        val routeHints =
            if (kind == StageKind.INTENT_ROUTER) {
                // For example, matching hints "a", "a" and " " become ["a"]. Blank hints are
                // dropped and duplicates removed, and the first-seen order is kept.
                routes.routes.filter { route ->
                    route.stageId == request.id && !route.hint.isNullOrBlank()
                }.map { route -> route.hint!! }.distinct()
            } else emptyList()

        // A pending local model is handed over once, to the first eligible LITE_RT stage
        val handoff = resolver.state.handoff
        // consumed is set before the path is read, so with two local-preferring LITE_RT stages the
        // first gets the path and the second gets null.
        val localModelPath =
            if (handoff == null || handoff.consumed || kind != StageKind.LITE_RT || !request.config.prefersLocal) {
                null
            } else {
                handoff.consumed = true
                (handoff.model as LocalModel).path
            }

        val context = RunContext(runState, retryCount, routeHints, localModelPath, resumed, step)
        // The interrupt handler is awaited before an OUTPUT stage's executor starts.
        if (kind == StageKind.OUTPUT) {
            interruptHandler()
        }

        val output = try {
            val flow = executor.run(
                resolved.stage,
                resolved.prompt,
                options.modelConfig,
                options.generationConfig,
                options.toolConfig,
                context,
            )
            val collected = collectResult(flow, resolved.stage)
            flushToolEvents(step)

            // A parked stage returns before gate.onStageFinished, the metrics update and runStep,
            // so it adds no duration and no budget usage.
            if (collected.parked) {
                channel.send(StatusMessage, "⏸ " + request.kind.name + " parked awaiting user response")
                channel.sink.flush()
                return StageParked
            }
            gate.onStageFinished()

            Timber.tag("PipelineDebug").d("${request.kind.name} output: ${collected.finalOutput()?.text?.take(1000)}")
            collected.finalOutput()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (runFailure: Exception) {
            // Tool events recorded before the failure are still written.
            flushToolEvents(step)

            // A null exception message is replaced with "Unknown error" before formatting.
            val message = ErrorFormatter.format(runFailure.message ?: "Unknown error")
            Timber.tag("PipelineDebug").e("%s [%s] failed: %s", request.kind.name, request.id, message)
            channel.send(ErrorMessage, request.kind.name + ": " + message)

            events.emit(StageErrorEvent(message, null))
            return StageFailed
        }

        // The elapsed time starts after resolve, so it covers the executor run, collection, the
        // flush and the gate callback.
        val elapsed = System.currentTimeMillis() - startMs
        val tokens = output?.tokens
        // Null tokens count as 0. A kind seen for the first time starts from 0, so 120 ms gives
        // byKind[kind] = 120.
        metrics.stats.update { current ->
            val byKind = current.durationByKind.toMutableMap()
            byKind[kind] = byKind.getOrDefault(kind, 0L) + elapsed
            current.copy(
                totalTokens = current.totalTokens + (tokens ?: 0),
                totalDurationMs = current.totalDurationMs + elapsed,
                durationByKind = byKind,
            )
        }

        runStep(request, output)
        return StageCompleted(output, resolved.prompt, elapsed)
    }

    companion object {
        /**
         * This notice text is appended to the run context's notices when a budget limit is
         * reported.
         */
        private const val LIMIT_NOTICE =
            "SYSTEM NOTICE: this run is close to its resource limit and may be stopped before it finishes. Wrap up now: produce the best answer you can from what you already have, and do not start new sub-tasks or additional tool calls."
    }
}
