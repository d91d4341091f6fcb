// Stand-ins for Compose runtime/ui/collection types: State, MutableIntState, Offset, MutableObjectList.
package unnamed

/** State (rememberUpdatedState). */
class k65(var value: Any?)

/** MutableIntState; i = setIntValue. */
class IntState {
    var value = 0

    fun i(v: Int) { value = v }
}

/** Offset packed in a Long: x in the high 32 bits, y in the low ones. */
class tk5(@JvmField val a: Long) {
    companion object {
        fun of(x: Float, y: Float) = x.toRawBits().toLong() shl 32 or (y.toRawBits().toLong() and 0xffffffffL)

        /** Offset minus. */
        fun f(a: Long, b: Long) = of(
            Float.fromBits((a shr 32).toInt()) - Float.fromBits((b shr 32).toInt()),
            Float.fromBits(a.toInt()) - Float.fromBits(b.toInt()),
        )

        fun a(v: Long) = tk5(v)
    }
}

/** MutableObjectList: a holds the items (it may be longer than the size b). */
class q55<E> {
    @JvmField var a = arrayOfNulls<Any>(16)
    @JvmField var b = 0

    fun a(e: E): Boolean {
        if (b == a.size) a = a.copyOf(b * 2)
        a[b++] = e
        return true
    }

    fun k(e: E): Boolean {
        val i = (0 until b).firstOrNull { a[it] == e } ?: return false
        a.copyInto(a, i, i + 1, b)
        a[--b] = null
        return true
    }
}
