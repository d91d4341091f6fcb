// Stand-ins for R8-merged lambda classes of the journal screen: the copy action (x00), the content's actions (s0),
// the event-sink host (v50), the clock producer (ls), the restart lambda (dw1), and the event bindings' parts (vl3, ki1).
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Copies the call template's keys to the clipboard under label [l]. */
class x00(id: Byte) : ExternalAutomationHandler {
    @JvmField var i: Context? = null
    @JvmField var l: String? = null
    @JvmField var m: List<ExternalAutomationField>? = null

    override fun invoke() = i!!.getSystemService(ClipboardManager::class.java)!!
        .setPrimaryClip(ClipData.newPlainText(l, m!!.joinToString("\n") { it.key }))
}

/** The content's actions: back [a], copy [b], and the event bindings. */
class s0(@JvmField val a: ExternalAutomationHandler, @JvmField val b: ExternalAutomationHandler, @JvmField val c: vl3, @JvmField val d: ki1, id: Byte)

class v50(id: Byte) {
    @JvmField var i: ActionSink? = null
}

class ls(arity: Int, completion: Continuation<*>?, id: Byte) : mv2

/** Re-runs the screen with the view model it used. */
class dw1(id: Byte) : (u71, Int) -> Unit {
    @JvmField var i: ExternalAutomationHandler? = null
    @JvmField var l: ExternalAutomationViewModel? = null

    override fun invoke(c: u71, changed: Int) = ExternalAutomationScreenKt.ExternalAutomationScreen(i, l, c, changed or 1)
}

class vl3(@JvmField val job: Job)

class ki1(@JvmField val scope: CoroutineScope)
