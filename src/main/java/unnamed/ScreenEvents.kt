package unnamed

import kotlinx.coroutines.flow.MutableStateFlow

/** The screen's lifecycle as the activity reports it. */
sealed interface ScreenEvent

class ScreenShown : ScreenEvent

class ScreenRestored : ScreenEvent

object ScreenIdle : ScreenEvent

/** Receives the screen's events; [last] holds the newest. */
class ScreenEventSink {
    val last = MutableStateFlow<ScreenEvent?>(null)

    fun send(event: ScreenEvent) {
        last.value = event
    }
}
