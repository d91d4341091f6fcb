/*
 * Checks interaction handling by emitting fixed event sequences and reading flags, shifted
 * positions, magnifier positions and press state after each event. runTest's virtual clock lets
 * the state-layer test measure delays exactly without real waiting.
 */
package unnamed

import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class InteractionTest {
    @Test
    fun linkFlags() = runBlocking {
        val holder = InteractionFlagsHolder()
        val hover = b63()
        val focus = qq2()
        val press = if6(0)
        val press2 = if6(0)
        val events = listOf(hover, focus, press, c63(hover), jf6(press), press2, hf6(press2), rq2(focus))
        val seen = mutableListOf<Int>()
        // Each flags value is read right after its event is handled, so the list follows the flags
        // event by event and ends at 0 after the last event.
        holder.collectInteractionsForLinks(flow { for (e in events) { emit(e); seen += holder.flags.value } })
        assertEquals(listOf(2, 3, 7, 5, 1, 5, 1, 0), seen)
    }

    @Test
    fun shiftedPresses() = runBlocking {
        val press = if6(tk5.of(10f, 20f))
        val press2 = if6(0)
        val hover = b63()
        val events = listOf(press, jf6(press), press2, hf6(press2), jf6(press), hover)
        val mapper = PressOffsetMapper(flowOf(*events.toTypedArray()), tk5.of(3f, 4f))
        val out = mapper.interactions.toList()
        // The press at (10, 20) minus the offset (3, 4) gives (7, 16).
        assertEquals(tk5.of(7f, 16f), (out[0] as if6).a)
        // Later events that refer to a press carry the shifted instance, not the original one.
        assertSame(out[0], (out[1] as jf6).a)
        assertSame(out[2], (out[3] as hf6).a)
        // The second jf6(press) and the hover come out as the very objects that went in.
        assertSame(events[4], out[4])
        assertSame(hover, out[5])
        // No press is still held after the flow ends.
        assertTrue(mapper.presses.isEmpty())
    }

    @Test
    fun stateLayer() = runTest {
        val node = rj(true) { 0.2f }
        val hover = b63()
        val focus = qq2()
        val press = if6(0)
        node.collectInteractions(flowOf(press, hover, focus, rq2(focus)))
        assertEquals(1, node.G.b)
        assertSame(press, node.G.a[0])
        val layer = node.C!!
        assertEquals(0.08f, (layer.c as ll).d())
        node.F = true
        node.collectInteractions(flowOf(press))
        assertEquals(listOf(press), node.ripples)

        var t = currentTime
        node.collectInteractions(flowOf(focus, rq2(focus)))
        // Under virtual time, the 15 ms here and the 150 ms below are delays the node itself
        // waited while handling these events.
        assertEquals(15L, currentTime - t)
        val drag = s22()
        t = currentTime
        node.collectInteractions(flowOf(c63(hover), drag, t22(drag)))
        assertEquals(150L, currentTime - t)
        assertEquals(0f, (layer.c as ll).d())
    }

    @Test
    fun magnifier() = runBlocking {
        val m = MagnifierPosition(tk5(tk5.of(0f, 0f)))
        val unspecified = tk5.of(Float.NaN, Float.NaN)
        val seen = mutableListOf<Long>()
        m.follow(flow {
            for (t in listOf(tk5.of(5f, 10f), tk5.of(8f, 10f), unspecified, tk5.of(1f, 1f))) {
                emit(tk5(t))
                // Reading before and after yield shows when each position appears. Only the first
                // target lags until the yield, and later ones, including the NaN one, are visible
                // at once.
                seen += (m.position.d() as tk5).a
                yield()
                seen += (m.position.d() as tk5).a
            }
        })
        val (a, b, c) = listOf(tk5.of(0f, 0f), tk5.of(5f, 10f), tk5.of(8f, 10f))
        assertEquals(listOf(a, b, c, c, unspecified, unspecified, tk5.of(1f, 1f), tk5.of(1f, 1f)), seen)
    }

    @Test
    fun pressCount() = runBlocking {
        val node = PressStateNode()
        val p = if6(0)
        val seen = mutableListOf<Boolean>()
        node.collectPresses(flow { for (e in listOf(p, p, jf6(p), hf6(p), jf6(p), p, p)) { emit(e); seen += node.pressed } })
        // pressed turns false at the first hf6(p) and becomes true again only at the seventh
        // event, and three invalidations are counted.
        assertEquals(listOf(true, true, true, false, false, false, true), seen)
        assertEquals(3, node.invalidations)
    }
}
