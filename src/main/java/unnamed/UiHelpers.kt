/*
 * Scales a map node's width and invalidates a press-state node.
 */
package unnamed

object UiHelpers {
    fun nodeWidth(node: MapNode, scale: Float): Float = node.width * scale

    fun invalidate(node: PressStateNode) = node.invalidate()
}
