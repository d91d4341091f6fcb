/*
 * Provides the stage executors the pipeline runner dispatches to, and the collector that folds a
 * stage's events into one result. NodeExecutorFactory builds one executor per stage kind, mapping
 * several kinds to PassThroughExecutor; runner must be set before PipelineNodeExecutor runs a
 * nested graph. Each executor returns a cold Flow of String chunks and event objects, which
 * CollectedResult accepts one by one, sending errors and status lines to the runner's channel.
 * PipelineNodeExecutor runs child graphs on a new PipelineRunner that shares the parent's
 * services, and caches successful injected runs by key.
 */
package unnamed

import app.knotwork.android.domain.engine.executors.ToolCallExecutor
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

interface StageExecutor {
    fun run(
        stage: StageRequest,
        prompt: String,
        modelConfig: String?,
        generationConfig: Any?,
        toolConfig: Any?,
        context: RunContext,
    ): Flow<StageEvent>
}

/** INPUT, OUTPUT and the kinds without an executor of their own hand their input on. */
object PassThroughExecutor : StageExecutor {
    /**
     * Emits a single NodeCompleted carrying the prompt and ignores every config.
     */
    override fun run(stage: StageRequest, prompt: String, modelConfig: String?, generationConfig: Any?, toolConfig: Any?, context: RunContext) =
        flowOf<StageEvent>(NodeCompleted(StepInfo(text = prompt)))
}

class NodeExecutorFactory(llm: LlmClient, tools: ToolBox, settings: PipelineSettings, repository: PipelineRepository) {
    /** The runner this factory serves: set it once built; nested pipelines run through a copy of it. */
    lateinit var runner: PipelineRunner

    /**
     * One object serves every pass-through kind.
     */
    private val pass: StageExecutor = PassThroughExecutor
    val inputExecutor = pass
    val outputExecutor = pass
    val transformExecutor = pass
    val mergeExecutor = pass
    val sharedExecutor: StageExecutor = SystemNodeExecutor(llm)
    val toolCallExecutor: StageExecutor = ToolCallExecutor(llm, tools, settings)
    val liteRtExecutor: StageExecutor = LocalModelExecutor(llm)
    /**
     * Receives this factory so nested runs read runner when they run, after it has been set.
     */
    val pipelineExecutor: StageExecutor = PipelineNodeExecutor(settings, repository, this)
    val conditionExecutor = pass
    val loopExecutor = pass
    val delayExecutor = pass
    val noteExecutor = pass
}

/**
 * Keeps the last completion and the last step; later events of the same kind overwrite earlier
 * ones, while chunks accumulate.
 */
class CollectedResult {
    var parked = false
    private val chunks = StringBuilder()
    private var completed: StepInfo? = null
    private var step: StepInfo? = null

    suspend fun accept(runner: PipelineRunner, stage: StageRequest, e: StageEvent) {
        when (e) {
            is String -> chunks.append(e)
            is NodeCompleted -> completed = e.info
            is StepEvent -> step = e.payload as? StepInfo
            is NodeFailed -> {
                // A failure replaces any earlier step. It is also sent as an error line prefixed
                // by the kind's name, such as "TOOL_CALL: timeout".
                step = StepInfo(error = e.error.message)
                runner.channel.send(ErrorMessage, stage.kind.name + ": " + e.error.message)
            }
            is StatusEvent -> when (val p = e.payload) {
                is StatusMessage -> runner.channel.send(StatusMessage, p.message.orEmpty())
                is ErrorEvent -> runner.channel.send(ErrorMessage, stage.kind.name + ": " + p.message)
            }
            // Parked only sets the flag, and events after it are still accepted.
            Parked -> parked = true
        }
    }

    /** The last NodeCompleted, else the last step or failure, else the streamed text. */
    fun finalOutput() = completed ?: step ?: chunks.takeIf { it.isNotEmpty() }?.let { StepInfo(text = it.toString()) }
}

/** INTENT_ROUTER, LLM and AGENT nodes through [model]. */
class SystemNodeExecutor(val model: LlmClient) : StageExecutor {
    override fun run(stage: StageRequest, prompt: String, modelConfig: String?, generationConfig: Any?, toolConfig: Any?, context: RunContext) =
        flow<StageEvent> { runSystemNode(stage, context, prompt, this) }

    /** Wires the model call of [node] to [onChunk]; the stand-in model makes no tool calls for [events]. */
    suspend fun execute(collector: FlowCollector<Any>, node: StageRequest, onChunk: suspend (String) -> Unit, events: Queue<ToolEvent>): (suspend (String) -> Unit)? =
        onChunk

    /** Offers the route hints as the choices of the reply. */
    suspend fun completeWithContext(
        collector: FlowCollector<Any>, node: StageRequest, prompt: String, ctx: RunContext, delta: StringBuilder,
        maxTokens: Int, onChunk: suspend (String) -> Unit, meter: TokenTracker, stream: StreamState,
    ) = complete(
        collector, node, if (ctx.routeHints.isEmpty()) prompt else "Choose one of: ${ctx.routeHints.joinToString(" | ")}\n$prompt",
        maxTokens, onChunk, meter, stream,
    )

