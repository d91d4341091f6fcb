/*
 * Runs single stages through a PipelineRunner under Robolectric and checks each outcome together
 * with step charging, metrics, sink records and emitted events. The tests share one RunState with
 * a five-step budget, an EventChannel writing to events.log, and a RouteTable. Events reach the
 * events list through the runner's FlowCollector, while usage and settings persist in the "engine"
 * preferences. runnerFor points factory.runner back at each runner it builds.
 */
package unnamed

import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PipelineTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Backs the repository, the settings and the budget sink, so tests can write DEPTH here and
     * read the saved "usage:run" back.
     */
    private val prefs = app.getSharedPreferences("engine", 0)
    private val repository = PipelineRepository(prefs)
    private val factory = NodeExecutorFactory(LlmClient(), ToolBox(), PipelineSettings(prefs), repository)
    private val metrics = MetricsRepository()
    private val events = mutableListOf<PipelineEvent>()
    /**
     * JUnit builds a new instance for each test, so deleting the file here gives every test an
     * empty log.
     */
    private val sinkFile = File(app.filesDir, "events.log").apply { delete() }
    private val channel = EventChannel("session", "run-1", 1, EventSink(sinkFile))
    private val state = RunState(Budget("run", mapOf(BudgetKind.STEPS to 5)), tools = ToolBox().specs)
    private val resolver = StageResolver(state.context)
    /**
     * The router test's input contains "where is my package", yet "shipping delay" is expected, so
     * only hints filed under the stage id "router" are expected to compete.
     */
    private val routes = RouteTable(
        listOf(Route("router", "billing question"), Route("router", "shipping delay"), Route("other", "where is my package")),
    )

    /**
     * Each call replaces factory.runner, so the injected runner in the pipeline test takes over
     * from the default one.
     */
    private fun runnerFor(s: RunState) = PipelineRunner(
        factory, metrics, FlowCollector { events += it }, channel, StepGate("session", BudgetTracker(BudgetSinkImpl(prefs))),
        resolver, s, routes, RunOptions("gemma"), false, LocalModelRepository(app.filesDir), {},
    ).also { factory.runner = it }

    private val runner = runnerFor(state)

    private fun run(stage: StageRequest, input: String, resumed: Boolean = false) =
        runBlocking { runner.execute(stage, input, resumed, 0) }

    private fun text(o: StageOutcome) = (o as StageCompleted).output?.text

    @Test
    fun inputStagePassesItsInputOn() {
        assertEquals("hello", text(run(StageRequest(StageKind.INPUT, "in"), "hello")))
        assertEquals(1, state.budget.steps)
        assertEquals(setOf(StageKind.INPUT), metrics.stats.value.durationByKind.keys)
    }

    @Test
    fun intentRouterAnswersWithOneOfItsRouteHints() {
        val router = StageRequest(StageKind.INTENT_ROUTER, "router", systemPrompt = "Route the request.")
        assertEquals("shipping delay", text(run(router, "where is my package? the shipping is late")))
        assertEquals(2, metrics.stats.value.totalTokens)
    }

    @Test
    fun toolCallRunsTheChosenToolAndWritesCallAndResultToTheSink() {
        // No toolChoice is set here, and the expected "4" is the word count of the four-word
        // input.
        assertEquals("4", text(run(StageRequest(StageKind.TOOL_CALL, "tool"), "count each word here")))
        channel.sink.flush()
        val log = sinkFile.readLines()
        // The call and its result share ids and take consecutive sequence numbers 0 and 1.
        assertTrue(log.any { it.startsWith("ToolCallRecord(sessionId=session, runId=run-1, sequence=0") && "tool=word_count" in it && "status=completed" in it })
        assertTrue(log.any { it.startsWith("ToolResultRecord(sessionId=session, runId=run-1, sequence=1") && "payload=4" in it })
    }

    @Test
    fun pipelineNodeReturnsTheChildResultAndKeepsInjectedRunsApartByKey() {
        val node = StageRequest(StageKind.PIPELINE, "node", target = "child")
        // Each save replaces "child", and its template turns "hi" into "hi twice" or "hi thrice".
        fun save(word: String) = repository.save(
            PipelineGraph("child", listOf(StageRequest(StageKind.LLM, "c1", template = "{{input}} $word"), StageRequest(StageKind.OUTPUT, "c2"))),
        )
        save("twice")
        assertEquals("hi twice", text(run(node, "hi")))

        // With injectSource set, retry 0 still returns "hi twice" after "thrice" is saved, while
        // retry 1 picks the new graph up, so injected results are expected to be keyed by retry.
        val injected = runnerFor(RunState(Budget(null), injectSource = "automation"))
        fun inject(retry: Int) = text(runBlocking { injected.execute(node, "hi", false, retry) })
        assertEquals("hi twice", inject(0))
        save("thrice")
        assertEquals("hi twice", inject(0))
        assertEquals("hi thrice", inject(1))
    }

    @Test
    fun systemNodeStreamsItsReplyAndTurnsAFailureIntoNodeFailedThenNodeCompleted() {
        fun node(kind: StageKind) = mutableListOf<Any>().also { out ->
            val n = StageRequest(kind, "n")
            val ctx = RunContext(state, 0, emptyList(), null, false, ExecutionStep(state, n, 0, ConcurrentLinkedQueue(), AtomicInteger()))
            runBlocking { (factory.sharedExecutor as SystemNodeExecutor).runSystemNode(n, ctx, "hi there", FlowCollector { out += it }) }
        }
        val agent = node(StageKind.AGENT)
        assertEquals(listOf("hi", " there"), agent.take(2))
        assertEquals(StepInfo(text = "hi there", tokens = 2), (agent[2] as NodeCompleted).info)
        // SystemNodeExecutor rejects LITE_RT, so a NodeFailed comes first, then a NodeCompleted
        // whose text is the error message.
        val failed = node(StageKind.LITE_RT)
        val msg = "SystemNodeExecutor cannot run node type LITE_RT"
        assertEquals(msg, (failed[0] as NodeFailed).error.message)
        assertEquals(StepInfo(text = msg), (failed[1] as NodeCompleted).info)
    }

    @Test
    fun budgetNoticeComesOnceNeverOnOutputAndLaterStagesSeeIt() {
        // Every stage costs a step, OUTPUT included, so the fifth stage (an INPUT) reaches 5 of 5
        // and raises the only BudgetReachedEvent. The LLM stage after it costs a sixth step,
        // begins with the notice and adds no event.
        listOf(StageKind.INPUT, StageKind.INPUT, StageKind.INPUT, StageKind.OUTPUT, StageKind.INPUT).forEach {
            run(StageRequest(it, it.name), "x")
        }
        assertEquals(listOf(BudgetReachedEvent(StepRecord(BudgetKind.STEPS, 5, 5))), events)
        assertTrue(text(run(StageRequest(StageKind.LLM, "llm"), "go on"))!!.startsWith("SYSTEM NOTICE"))
        assertEquals(1, events.size)
        assertEquals(6, JSONObject(prefs.getString("usage:run", null)!!).getInt("steps"))
    }

    @Test
    fun parkedAndFailedStagesAreNotCharged() {
        val approval = StageRequest(StageKind.TOOL_CALL, "tool", toolChoice = "reverse_text", requireApproval = true)
        assertEquals(StageParked, run(approval, "abc"))
        assertTrue("status=awaiting_approval" in sinkFile.readText())
        assertEquals(0, state.budget.steps)

        // The handoff names a model file that is never created, so the LITE_RT stage fails, emits
        // one StageErrorEvent and is charged nothing.
        resolver.state.handoff = ModelHandoff(LocalModel(File(app.filesDir, "missing.task").path))
        val lite = StageRequest(StageKind.LITE_RT, "lite", config = StageConfig(prefersLocal = true))
        assertEquals(StageFailed, run(lite, "hi"))
        assertTrue(events.single() is StageErrorEvent)
        assertEquals(0, state.budget.steps)
        assertTrue(metrics.stats.value.durationByKind.isEmpty())

        assertEquals("cba", text(run(approval, "abc", resumed = true)))
        assertEquals("hi", text(run(lite, "hi")))
        assertEquals(2, state.budget.steps)
    }

    @Test
    fun pipelineNodeReportsDepthLimitMissingAndBrokenTargets() {
        // A depth limit of 1 makes the self-targeting "loop" nest too deep, and the raw "{" stored
        // under "broken" is expected to fail to load.
        prefs.edit().putInt(PipelineSettings.DEPTH, 1).putString("broken", "{").commit()
        repository.save(PipelineGraph("loop", listOf(StageRequest(StageKind.PIPELINE, "inner", target = "loop"))))
        // These errors come back on a StageCompleted output, not as StageFailed.
        fun error(target: String) = (run(StageRequest(StageKind.PIPELINE, "node", target = target), "x") as StageCompleted).output?.error
        assertEquals("Pipeline nesting depth exceeded the limit of 1", error("loop"))
        assertEquals("PIPELINE node 'node' has no target pipeline selected", error(" "))
        assertEquals("Target pipeline 'gone' not found", error("gone"))
        assertTrue(error("broken")!!.startsWith("Failed to load target pipeline 'broken': "))
    }
}
