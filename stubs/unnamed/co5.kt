// Stand-in for an R8-merged static utility class (Compose helpers).
package unnamed

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

object co5 {
    /** The journal screen's event collection: each event from [events] goes into [sink]. */
    @JvmStatic
    fun y0(events: Any?, sink: ActionSink, composer: u71, changed: Int): Bindings {
        val c = composer as ow2
        var job = c.O()
        if (job === t71.b) job = c.scope.launch { (events as Flow<*>).collect { sink.last = it } }.also { c.j0(it) }
        return Bindings(vl3(job as Job), ki1(c.scope))
    }

    /** materializeModifier(): the modifier as it is. */
    @JvmStatic
    fun s0(composer: u71, modifier: d25) = modifier
}
