/*
 * Pairs a language code with a probability as a value object. The code must be non-null, and
 * equality, hashing and the text form use both fields.
 */
package com.google.mediapipe.tasks.text.languagedetector;

final class AutoValue_LanguagePrediction extends LanguagePrediction {

  private final String languageCode;

  private final float probability;

  public AutoValue_LanguagePrediction(
      String languageCode,
      float probability) {
    if (languageCode == null) {
      throw new NullPointerException("Null languageCode");
    }
    this.languageCode = languageCode;
    this.probability = probability;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LanguagePrediction) {
      LanguagePrediction that = (LanguagePrediction) o;
      return this.languageCode.equals(that.languageCode())
          && Float.floatToIntBits(this.probability) == Float.floatToIntBits(that.probability());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= languageCode.hashCode();
    h$ *= 1000003;
    h$ ^= Float.floatToIntBits(probability);
    return h$;
  }

  @Override
  public String languageCode() {
    return languageCode;
  }

  @Override
  public float probability() {
    return probability;
  }

  @Override
  public String toString() {
    return "LanguagePrediction{"
        + "languageCode=" + languageCode + ", "
        + "probability=" + probability
        + "}";
  }

}
