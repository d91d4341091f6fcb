// Stand-in for WorkManager's WorkInfo (R8 name im9): state b, tags c and the progress data.
package unnamed

class im9(@JvmField val b: State, @JvmField val c: Set<String>, @JvmField val progress: Map<String, Any?> = emptyMap()) {
    /** WorkInfo.State; a() = isFinished. */
    enum class State {
        ENQUEUED, RUNNING, SUCCEEDED, FAILED, BLOCKED, CANCELLED;

        fun a() = this == SUCCEEDED || this == FAILED || this == CANCELLED
    }
}
