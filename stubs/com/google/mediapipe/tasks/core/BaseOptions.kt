// Stand-in for MediaPipe's BaseOptions (tasks-core): the model asset path, compared by value.
package com.google.mediapipe.tasks.core

data class BaseOptions(private val modelAssetPath: String?) {
    class Builder {
        private var path: String? = null
        fun setModelAssetPath(path: String) = apply { this.path = path }
        fun build() = BaseOptions(path)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
