// Stand-in for MediaPipe's TextEmbedder (tasks-text; its native engine can't be had): embeds hashed character trigrams.
package com.google.mediapipe.tasks.text.textembedder

import android.content.Context
import com.google.mediapipe.tasks.components.containers.Embedding
import com.google.mediapipe.tasks.components.containers.EmbeddingResult
import com.google.mediapipe.tasks.core.BaseOptions
import java.util.Optional
import kotlin.math.roundToInt
import kotlin.math.sqrt

class TextEmbedder private constructor(private val options: TextEmbedderOptions) {
    /** Counts the text's character trigrams into [DIM] signed hash buckets. */
    fun embed(text: String): TextEmbedderResult {
        val v = FloatArray(DIM)
        // Unlike MediaPipe, which runs the model given in baseOptions, this counts trigrams of the
        // text padded by one space. For example, "ab" gives " ab" and "ab ", each adding 1, or -1
        // for a negative hash, to bucket floorMod(hash, 100).
        val s = " $text "
        for (i in 0..s.length - 3) {
            val h = s.substring(i, i + 3).hashCode()
            v[Math.floorMod(h, DIM)] += if (h < 0) -1f else 1f
        }
        if (options.l2Normalize()) {
            val norm = sqrt(v.sumOf { it * it.toDouble() }).toFloat()
            if (norm > 0f) for (i in v.indices) v[i] /= norm
        }
        val embedding = if (options.quantize()) {
            Embedding(FloatArray(0), ByteArray(DIM) { (v[it] * 128).roundToInt().coerceIn(-128, 127).toByte() })
        } else {
            Embedding(v, ByteArray(0))
        }
        return TextEmbedderResult.create(EmbeddingResult(listOf(embedding)), System.currentTimeMillis())
    }

    abstract class TextEmbedderOptions {
        abstract fun baseOptions(): BaseOptions
        abstract fun l2Normalize(): Boolean
        abstract fun quantize(): Boolean

        abstract class Builder {
            abstract fun setBaseOptions(baseOptions: BaseOptions?): Builder
            abstract fun setL2Normalize(l2Normalize: Boolean): Builder
            abstract fun setQuantize(quantize: Boolean): Builder
            abstract fun build(): TextEmbedderOptions
        }

        companion object {
            @JvmStatic fun builder(): Builder =
                AutoValue_TextEmbedder_TextEmbedderOptions.Builder().setL2Normalize(false).setQuantize(false)
        }
    }

    abstract class TextFormatContext {
        abstract fun taskType(): EmbeddingType
        abstract fun title(): Optional<String>
        abstract fun role(): TextRole

        abstract class Builder {
            abstract fun setTaskType(taskType: EmbeddingType): Builder
            abstract fun setTitle(title: String): Builder
            abstract fun setRole(role: TextRole): Builder
            abstract fun build(): TextFormatContext
        }

        companion object {
            @JvmStatic fun builder(): Builder = AutoValue_TextEmbedder_TextFormatContext.Builder()
        }
    }

    enum class EmbeddingType { RETRIEVAL_QUERY, RETRIEVAL_DOCUMENT, SEMANTIC_SIMILARITY, CLASSIFICATION, CLUSTERING }

    enum class TextRole { QUERY, DOCUMENT }

    companion object {
        const val DIM = 100

        /**
         * Ignores the context and the model path, so no model file is opened or checked.
         */
        @JvmStatic fun createFromOptions(context: Context, options: TextEmbedderOptions) = TextEmbedder(options)
    }
}

abstract class TextEmbedderResult {
    abstract fun embeddingResult(): EmbeddingResult
    abstract fun timestampMs(): Long

    companion object {
        @JvmStatic fun create(embeddingResult: EmbeddingResult, timestampMs: Long): TextEmbedderResult =
            AutoValue_TextEmbedderResult(embeddingResult, timestampMs)
    }
}
