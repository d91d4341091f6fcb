// Stand-in for the R8 name of kotlinx.coroutines.CoroutineScope; it is the real type.
package unnamed

typealias vk1 = kotlinx.coroutines.CoroutineScope
