// Stand-ins for Compose UI: Modifier (d25, am2, tx7.c), Alignment (hc, fc.b), Box measure policy (rc0, fj4),
// CompositionLocalMap (f06), ComposeUiNode setters (l71, ey3, y46), string resources (w56).
package unnamed

interface d25

class am2 : d25

object tx7 {
    @JvmField val c = am2()
}

interface hc

object fc {
    @JvmField val b: hc = object : hc {}
}

class fj4

object rc0 {
    @JvmStatic fun c(alignment: hc, propagate: Boolean) = fj4()
}

class f06

class l71 {
    companion object {
        @JvmField val c = l71()
        @JvmField val d = l71()
        @JvmField val e = l71()
        @JvmField val f = l71()
    }
}

object ey3 {
    @JvmField val Y = Any()
}

/** Node updates: the content builds real views, so nothing to set. */
object y46 {
    @JvmStatic fun p(c: u71, setter: Any?, value: Any?) {}

    @JvmStatic fun o(c: u71) {}
}

/** stringResource() and pluralStringResource(). */
object w56 {
    @JvmStatic fun u(id: Int, c: u71): String = (c as ow2).a.getString(id)

    @JvmStatic fun s(id: Int, count: Int, args: Array<Any?>, c: u71): String =
        (c as ow2).a.resources.getQuantityString(id, count, *args)
}
