// Stand-in for an R8-merged static utility class (Compose runtime helpers).
package unnamed

import kotlinx.coroutines.flow.StateFlow

object fq3 {
    /** collectAsState(): the flow's current value; the composer recomposes when it changes. */
    @JvmStatic
    fun v(flow: Any?, composer: u71): h68 = (composer as ow2).collect(flow as StateFlow<*>)
}
