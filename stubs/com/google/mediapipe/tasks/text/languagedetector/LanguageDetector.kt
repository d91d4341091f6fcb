// Stand-in for MediaPipe's LanguageDetector value types (tasks-text): the parents of the AutoValue classes.
package com.google.mediapipe.tasks.text.languagedetector

import com.google.mediapipe.tasks.core.BaseOptions
import java.util.Optional

abstract class LanguageDetector {
    abstract class LanguageDetectorOptions {
        abstract fun baseOptions(): BaseOptions
        abstract fun displayNamesLocale(): Optional<String>
        abstract fun maxResults(): Optional<Int>
        abstract fun scoreThreshold(): Optional<Float>
        abstract fun categoryAllowlist(): List<String>
        abstract fun categoryDenylist(): List<String>

        abstract class Builder {
            abstract fun setBaseOptions(baseOptions: BaseOptions): Builder
            abstract fun setDisplayNamesLocale(displayNamesLocale: String): Builder
            abstract fun setMaxResults(maxResults: Int?): Builder
            abstract fun setScoreThreshold(scoreThreshold: Float?): Builder
            abstract fun setCategoryAllowlist(categoryAllowlist: List<String>): Builder
            abstract fun setCategoryDenylist(categoryDenylist: List<String>): Builder
            protected abstract fun autoBuild(): LanguageDetectorOptions
            // This build() only calls autoBuild(). MediaPipe's build() throws
            // IllegalArgumentException when maxResults is zero or less, or when both the allowlist
            // and the denylist are non-empty.
            fun build() = autoBuild()
        }

        companion object {
            @JvmStatic fun builder(): Builder = AutoValue_LanguageDetector_LanguageDetectorOptions.Builder()
                .setCategoryAllowlist(emptyList())
                .setCategoryDenylist(emptyList())
        }
    }
}

abstract class LanguageDetectorResult {
    abstract fun languagesAndScores(): List<LanguagePrediction>
    abstract fun timestampMs(): Long

    companion object {
        @JvmStatic fun create(languagesAndScores: List<LanguagePrediction>, timestampMs: Long): LanguageDetectorResult =
            AutoValue_LanguageDetectorResult(languagesAndScores, timestampMs)
    }
}

abstract class LanguagePrediction {
    abstract fun languageCode(): String
    abstract fun probability(): Float

    companion object {
        @JvmStatic fun create(languageCode: String, probability: Float): LanguagePrediction =
            AutoValue_LanguagePrediction(languageCode, probability)
    }
}
