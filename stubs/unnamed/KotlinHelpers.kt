// Stand-ins for Kotlin stdlib helpers under R8 names: listOf (wr.b0), collectionSizeOrDefault (l21.m0),
// Intrinsics.areEqual (ui3.Q), String.take (aa8.O0), isNullOrBlank (aa8.g0).
package unnamed

object wr {
    @JvmStatic fun b0(items: Array<Any?>) = items.toList()
}

object l21 {
    @JvmStatic fun m0(items: Iterable<*>, default: Int) = (items as? Collection<*>)?.size ?: default
}

object ui3 {
    @JvmStatic fun Q(a: Any?, b: Any?) = a == b
}

object aa8 {
    @JvmStatic fun O0(n: Int, text: String) = text.take(n)

    @JvmStatic fun g0(text: CharSequence?) = text.isNullOrBlank()
}
