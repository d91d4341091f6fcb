/*
 * Holds one language detection result: a list of predictions and a timestamp, both set once in the
 * constructor and returned by the accessors. Equality, hashing and the string form use only those
 * two fields.
 */
package com.google.mediapipe.tasks.text.languagedetector;

import java.util.List;

final class AutoValue_LanguageDetectorResult extends LanguageDetectorResult {

  private final List<LanguagePrediction> languagesAndScores;

  private final long timestampMs;

  public AutoValue_LanguageDetectorResult(
      List<LanguagePrediction> languagesAndScores,
      long timestampMs) {
    if (languagesAndScores == null) {
      throw new NullPointerException("Null languagesAndScores");
    }
    this.languagesAndScores = languagesAndScores;
    this.timestampMs = timestampMs;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LanguageDetectorResult) {
      LanguageDetectorResult that = (LanguageDetectorResult) o;
      // List equality compares element by element in order, so the same predictions in a different
      // order make two results unequal.
      return this.languagesAndScores.equals(that.languagesAndScores())
          && this.timestampMs == that.timestampMs();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= languagesAndScores.hashCode();
    h$ *= 1000003;
    // Folds the 64-bit timestamp into 32 bits by XORing its high half into its low half; for
    // 4294967297 both halves are 1, so this step adds 0.
    h$ ^= (int) ((timestampMs >>> 32) ^ timestampMs);
    return h$;
  }

  @Override
  public List<LanguagePrediction> languagesAndScores() {
    return languagesAndScores;
  }

  @Override
  public long timestampMs() {
    return timestampMs;
  }

  @Override
  public String toString() {
    return "LanguageDetectorResult{"
        + "languagesAndScores=" + languagesAndScores + ", "
        + "timestampMs=" + timestampMs
        + "}";
  }

}
