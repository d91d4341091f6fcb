package unnamed

import android.content.SharedPreferences
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.json.JSONArray
import org.json.JSONObject

/** The run's outbound lines and records, all written to [sink]. */
class EventChannel(val sessionId: String?, val runId: String, val revision: Int, val sink: EventSink) {
    var sequence = 0

    fun send(type: ChannelMessageType, text: String) = sink.write(ChannelLine(type.name, text))
}

/** Appends each record as one line to [file]; [flush] writes the buffered lines out. */
class EventSink(file: File) {
    private val out = FileWriter(file, true).buffered()

    fun write(r: SinkRecord) = out.appendLine(r.toString())

    fun flush() = out.flush()
}

class StepGate(val sessionId: String?, val tracker: BudgetTracker) {
    var finished = 0

    fun onStageFinished() {
        finished++
    }
}

class BudgetTracker(val sink: BudgetSinkImpl)

/** Keeps each budget key's live usage in [prefs]. */
class BudgetSinkImpl(private val prefs: SharedPreferences) {
    fun updateUsage(key: String, steps: Int, tokens: Int) =
        prefs.edit().putString("usage:$key", JSONObject().put("steps", steps).put("tokens", tokens).toString()).apply()
}

/** Fills the stage template with the input; LLM-driven stages also get the run's notices first. */
class StageResolver(private val context: SharedContext, val state: ResolverState = ResolverState()) {
    fun resolve(req: StageRequest, input: String): ResolvedStage {
        val prompt = req.template?.replace("{{input}}", input) ?: input
        val notices = context.notices.takeIf { req.kind in LlmStageKinds.llmDriven }.orEmpty()
        return ResolvedStage(req, (notices + prompt).joinToString("\n\n"))
    }
}

class PipelineSettings(private val prefs: SharedPreferences) {
    /** The nesting depth limit; the default is stored on first read. */
    fun getOrCreateDepth(): Flow<Int> = flow {
        if (!prefs.contains(DEPTH)) prefs.edit().putInt(DEPTH, 3).apply()
        emit(prefs.getInt(DEPTH, 3))
    }

    /** How many tools a tool-call stage may offer the model. */
    fun observeToolLimit(): Flow<Int> = flow { emit(prefs.getInt(TOOL_LIMIT, 8)) }

    companion object {
        const val DEPTH = "pipeline_depth"
        const val TOOL_LIMIT = "tool_limit"
    }
}

/** Saved pipelines, each a JSON array of its stages under its id. */
class PipelineRepository(private val prefs: SharedPreferences) {
    suspend fun find(id: String): PipelineGraph? {
        val a = JSONArray(prefs.getString(id, null) ?: return null)
        return PipelineGraph(id, List(a.length()) { i ->
            val o = a.getJSONObject(i)
            val s = { k: String -> o.optString(k).ifEmpty { null } }
            StageRequest(
                StageKind.valueOf(o.getString("kind")), o.getString("id"), o.getString("label"), s("systemPrompt"),
                s("target"), s("toolChoice"), o.optBoolean("requireApproval"), s("template"),
                StageConfig(o.optBoolean("prefersLocal")),
            )
        })
    }

    fun save(graph: PipelineGraph) = prefs.edit().putString(graph.id, JSONArray(graph.stages.map {
        JSONObject().put("kind", it.kind.name).put("id", it.id).put("label", it.label)
            .putOpt("systemPrompt", it.systemPrompt).putOpt("target", it.target).putOpt("toolChoice", it.toolChoice)
            .putOpt("requireApproval", it.requireApproval).putOpt("template", it.template)
            .put("prefersLocal", it.config.prefersLocal)
    }).toString()).apply()
}
