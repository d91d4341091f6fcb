/*
 * Hosts the external automation screen and feeds it through two buffered shared flows. Each
 * received intent goes to intents, whose collector dispatches toward the chat-entry queue with
 * this activity as owner. Lifecycle callbacks push ScreenEvents to a second flow, dispatched
 * toward justReset with the screen-event sink as owner. Both collectors are launched in onCreate
 * before the first intent is emitted, and both stop when the scope is cancelled in onDestroy.
 */
package app.knotwork.android.presentation.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import kotlin.jvm.internal.Ref
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import unnamed.ChatEntryQueue
import unnamed.ChatEntryRequestRelay
import unnamed.DispatchingCollector
import unnamed.ExternalAutomationScreenKt
import unnamed.ExternalAutomationViewModel
import unnamed.JournalStore
import unnamed.ScreenEvent
import unnamed.ScreenEventSink
import unnamed.ScreenIdle
import unnamed.ScreenRestored
import unnamed.ScreenShown
import unnamed.ow2
import unnamed.sh9
import unnamed.xh9

/**
 * The app's start: shows the external automation journal, hands each intent it receives to the chat-entry queue,
 * and reports its lifecycle to the screen-event sink (the resume right after a new intent is not reported).
 */
class MainActivity : Activity(), xh9 {
    val chatEntryRequestRelay = ChatEntryRequestRelay()
    val chatEntryQueue = ChatEntryQueue()
    val screenEventSink = ScreenEventSink()
    /**
     * The extra buffer lets tryEmit succeed without suspending while there is room; once 16 items
     * are unconsumed, tryEmit returns false and the item is dropped.
     */
    private val intents = MutableSharedFlow<Intent>(extraBufferCapacity = 16)
    private val screenEvents = MutableSharedFlow<ScreenEvent>(extraBufferCapacity = 16)
    private val justReset = Ref.BooleanRef()

    // Unconfined: everything here runs on the main thread, at once, like Dispatchers.Main.immediate.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    override val viewModels = HashMap<KClass<*>, Any>()
    /**
     * Each view model built by the factory reads a JournalStore on this activity and the sink's
     * last screen events, with nulls filtered out.
     */
    override val factory = sh9 { _, _ -> ExternalAutomationViewModel(JournalStore(this), screenEventSink.last.filterNotNull()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scope.launch {
            intents.collect(DispatchingCollector(9).also { it.downstream = chatEntryQueue; it.owner = this@MainActivity })
        }
        scope.launch {
            screenEvents.collect(DispatchingCollector(1).also { it.downstream = justReset; it.owner = screenEventSink })
        }
        // Emitted after both launches. Under the unconfined dispatcher each collect has already
        // subscribed, so the starting intent reaches its collector.
        intents.tryEmit(intent)
        ExternalAutomationScreenKt.ExternalAutomationScreen({ finish() }, null, ow2(this, scope), 0)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Set before the emit, so the onResume that follows a new intent can see it.
        justReset.element = true
        intents.tryEmit(intent)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        screenEvents.tryEmit(ScreenRestored())
    }

    override fun onResume() {
        super.onResume()
        screenEvents.tryEmit(ScreenShown())
    }

    override fun onPause() {
        // Emitted before super.onPause, while the activity is still resumed.
        screenEvents.tryEmit(ScreenIdle)
        super.onPause()
    }

    override fun onDestroy() {
        // Cancelling the scope ends both collectors; later tryEmit calls find no subscriber.
        scope.cancel()
        super.onDestroy()
    }
}
