package unnamed

import timber.log.Timber

/** The app's log, handing on to Timber. */
object Logging {
    val logger = Logger()

    class Logger {
        fun warn(msg: String) = Timber.w(msg)
    }
}

/** Pipeline debug log; the arguments are logged as one line. */
object DebugLogger {
    fun tag(t: String) {
        Timber.tag(t)
    }

    fun error(vararg args: Any?) = Timber.e(args.joinToString(" "))

    fun warn(vararg args: Any?) = Timber.w(args.joinToString(" "))
}

object DebugTrace {
    fun e(args: Array<out Any?>) = Timber.e(args.joinToString(" "))
}
