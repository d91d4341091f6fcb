/*
 * Holds an immutable pair of an embedding result and a timestamp in milliseconds, with value-based
 * equality and hashing, so two results with equal parts compare equal and hash alike.
 */
package com.google.mediapipe.tasks.text.textembedder;

import com.google.mediapipe.tasks.components.containers.EmbeddingResult;

import unnamed.NullGuard;
import unnamed.ResultFormatter;

final class AutoValue_TextEmbedderResult extends TextEmbedderResult {

  private final EmbeddingResult embeddingResult;

  private final long timestampMs;

  public AutoValue_TextEmbedderResult(
      EmbeddingResult embeddingResult,
      long timestampMs) {
    // A null embedding result is refused at construction, which lets equals and hashCode
    // dereference the field without further checks.
    if (embeddingResult == null) {
      NullGuard.reportNull("Null embeddingResult");
      throw null;
    }
    this.embeddingResult = embeddingResult;
    this.timestampMs = timestampMs;
  }

  @Override
  public EmbeddingResult embeddingResult() {
    return embeddingResult;
  }

  @Override
  public long timestampMs() {
    return timestampMs;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("TextEmbedderResult{embeddingResult=")
        .append(embeddingResult)
        .append(", timestampMs=");
    return ResultFormatter.finishWithLong(timestampMs, "}", builder);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TextEmbedderResult) {
      TextEmbedderResult that = (TextEmbedderResult) o;
      // The comparison goes through the accessors, so any TextEmbedderResult, not only this class,
      // can be equal to this one.
      return this.embeddingResult.equals(that.embeddingResult())
          && this.timestampMs == that.timestampMs();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.embeddingResult.hashCode();
    h *= 1000003;
    // The 64-bit timestamp is folded into an int by XORing its high and low halves, the same mix
    // Long.hashCode uses; for example, both 1L<<32 and 1 give 1.
    h ^= (int) ((this.timestampMs >>> 32) ^ this.timestampMs);
    return h;
  }

}
