package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

data class MapNode(val id: String, val x: Float, val y: Float, val width: Float = 200f)
data class MapLayout(val nodes: List<MapNode>, val scale: Float = 1f)
data class MapScreenState(val layout: MapLayout)

/** A map point p shows on screen at p * zoom + offset. */
data class CameraState(val offsetX: Float = 0f, val offsetY: Float = 0f, val zoom: Float = 1f) {
    fun centeredOn(x: Float, y: Float, viewportWidth: Float, viewportHeight: Float) =
        copy(offsetX = viewportWidth / 2 - x * zoom, offsetY = viewportHeight / 2 - y * zoom)
}

/** Selection, follow mode and camera of the map canvas. */
class CanvasController {
    val selectedIds = MutableStateFlow(emptySet<String>())
    val following = MutableStateFlow(true)
    val cameraTarget = MutableStateFlow<CameraState?>(null)
    var viewportWidth = 0f
    var viewportHeight = 0f

    fun setFollowing(on: Boolean) { following.value = on }

    fun camera() = cameraTarget.value ?: CameraState()

    /** Focuses each node of [ids] on the map that [screen] holds (kind 12). */
    suspend fun focusNodes(ids: Flow<String>, screen: k65) =
        ids.collect(DispatchingCollector(12).also { it.downstream = this; it.owner = screen })
}
