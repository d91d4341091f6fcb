/*
 * Runs TOOL_CALL stages and the tools they call. run wraps a ToolCallCoroutine in a flow: ordinary
 * events go to the flow, and tool events go into the step's queue, stamped with a running index
 * and a 1-based attempt. resolveTools narrows the tools to a forced choice. generateToolArguments
 * asks the model for a tool name when the choice is automatic, and wraps a second reply as the
 * arguments. ToolRunner then runs the tool, or parks the stage when approval is needed. Errors go
 * through the private fail.
 */
package app.knotwork.android.domain.engine.executors

import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import org.json.JSONObject
import unnamed.ErrorEvent
import unnamed.GeneratedArguments
import unnamed.LlmClient
import unnamed.NodeCompleted
import unnamed.Parked
import unnamed.PipelineSettings
import unnamed.RunContext
import unnamed.StageAbortedException
import unnamed.StageEvent
import unnamed.StageExecutor
import unnamed.StageRequest
import unnamed.StatusEvent
import unnamed.StepEvent
import unnamed.StepInfo
import unnamed.ToolBox
import unnamed.ToolCall
import unnamed.ToolCallCoroutine
import unnamed.ToolEvent
import unnamed.ToolResult
import unnamed.ToolSpec

/** TOOL_CALL: the model picks a tool and writes its arguments, then [toolRunner] runs it. */
class ToolCallExecutor(private val llm: LlmClient, tools: ToolBox, val preferences: PipelineSettings) : StageExecutor {
    val toolRunner = ToolRunner(tools)

    /** The step's tool events go to its queue; a resumed stage has had its approval. */
    override fun run(stage: StageRequest, prompt: String, modelConfig: String?, generationConfig: Any?, toolConfig: Any?, context: RunContext): Flow<StageEvent> =
        flow {
            val out = this
            // A resumed run hands on a copy with requireApproval set to null; the original stage
            // still supplies the label.
            val req = if (context.resumed) stage.copy(requireApproval = null) else stage
            // Tool events are stamped instead of emitted. With step.counter at 4 and retryCount 1,
            // an event gets index 4 and attempt 2, and the counter moves to 5.
            ToolCallCoroutine(req, this@ToolCallExecutor, context, prompt, stage.label, modelConfig.orEmpty()).toolCall { e ->
                if (e !is ToolEvent) out.emit(e)
                else context.events.add(e.apply { index = context.step.counter.getAndIncrement(); attempt = context.retryCount + 1 })
            }
        }

    /** The forced tool, or all tools when the choice is automatic; null after an error when none is left. */
    suspend fun resolveTools(collector: FlowCollector<Any>, req: StageRequest, tools: List<ToolSpec>): List<ToolSpec>? {
        // A blank choice or "auto" in any case forces nothing, so every tool passes the filter.
        // For example, "AUTO" keeps all tools, while "search" keeps only tools named search.
        val forced = req.toolChoice?.takeUnless { it.isBlank() || it.equals("auto", ignoreCase = true) }
        val chosen = tools.filter { forced == null || it.name == forced }
        // The error pair is emitted before null is returned. With no forced tool and an empty
        // list, the message is "No tools available".
        if (chosen.isEmpty()) fail(collector, if (forced == null) "No tools available" else "Tool '$forced' is not available")
        return chosen.ifEmpty { null }
    }

    /**
     * Offers at most toolLimit tools. In automatic mode the model's reply is the tool name;
     * otherwise toolChoice is used and must be non-null. The arguments are a second reply, wrapped
     * as {"text": reply}.
     */
    suspend fun generateToolArguments(
        collector: FlowCollector<Any>, isAuto: Boolean, toolChoice: String?, req: StageRequest, input: String,
        toolLimit: Int, tools: List<ToolSpec>,
    ): GeneratedArguments {
        val offered = tools.take(toolLimit)
        // A limit of 0, or an empty tool list, aborts the stage, because take(0) gives an empty
        // list.
        if (offered.isEmpty()) throw StageAbortedException("Tool limit is $toolLimit")
        val name = if (isAuto) llm.reply("Choose one of: ${offered.joinToString(" | ") { it.name }}\nUSER: $input\nAGENT: ") else toolChoice!!
        return GeneratedArguments(name, JSONObject().put("text", llm.reply("USER: $input\nAGENT: ")).toString())
    }
}

/** Runs a tool and emits its call, its result and the stage output; a call that needs approval parks the stage. */
class ToolRunner(private val tools: ToolBox) {
    suspend fun execute(
        collector: FlowCollector<Any>, stageType: String, stageId: String, source: String, modelRef: String,
        toolName: String, argsJson: String, requireApproval: Boolean,
    ) {
        // The random UUID makes repeated calls of the same stage get distinct ids.
        val callId = "$stageId:" + UUID.randomUUID()
        val model = modelRef.ifEmpty { null }
        // The approval path emits a call with status awaiting_approval and no exit code, output or
        // duration. It then emits Parked and never runs the tool.
        if (requireApproval) {
            collector.emit(ToolCall(toolName, callId, 0, 0, source, model, "awaiting_approval", null, null, argsJson, null, null))
            collector.emit(Parked)
            return
        }
        val start = System.currentTimeMillis()
        val r = tools.run(toolName, argsJson)
        // Only exit code 0 counts as success. A failure still emits the call and the result, then
        // the error pair instead of NodeCompleted.
        val ok = r.exitCode == 0
        collector.emit(ToolCall(toolName, callId, 0, 0, source, model, if (ok) "completed" else "failed", r.exitCode, ok, argsJson, r.output, System.currentTimeMillis() - start))
        collector.emit(ToolResult(toolName, callId, 0, 0, r.output, stageType))
        if (ok) collector.emit(NodeCompleted(StepInfo(text = r.output))) else fail(collector, r.output)
    }
}

/**
 * Reports an error in two forms. The StatusEvent carrying an ErrorEvent becomes an error line on
 * the channel in CollectedResult, and the StepEvent's StepInfo error becomes the step result.
 */
private suspend fun fail(collector: FlowCollector<Any>, msg: String) {
    collector.emit(StatusEvent().apply { payload = ErrorEvent(msg, null) })
    collector.emit(StepEvent().apply { payload = StepInfo(error = msg) })
}
