package unnamed

/**
 * Node kinds of a pipeline. PipelineRunner and runSystemNode dispatch on the ordinal, so the
 * order is fixed: 4, 5 and 7 are the LLM system nodes that share SystemNodeExecutor.
 */
enum class StageKind {
    INPUT,
    OUTPUT,
    TRANSFORM,
    MERGE,
    INTENT_ROUTER,
    LLM,
    TOOL_CALL,
    AGENT,
    LITE_RT,
    PIPELINE,
    CONDITION,
    LOOP,
    DELAY,
    NOTE,
}

/** The kinds whose node carries a system prompt, and so may take a prompt preset. */
object LlmStageKinds {
    val llmDriven: Set<StageKind> =
        setOf(StageKind.INTENT_ROUTER, StageKind.LLM, StageKind.AGENT, StageKind.LITE_RT)
}
