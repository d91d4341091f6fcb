/*
 * Models a text draft made of blocks with a focus, and the edits the screen applies to it.
 * EditorSession keeps an EditorUiState in a StateFlow and replaces its draft through update. It
 * collects a flow of DraftEdit through a DispatchingCollector, with the session downstream and the
 * DraftReducer as owner. DraftReducer supplies catalog labels and block normalisation,
 * Draft.copyOf and Block.withState build changed copies, and Schedules parses time specs.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

data class ComposerState(val draft: Draft?)

data class EditorUiState(val composer: ComposerState)

/** Holds the editor state and applies the screen's edits to its draft (kind 16). */
class EditorSession(draft: Draft?, private val reducer: DraftReducer) {
    private val mutableState = MutableStateFlow(EditorUiState(ComposerState(draft)))
    val state: StateFlow<EditorUiState> = mutableState

    /**
     * Replaces only the draft and keeps the rest of the state. Because StateFlow skips equal
     * values, an equal draft emits nothing.
     */
    fun update(draft: Draft) = mutableState.update { it.copy(composer = it.composer.copy(draft = draft)) }

    /**
     * Suspends until the edits flow completes; each edit goes to the dispatching collector.
     */
    suspend fun apply(edits: Flow<DraftEdit>) =
        edits.collect(DispatchingCollector(16).also { it.downstream = this; it.owner = reducer })
}

data class Draft(val id: String, val title: String, val text: String, val focus: DraftFocus?, val blocks: List<Block>) {
    /**
     * For copyOf, mask 8 keeps the old focus and takes the given blocks, and mask 24 keeps both.
     * With mask 0 both arguments are taken, so blocks must then be a non-null List of Block.
     */
    companion object {
        /** Kotlin's copy$default: a set [mask] bit keeps the old value (bit 3 focus, bit 4 blocks). */
        @Suppress("UNCHECKED_CAST")
        fun copyOf(d: Draft, focus: DraftFocus?, blocks: List<*>?, mask: Int) = d.copy(
            focus = if (mask and 8 != 0) d.focus else focus,
            blocks = if (mask and 16 != 0) d.blocks else blocks as List<Block>,
        )
    }
}

data class Block(val id: String, val state: BlockState? = null) {
    companion object {
        fun withState(b: Block, state: BlockState) = b.copy(state = state)
    }
}

sealed interface BlockState
data class BlockProgress(val done: Int, val total: Int) : BlockState
data class NumberValue(val value: Double) : BlockState
data class TextValue(val position: Int, val length: Int, val text: String, val label: String?) : BlockState

class Catalog(val entries: List<CatalogEntry>)
data class CatalogEntry(val name: String)

/** Draft rules: line i is labelled by catalog entry i, blank text values clear their block. */
class DraftReducer(val catalog: Catalog) {
    fun labelFor(line: Int) = catalog.entries.getOrNull(line)?.name

    /**
     * Every element must be a Block or the cast throws. Only blank TextValue states are cleared: a
     * TextValue of "  " becomes null, while a NumberValue stays.
     */
    fun normalize(blocks: List<*>) = blocks.map {
        it as Block
        if ((it.state as? TextValue)?.text?.isBlank() == true) it.copy(state = null) else it
    }

    companion object {
        /**
         * Clears every block's state whatever its kind.
         */
        fun resetBlocks(blocks: List<*>) = blocks.map { (it as Block).copy(state = null) }
    }
}

sealed interface DraftEdit
class ProgressEdit(val index: Int, val done: Int, val total: Int, val line: Int, val column: Int) : DraftEdit
class BlockValueEdit(val index: Int, val value: BlockInput) : DraftEdit
class SelectionEdit(val selection: Selection) : DraftEdit
class ScheduleEdit(val start: Int, val end: Int, val spec: String) : DraftEdit
class NoteEdit(val text: String, val detail: String?) : DraftEdit

sealed interface BlockInput
class NumberInput(val value: Double) : BlockInput
class TextInput(val position: Int, val length: Int, val text: String, val label: String?) : BlockInput

sealed interface Selection
class RangeSelection(val start: Int, val end: Int) : Selection
class EntrySelection(val position: Int, val entryIndex: Int, val start: Int, val end: Int) : Selection
object NoSelection : Selection

sealed interface DraftFocus
data class Cursor(val line: Int, val column: Int, val label: String?) : DraftFocus
data class RangeFocus(val start: Int, val end: Int) : DraftFocus
data class EntryFocus(val position: Int, val name: String, val start: Int, val end: Int) : DraftFocus
object NoFocus : DraftFocus
data class ScheduleFocus(val start: Int, val end: Int, val schedule: Schedule?) : DraftFocus
data class NoteFocus(val text: String, val detail: String?) : DraftFocus

data class Schedule(val hour: Int, val minute: Int)

object Schedules {
    /** Reads "HH:mm"; anything else gives null. */
    fun from(spec: String): Schedule? {
        // "07:30" gives [7, 30]. "7" has one part and gives null. "a:b" returns null from inside
        // the map at the first non-number, and "1:2:3" fails the size check.
        val (h, m) = spec.split(':').map { it.toIntOrNull() ?: return null }.takeIf { it.size == 2 } ?: return null
        // Hours must be 0 to 23 and minutes 0 to 59, so "24:00" or "12:60" gives null.
        return if (h in 0..23 && m in 0..59) Schedule(h, m) else null
    }
}
