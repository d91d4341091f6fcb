package unnamed

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/** The journal screen's state from the [JournalStore], and the screen's events. */
class ExternalAutomationViewModel(private val store: JournalStore, @JvmField val events: Flow<ScreenEvent>) {
    @JvmField val uiState: StateFlow<ExternalAutomationUiState> = store.state
}

/**
 * The external automation journal: one JSON object under "journal" in the "journal" preferences,
 * `{"enabled", "boundSurface", "entries": [{"id", "timestamp" (epoch ms), "action", "attestedSender", "claimedSender",
 * "outcome": running|completed|failed|rejected|blocked, "reason": a RejectReason name, "targetId" or "targetName",
 * "requestId", "count"}]}`. [state] follows every change while the store is held (preferences keep listeners weakly).
 */
class JournalStore(context: Context) {
    private val prefs = context.getSharedPreferences("journal", Context.MODE_PRIVATE)
    val state = MutableStateFlow(read())
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> state.value = read() }

    init {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    private fun read(): ExternalAutomationUiState {
        val journal = JSONObject(prefs.getString("journal", null) ?: "{}")
        val entries = journal.optJSONArray("entries")
        return ExternalAutomationUiState(
            List(entries?.length() ?: 0) { entry(entries!!.getJSONObject(it)) },
            journal.optBoolean("enabled"),
            journal.text("boundSurface"),
        )
    }

    private fun entry(o: JSONObject): ExternalAutomationEntry {
        val reason = o.text("reason")?.let { RejectReason.valueOf(it) }
        val outcome = when (val name = o.getString("outcome")) {
            "running" -> RunningStatusMarker
            "completed" -> CompletedStatusMarker
            "failed" -> FailedStatusMarker
            "rejected" -> RejectedRequest(reason!!)
            "blocked" -> BlockedRequest(reason!!)
            else -> error(name)
        }
        return ExternalAutomationEntry(
            o.getString("id"), o.getLong("timestamp"), o.getString("action"), o.text("attestedSender"),
            o.text("claimedSender"), outcome, o.text("targetId")?.let(::TargetById) ?: o.text("targetName")?.let(::TargetByName),
            o.text("requestId"), o.optInt("count", 1),
        )
    }

    private fun JSONObject.text(key: String) = if (isNull(key)) null else getString(key)
}
