package unnamed

import kotlin.reflect.KClass

/** A call key and the string id of its label. */
class ResourceEntry(@JvmField val key: String, @JvmField val labelId: Int)

/** Thrown from a `when` that matched no branch. */
object IllegalStateReporter {
    @JvmStatic fun b(): Nothing = throw NoWhenBranchMatchedException()
}

/** Checks that none of the strings is null. */
object SenderTrustText {
    @JvmStatic fun y(vararg texts: String?) = texts.forEach { it!! }
}

object PipelineDao {
    /** The owner's view model of class [c], made by [factory] the first time. */
    @JvmStatic
    fun viewModel(c: KClass<*>, owner: xh9, factory: sh9, extras: kl1, composer: u71): Any =
        owner.viewModels.getOrPut(c) { factory.create(c, extras) }
}

/** Holds the newest event that the screen received from its view model. */
class ActionSink {
    @JvmField var last: Any? = null
}

/** The screen's event collection and the scope it runs in. */
class Bindings(@JvmField val state: vl3, @JvmField val scope: ki1)
