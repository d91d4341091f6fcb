package unnamed

import android.content.SharedPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

enum class FailureKind { AUTH, HTTP, NETWORK, PROTOCOL }

data class ServerFailure(val serverUrl: String, val errorUrl: String, val tag: FailureKind, val rawResponseSnippet: String)

/**
 * Recorded MCP server failures: each key is a server url, each value a JSON row
 * {failure, url, message, at}.
 */
class FailureStore(val preferences: () -> SharedPreferences) {
    /** The recorded failures, newest first. */
    val failures: Flow<List<ServerFailure>> = flow {
        flowOf(Unit).collect(DispatchingCollector(2).also { it.downstream = this; it.owner = this@FailureStore })
    }
}

/** Comparators merged into one class; [kind] selects the order. */
class KindComparator(@JvmField val kind: Byte) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = when (kind.toInt()) {
        // Recorded failures by time, newest first.
        17 -> ((b as Pair<*, *>).second as Long).compareTo((a as Pair<*, *>).second as Long)
        else -> throw IllegalArgumentException("kind $kind")
    }
}
