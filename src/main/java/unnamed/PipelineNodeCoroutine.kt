/*
 * Three suspend extension functions run single units of work: a nested-pipeline node, a batched
 * recompute of pending embeddings, and a system-prompt node that streams a model reply. The two
 * node runners report problems by emitting error objects to the given FlowCollector and returning,
 * and they rethrow CancellationException so coroutine cancellation is not swallowed by their
 * catch-all handlers.
 */
package unnamed

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

suspend fun PipelineNodeExecutor.runPipelineNode(
    node: StageRequest,
    context: RunContext,
    injectSource: String?,
    input: String,
    label: String,
    collector: FlowCollector<Any>,
) {
    val targetId = node.target
    if (targetId.isNullOrBlank()) {
        collector.emit(
            PipelineNodeExecutor.error("PIPELINE node '${node.label}' has no target pipeline selected", null),
        )
        return
    }

    // The check counts the child's level, so with depth 3 and a limit of 3 the node is rejected (3
    // + 1 > 3) before any pipeline is loaded.
    val depthLimit = pipeline.getOrCreateDepth().first()
    if (context.frame.depth + 1 > depthLimit) {
        collector.emit(
            PipelineNodeExecutor.error("Pipeline nesting depth exceeded the limit of $depthLimit", null),
        )
        return
    }

    val childGraph = try {
        repository.find(targetId)
    } catch (ce: CancellationException) {
        // Rethrown first so the generic catch below does not report a cancelled coroutine as a
        // failed load.
        throw ce
    } catch (e: Exception) {
        collector.emit(PipelineNodeExecutor.error("Failed to load target pipeline '$targetId': ${e.message ?: "unknown error"}", null))
        return
    }
    if (childGraph == null) {
        collector.emit(PipelineNodeExecutor.error("Target pipeline '$targetId' not found", null))
        return
    }

    // Without an inject source the child runs directly; otherwise loadNested either fully handles
    // the node or returns a snapshot for runLoaded.
    if (injectSource == null) {
        runChild(collector, childGraph, input, label, node.id, context)
        return
    }
    // The key joins inject source, node id and the run counter, e.g. "src::n1::2".
    val injectKey = "$injectSource::${node.id}::${context.counter}"
    when (val result = loadNested(collector, injectKey, injectSource, input, label, childGraph)) {
        NestedLoadResult.Handled -> return
        is NestedLoadResult.Loaded -> runLoaded(collector, childGraph, input, label, injectKey, result.snapshot, node.id, context)
    }
}

suspend fun RecomputePendingEmbeddingsUseCase.recomputePending(): Int {
    val pending = withContext(Dispatchers.IO) { repository.pendingEmbeddings() }
    if (pending.isEmpty()) return 0
    val embedder = resolver.resolve()
    var updated = 0
    // Items are embedded 64 at a time, so 130 pending items give batches of 64, 64 and 2.
    for (chunk in pending.chunked(64)) {
        val vectors = embedder.embedBatch(chunk.map { it.text })
        // A batch whose result count doesn't match its input is logged and skipped
        if (vectors.size != chunk.size) {
            DebugLogger.error(chunk.size, vectors.size, chunk.size)
            continue
        }
        chunk.forEachIndexed { index, item ->
            try {
                // A failed save is logged and only that item is skipped, so updated counts
                // successful saves alone.
                withContext(Dispatchers.IO) { repository.saveEmbedding(item.id, vectors[index]) }
                updated++
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                DebugLogger.warn(item.id)
            }
        }
    }
    return updated
}

suspend fun SystemNodeExecutor.runSystemNode(
    node: StageRequest,
    context: RunContext,
    input: String,
    collector: FlowCollector<Any>,
) {
    val kind = node.kind
    val prompt = buildString {
        append(node.systemPrompt ?: "You are an AI assistant.")
        // The image note is appended only for INTENT_ROUTER stages whose frame has an image.
        append(if (kind == StageKind.INTENT_ROUTER && context.frame.hasImage) "\n\nNote: the user's message includes an image attachment." else "")
        append("\n\nUSER: ")
        append(input)
        append("\nAGENT: ")
    }
    val maxTokens = model.count().first()

    val delta = StringBuilder()
    val meter = TokenTracker()
    val stream = StreamState(delta, meter)
    // A null result from execute ends the node; the chunk callback appends to delta before
    // emitting, so delta accumulates the streamed text.
    val onChunk = execute(
        collector,
        node,
        { chunk: String ->
            delta.append(chunk)
            collector.emit(chunk)
        },
        context.events,
    ) ?: return
    try {
        // Dispatch uses enum ordinals 4, 5 and 7, so reordering StageKind changes which path runs;
        // other kinds throw into the catch below.
        when (kind.ordinal) {
            4 -> completeWithContext(collector, node, prompt, context, delta, maxTokens, onChunk, meter, stream)
            5 -> complete(collector, node, prompt, maxTokens, onChunk, meter, stream)
            7 -> completeWithOptions(collector, node, prompt, SystemNodeExecutor.agentTokenLimit, delta, maxTokens, onChunk, meter, stream)
            else -> throw IllegalStateException("SystemNodeExecutor cannot run node type $kind")
        }
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        val msg = ErrorFormatter.format(e)
        DebugLogger.tag("PipelineDebug")
        DebugLogger.error(kind.name, node.id, e::class.simpleName, msg)
        // NodeCompleted follows NodeFailed, so collectors still get a completion carrying the
        // error message.
        collector.emit(NodeFailed(ErrorEvent(msg, null)))
        collector.emit(NodeCompleted(StepInfo(text = msg)))
    }
}
