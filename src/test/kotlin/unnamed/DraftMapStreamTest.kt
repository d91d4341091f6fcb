/*
 * Tests draft editing, map focusing and the flow helpers by feeding fixed flows and checking the
 * state after each value. The snapshots are taken inside the emitting flow, so each list describes
 * the state after every single edit or event.
 */
package unnamed

import ai.koog.prompt.streaming.StreamFrame
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class DraftMapStreamTest {
    @Test
    fun draftEdits() = runBlocking {
        val reducer = DraftReducer(Catalog(listOf(CatalogEntry("intro"), CatalogEntry("tools"))))
        val draft = Draft("d", "t", "x", null, listOf(Block("a"), Block("b", NumberValue(1.0))))
        val session = EditorSession(draft, reducer)
        val edits = listOf(
            ProgressEdit(0, 2, 5, 1, 4), ProgressEdit(1, 5, 5, 0, 0),
            BlockValueEdit(1, NumberInput(2.5)), BlockValueEdit(0, TextInput(1, 2, "hi", "L")),
            BlockValueEdit(0, TextInput(0, 0, " ", null)),
            SelectionEdit(RangeSelection(2, 3)), SelectionEdit(EntrySelection(4, 1, 0, 5)), SelectionEdit(NoSelection),
            ScheduleEdit(0, 5, "09:30"), NoteEdit("n", null),
        )
        val seen = mutableListOf<Draft>()
        // emit returns only after apply has handled the edit, so each snapshot holds the draft
        // exactly as that edit left it.
        session.apply(flow { for (e in edits) { emit(e); seen += session.state.value.composer.draft!! } })
        val c0 = Cursor(0, 0, "intro")
        // ProgressEdit's last two numbers become the cursor: (1, 4) picks catalog entry 1,
        // "tools", and (0, 0) picks "intro". Block value edits leave the cursor as it was.
        assertEquals(
            listOf(Cursor(1, 4, "tools"), c0, c0, c0, c0, RangeFocus(2, 3), EntryFocus(4, "tools", 0, 5), NoFocus,
                ScheduleFocus(0, 5, Schedule(9, 30)), NoteFocus("n", null)),
            seen.map { it.focus },
        )
        val p = BlockProgress(3, 5)
        val n = NumberValue(2.5)
        // A whitespace-only text input clears block 0 to null, and from the schedule edit on, both
        // blocks read null.
        assertEquals(
            listOf(listOf(p, NumberValue(1.0)), listOf(p, NumberValue(1.0)), listOf(p, n),
                listOf(TextValue(1, 2, "hi", "L"), n), listOf(null, n), listOf(null, n), listOf(null, n), listOf(null, n),
                listOf(null, null), listOf(null, null)),
            seen.map { d -> d.blocks.map { it.state } },
        )
        // The edits leave the draft that was handed in unchanged.
        assertNull(draft.blocks[0].state)
        // With no draft, the draft stays null even after an edit.
        val empty = EditorSession(null, reducer)
        empty.apply(flowOf(NoteEdit("n", null)))
        assertNull(empty.state.value.composer.draft)
    }

    @Test
    fun mapFocus() = runBlocking {
        val screen = k65(MapScreenState(MapLayout(listOf(MapNode("a", 0f, 0f), MapNode("b", 100f, 20f)), 0.5f)))
        val canvas = CanvasController()
        // An id that matches no node selects nothing and leaves following on.
        canvas.focusNodes(flowOf("zz"), screen)
        assertEquals(emptySet<String>(), canvas.selectedIds.value)
        assertTrue(canvas.following.value)
        canvas.focusNodes(flowOf("b"), screen)
        assertEquals(setOf("b"), canvas.selectedIds.value)
        assertFalse(canvas.following.value)
        // Until a viewport size is set, focusing gives the camera no target.
        assertNull(canvas.cameraTarget.value)
        canvas.viewportWidth = 400f
        canvas.viewportHeight = 300f
        canvas.focusNodes(flowOf("b"), screen)
        assertEquals(CameraState(50f, 82f, 1f), canvas.cameraTarget.value)
    }

    @Test
    fun streamHelpers() = runBlocking {
        val chunks = mutableListOf<String>()
        // Each chunk reaches the callback as it arrives, and the result is the chunks joined
        // together.
        assertEquals("ab", TextStreamHandler { chunks += it }.collect(flowOf("a", "b")))
        assertEquals(listOf("a", "b"), chunks)

        // The upstream error is replaced by the action's -1, which comes after the values already
        // sent.
        assertEquals(listOf(1, -1), flow { emit(1); error("up") }.catchUpstream { emit(-1) }.toList())
        val down = IllegalStateException("down")
        // An exception thrown by the collector comes back as the same instance and is not handed
        // to the action.
        assertSame(down, runCatching { flowOf(1).catchUpstream { emit(-1) }.collect { throw down } }.exceptionOrNull())

        // Returning false for 2 stops collection, so the error after it never runs.
        val upTo2 = flow { emit(1); emit(2); error("not reached") }.transformWhileTrue<Int, Int> { c, v -> c.emit(v); v < 2 }
        assertEquals(listOf(1, 2), upTo2.toList())

        val batches = listOf(listOf("ab", "cd", "ef"), listOf("a"))
        // With a budget of 5, "ab" and "cd" use 4 characters and "ef" brings the total to 6, so 2
        // items fit. The single "a" never exceeds the budget, so the full size 1 is paired.
        assertEquals(listOf(batches[0] to 2, batches[1] to 1), BatchEvaluator(5).evaluated(flowOf(*batches.toTypedArray())).toList())

        // Null and blank text map to null, and only non-blank text gives PromptReady.
        assertEquals(listOf(null, null, PromptReady), PromptReady.of(flowOf(null, " ", "go")).toList())

        val started = Ref.BooleanRef()
        val frames = flowOf<StreamFrame>(StreamFrame.Append("hi")).markStarted(started)
        // The flow is cold, so nothing is set until it is collected.
        assertFalse(started.element)
        assertEquals(listOf(StreamFrame.Append("hi")), frames.toList())
        assertTrue(started.element)

        val receiver = EventReceiver()
        val source = EventSource("s", flowOf(SourceEvent("ping")))
        // The channel is unlimited, so delivery finishes before anything receives.
        source.deliverTo(receiver)
        assertEquals(source to SourceEvent("ping"), receiver.received.receive())
    }
}
