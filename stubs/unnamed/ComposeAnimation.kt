// Stand-ins for Compose animation, ripple and draw internals: Animatable, TweenSpec, easing, RippleNode, StateLayer.
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

typealias bt1 = () -> Any?

/** TweenSpec. */
class a69(val durationMillis: Int, val delay: Int, val easing: Any?)

/** c = LinearEasing. */
object q42 {
    @JvmField val c: (Float) -> Float = { it }
}

/** a = the ripple's default tween. */
object v67 {
    @JvmField val a = a69(15, 0, q42.c)
}

/** Animatable: one animation at a time; a tween reaches its target after its duration, others at once. */
class ll(private var value: Any?) {
    private var running: Job? = null

    fun d() = value

    suspend fun f(v: Any?) {
        running?.cancel()
        value = v
    }

    suspend fun animateTo(target: Any?, spec: Any?) {
        running?.cancel()
        running = coroutineContext[Job]
        if (spec is a69) delay((spec.durationMillis + spec.delay).toLong())
        value = target
    }
}

object to1 {
    fun a(initial: Float) = ll(initial)
}

/** c0 = invalidateDraw: nothing is drawn here. */
object f58 {
    fun c0(node: Any) {}
}

/** StateLayer: a bounded, b ripple alpha, c animated alpha, d hover/focus/drag stack, e its shown top. */
class en {
    var a = false
    var b: Any? = null
    var c: Any? = null
    var d: Any? = null
    var e: Any? = null
}

/** RippleNode: y bounded, B ripple alpha, C state layer, F size known, G presses waiting for it; R0 keeps held presses. */
class rj(val y: Boolean, val B: bt1) {
    var C: en? = null
    var F = false
    val G = q55<kf6>()
    val ripples = ArrayList<if6>()

    fun R0(i: kf6) {
        when (i) {
            is if6 -> ripples += i
            is jf6 -> ripples.remove(i.a)
            is hf6 -> ripples.remove(i.a)
        }
    }
}

fun h95(layer: en, target: Float, spec: Any?, cont: Continuation<*>?, kind: Byte): suspend CoroutineScope.() -> Unit =
    { (layer.c as ll).animateTo(target, spec) }

fun lu7(layer: en, spec: Any?, cont: Continuation<*>?, kind: Byte): suspend CoroutineScope.() -> Unit =
    { (layer.c as ll).animateTo(0f, spec) }

fun c64(anim: ll, target: Long, cont: Continuation<*>?, kind: Byte): suspend CoroutineScope.() -> Unit =
    { anim.animateTo(tk5(target), null) }
