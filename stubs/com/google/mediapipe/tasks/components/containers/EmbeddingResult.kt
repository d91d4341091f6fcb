// Stand-in for MediaPipe's EmbeddingResult and Embedding (tasks-core containers), compared by value.
package com.google.mediapipe.tasks.components.containers

data class EmbeddingResult(private val embeddings: List<Embedding>) {
    fun embeddings() = embeddings
}

/**
 * Holds only the two arrays, while MediaPipe's Embedding also carries a head index and head name.
 */
class Embedding(private val floats: FloatArray, private val quantized: ByteArray) {
    fun floatEmbedding() = floats
    fun quantizedEmbedding() = quantized

    override fun equals(other: Any?) =
        other is Embedding && floats contentEquals other.floats && quantized contentEquals other.quantized

    override fun hashCode() = 31 * floats.contentHashCode() + quantized.contentHashCode()

    override fun toString() = "Embedding{floatEmbedding=${floats.contentToString()}, quantizedEmbedding=${quantized.contentToString()}}"
}
