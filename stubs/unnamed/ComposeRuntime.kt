// Stand-ins for the Compose runtime: Composer (u71) and ComposerImpl (ow2), Composer.Empty (t71.b), RecomposeScope (ev6),
// CompositionLocals (un5, yf), State (h68), produceState (ju5, mv2) and rememberComposableLambda (wa4).
package unnamed

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

interface u71

class gh0

object t71 {
    @JvmField val b = gh0()
}

class un5

/** LocalConfiguration (a) and LocalContext (b). */
object yf {
    @JvmField val a = un5()
    @JvmField val b = un5()
}

fun interface h68 {
    fun getValue(): Any?
}

interface mv2

object ju5 {
    /** produceState(): here the value given at each composition (the current clock). */
    @JvmStatic fun r(c: u71, producer: mv2, initial: Any?) = h68 { initial }
}

object wa4 {
    @JvmStatic fun y(key: Int, block: Any?, c: u71) = block
}

class ev6 {
    @JvmField var d: ((u71, Int) -> Unit)? = null
}

/**
 * A plain composer for one composable on [a]: remembered values live in slots in call order, groups and layout
 * nodes are not tracked (the content builds the views), and a collected state change re-runs the restart scope.
 */
class ow2(@JvmField val a: Activity, @JvmField val scope: CoroutineScope) : u71 {
    @JvmField var S = false
    @JvmField var T = 0L
    private val slots = ArrayList<Any?>()
    private var i = 0
    private val restart = ev6()

    fun b0(key: Int) {
        i = 0
        T = key.toLong()
    }

    fun O(): Any? = if (i < slots.size) slots[i++] else t71.b.also { slots.add(it); i++ }

    fun j0(value: Any?) {
        slots[i - 1] = value
    }

    fun h(value: Any?) = (O() != value).also { if (it) j0(value) }

    fun f(value: Any?) = h(value)

    fun R(flags: Int, changed: Boolean) = changed

    fun A() = false

    fun j(local: un5): Any? = if (local === yf.a) a.resources.configuration else if (local === yf.b) a else null

    fun l() = f06()

    fun t() = restart

    fun W() {}

    fun U() {}

    fun q() {}

    fun a0(key: Int) {}

    fun p(isNode: Boolean) {}

    fun d0() {}

    fun k(factory: Any?) {}

    fun m0() {}

    /** collectAsState(): the flow's value; a new value recomposes. */
    fun collect(flow: StateFlow<*>): h68 {
        if (O() === t71.b) j0(scope.launch { flow.drop(1).collect { restart.d?.invoke(this@ow2, 1) } })
        return h68 { flow.value }
    }
}
