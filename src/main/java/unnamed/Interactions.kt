package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Focus (1), hover (2) and press (4) flags of a text link, from its interactions (kind 6). */
class InteractionFlagsHolder {
    val flags = IntState()

    suspend fun collectInteractionsForLinks(interactions: Flow<sh3>) =
        interactions.collect(DispatchingCollector(6).also { it.downstream = q55<sh3>(); it.owner = this })
}

/** [source] with each press moved back by the packed [offset]; its release or cancel follows it (kind 10). */
class PressOffsetMapper(private val source: Flow<sh3>, val offset: Long) {
    val presses = HashMap<if6, if6>()
    val interactions: Flow<sh3> =
        flow { source.collect(DispatchingCollector(10).also { it.downstream = this; it.owner = this@PressOffsetMapper }) }
}

/** Pressed while more presses have started than ended (kind 19). */
class PressStateNode {
    var pressed = false
    var invalidations = 0

    fun invalidate() { invalidations++ }

    suspend fun collectPresses(interactions: Flow<sh3>) =
        interactions.collect(DispatchingCollector(19).also { it.downstream = this; it.owner = Ref.IntRef() })
}

/** Ripple interactions (kind 15): presses go to the node, hover, focus and drag animate its state layer. */
suspend fun rj.collectInteractions(interactions: Flow<sh3>) = coroutineScope {
    interactions.collect(DispatchingCollector(15).also { it.downstream = this@collectInteractions; it.owner = this })
}

/** Magnifier position (kind 17): a target with another y animates, any other snaps. */
class MagnifierPosition(initial: tk5) {
    val position = ll(initial)

    suspend fun follow(targets: Flow<tk5>) = coroutineScope {
        targets.collect(DispatchingCollector(17).also { it.downstream = position; it.owner = this })
    }
}
