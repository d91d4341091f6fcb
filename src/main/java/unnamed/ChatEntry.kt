package unnamed

import android.content.Intent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** A chat that another app asked to open with [text]. */
class ChatEntryRequest(val text: String)

/** Chat-entry requests waiting for the chat, oldest first. */
class ChatEntryQueue {
    val pending = MutableStateFlow(emptyList<ChatEntryRequest>())
}

/** Tells a listening chat that a request was queued. */
class ChatEntryRequestRelay {
    val queued = MutableSharedFlow<ChatEntryRequest>(extraBufferCapacity = 8)
}

object ChatEntryIntents {
    /** Queues the text of a share intent; other intents carry no chat entry. */
    fun handle(queue: ChatEntryQueue, intent: Intent, relay: ChatEntryRequestRelay) {
        if (intent.action != Intent.ACTION_SEND) return
        val request = ChatEntryRequest(intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString() ?: return)
        queue.pending.update { it + request }
        relay.queued.tryEmit(request)
    }
}
