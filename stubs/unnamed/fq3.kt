// Stand-in for an R8-merged static utility class (Compose runtime and kotlinx.coroutines helpers).
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

object fq3 {
    /** BuildersKt.launch$default: starts [block] in [scope] with the default context and start. */
    @JvmStatic
    fun I(scope: vk1, ctx: Any?, start: Any?, block: suspend CoroutineScope.() -> Unit, mask: Int): Job =
        scope.launch(block = block)

    /** collectAsState(): the flow's current value; the composer recomposes when it changes. */
    @JvmStatic
    fun v(flow: Any?, composer: u71): h68 = (composer as ow2).collect(flow as StateFlow<*>)
}
