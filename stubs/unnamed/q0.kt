// Stand-in for kotlinx.coroutines' internal AbortFlowException; [owner] is the collector that ended the flow.
package unnamed

import kotlinx.coroutines.CancellationException

class q0(@JvmField val owner: Any) : CancellationException("Flow was aborted, no more elements needed") {
    override fun fillInStackTrace() = this
}
