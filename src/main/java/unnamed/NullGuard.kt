package unnamed

/** Reports a null given for a required value by throwing NullPointerException. */
object NullGuard {
    @JvmStatic fun reportNull(message: String) {
        throw NullPointerException(message)
    }
}

object ResultFormatter {
    @JvmStatic fun finishWithLong(value: Long, suffix: String, builder: StringBuilder): String =
        builder.append(value).append(suffix).toString()
}

object OptionFormatter {
    @JvmStatic fun finishWithBoolean(builder: StringBuilder, value: Boolean, suffix: String): String =
        builder.append(value).append(suffix).toString()
}
