// Stand-ins for lifecycle's ViewModel API: ViewModelStoreOwner (xh9), ViewModelProvider.Factory (sh9), CreationExtras (kl1),
// LocalViewModelStoreOwner (da4), the owner's default factory and extras (n36) and the factory for the composer (s80).
package unnamed

import kotlin.reflect.KClass

interface xh9 {
    val viewModels: MutableMap<KClass<*>, Any>
    val factory: sh9
}

fun interface sh9 {
    fun create(c: KClass<*>, extras: kl1): Any
}

class kl1

object da4 {
    @JvmStatic fun a(c: u71) = (c as ow2).a as? xh9
}

object n36 {
    @JvmStatic fun J(owner: xh9): Any = owner.factory

    @JvmStatic fun I(owner: xh9) = kl1()
}

object s80 {
    @JvmStatic fun X(factory: Any, c: u71) = factory as sh9
}