    /** Streams the reply of at most [maxTokens] tokens, then completes the node with it. */
    suspend fun complete(
        collector: FlowCollector<Any>, node: StageRequest, prompt: String, maxTokens: Int,
        onChunk: suspend (String) -> Unit, meter: TokenTracker, stream: StreamState,
    ) {
        // Counts each chunk as one token. The completion text is read from stream.delta, which
        // this method never writes, so it holds only what onChunk or the caller appended.
        model.stream(prompt, maxTokens).collect { meter.tokens++; onChunk(it) }
        collector.emit(NodeCompleted(StepInfo(text = stream.delta.toString(), tokens = meter.tokens)))
    }

    /**
     * Streams up to the smaller limit: agentTokenLimit 256 with maxTokens 1024 allows 256 tokens.
     */
    suspend fun completeWithOptions(
        collector: FlowCollector<Any>, node: StageRequest, prompt: String, tokenLimit: Int, delta: StringBuilder,
        maxTokens: Int, onChunk: suspend (String) -> Unit, meter: TokenTracker, stream: StreamState,
    ) = complete(collector, node, prompt, minOf(tokenLimit, maxTokens), onChunk, meter, stream)

    companion object {
        /** The reply limit of AGENT nodes, in tokens. */
        val agentTokenLimit = 256
    }
}

/** LITE_RT: runs the handed-over local model, else [llm] itself. */
class LocalModelExecutor(private val llm: LlmClient) : StageExecutor {
    override fun run(stage: StageRequest, prompt: String, modelConfig: String?, generationConfig: Any?, toolConfig: Any?, context: RunContext) =
        flow<StageEvent> {
            // If there is no path, or load gives null, llm itself streams.
            val model = context.localModelPath?.let { llm.load(it) } ?: llm
            val text = StringBuilder()
            val meter = TokenTracker()
            // Each chunk is emitted as it arrives and also gathered, so NodeCompleted carries the
            // whole text and the chunk count as tokens.
            model.stream(prompt).collect { text.append(it); meter.tokens++; emit(it) }
            emit(NodeCompleted(StepInfo(text = text.toString(), tokens = meter.tokens)))
        }
}

/** PIPELINE: runs the target pipeline's stages one level deeper; runs under an inject source keep their result by key. */
class PipelineNodeExecutor(
    val pipeline: PipelineSettings,
    val repository: PipelineRepository,
    private val factory: NodeExecutorFactory,
) : StageExecutor {
    /**
     * Results by inject key, shared by every run through this executor; nothing here removes an
     * entry.
     */
    private val injected = ConcurrentHashMap<String, StepInfo>()

    override fun run(stage: StageRequest, prompt: String, modelConfig: String?, generationConfig: Any?, toolConfig: Any?, context: RunContext) =
        flow<StageEvent> { runPipelineNode(stage, context, context.runState.injectSource, prompt, stage.label, this) }

    /** Runs [graph] on [input]; [label] names the node in messages. */
    private suspend fun runGraph(graph: PipelineGraph, input: String, label: String, ctx: RunContext): Any {
        // factory.runner is lateinit, so this throws if it was never set.
        val parent = factory.runner
        // The shallow data-class copy gives the child a deeper frame but the same budget and
        // context instances.
        val state = ctx.runState.copy(frame = ctx.frame.copy(depth = ctx.frame.depth + 1))
        val runner = PipelineRunner(
            factory, parent.metrics, parent.events, parent.channel, parent.gate, parent.resolver, state, parent.routes, parent.options,
            parent.countsTokens, parent.localModels, parent.interruptHandler,
        )
        var text = input
        for (stage in graph.stages) {
            // Each stage's text feeds the next. With input "x", stage A returns "y" and stage B
            // receives "y"; a completed stage with null text passes its input on unchanged.
            when (val outcome = runner.execute(stage, text, ctx.resumed, ctx.retryCount)) {
                is StageCompleted -> {
                    // An error in a stage's output ends the graph as NodeFailed with that message.
                    outcome.output?.error?.let { return error(it, null) }
                    text = outcome.output?.text ?: text
                }
                // A parked child stage parks the whole PIPELINE node.
                StageParked -> return Parked
                StageFailed -> return error("PIPELINE node '$label' failed at stage '${stage.label}'", null)
            }
        }
        return NodeCompleted(StepInfo(text = text))
    }

    suspend fun runChild(collector: FlowCollector<Any>, graph: PipelineGraph, input: String, label: String, nodeId: String, ctx: RunContext) =
        collector.emit(runGraph(graph, input, label, ctx))

    suspend fun loadNested(
        collector: FlowCollector<Any>, injectKey: String, injectSource: String, input: String, label: String, graph: PipelineGraph,
    ): NestedLoadResult {
        // Without a cached result, the input comes back as the snapshot for runLoaded. A cached
        // result completes the node at once, without running the graph.
        val done = injected[injectKey] ?: return NestedLoadResult.Loaded(input)
        collector.emit(NodeCompleted(done))
        return NestedLoadResult.Handled
    }

    suspend fun runLoaded(
        collector: FlowCollector<Any>, graph: PipelineGraph, input: String, label: String, injectKey: String,
        snapshot: Any?, nodeId: String, ctx: RunContext,
    ) {
        // The snapshot must be a String or the cast throws.
        val result = runGraph(graph, snapshot as String, label, ctx)
        // Only completions are cached, so a failed or parked run runs again next time.
        if (result is NodeCompleted) injected[injectKey] = result.info
        collector.emit(result)
    }

    companion object {
        /**
         * Returns Any so the NodeFailed can share runGraph's return type.
         */
        fun error(msg: String, cause: Throwable?): Any = NodeFailed(ErrorEvent(msg, cause))
    }
}
