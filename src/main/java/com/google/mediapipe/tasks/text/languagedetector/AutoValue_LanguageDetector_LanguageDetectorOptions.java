/*
 * Holds the settings for a language detector as a value object and supplies the builder that
 * assembles it. Callers set builder fields in any order, then autoBuild checks that base options
 * and both category lists were given and passes all six fields to the private constructor. The
 * three optional settings stay Optional.empty until a setter is called. Equality, hashing and the
 * string form cover all six fields.
 */
package com.google.mediapipe.tasks.text.languagedetector;

import com.google.mediapipe.tasks.core.BaseOptions;

import java.util.List;
import java.util.Optional;

final class AutoValue_LanguageDetector_LanguageDetectorOptions extends LanguageDetector.LanguageDetectorOptions {

  private final BaseOptions baseOptions;

  private final Optional<String> displayNamesLocale;

  private final Optional<Integer> maxResults;

  private final Optional<Float> scoreThreshold;

  private final List<String> categoryAllowlist;

  private final List<String> categoryDenylist;

  /**
   * Private, so instances come only from the nested builder. It does no null checks because
   * autoBuild has already rejected missing required fields, and the optional ones default to
   * empty.
   */
  private AutoValue_LanguageDetector_LanguageDetectorOptions(
      BaseOptions baseOptions,
      Optional<String> displayNamesLocale,
      Optional<Integer> maxResults,
      Optional<Float> scoreThreshold,
      List<String> categoryAllowlist,
      List<String> categoryDenylist) {
    this.baseOptions = baseOptions;
    this.displayNamesLocale = displayNamesLocale;
    this.maxResults = maxResults;
    this.scoreThreshold = scoreThreshold;
    this.categoryAllowlist = categoryAllowlist;
    this.categoryDenylist = categoryDenylist;
  }

  @Override
  public BaseOptions baseOptions() {
    return baseOptions;
  }

  @Override
  public List<String> categoryAllowlist() {
    return categoryAllowlist;
  }

  @Override
  public List<String> categoryDenylist() {
    return categoryDenylist;
  }

  @Override
  public Optional<String> displayNamesLocale() {
    return displayNamesLocale;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LanguageDetector.LanguageDetectorOptions) {
      LanguageDetector.LanguageDetectorOptions that = (LanguageDetector.LanguageDetectorOptions) o;
      // Compares through the other object's accessors, so any LanguageDetectorOptions with equal
      // fields matches. Optional and List equality compare contents, and list order counts.
      return this.baseOptions.equals(that.baseOptions())
          && this.displayNamesLocale.equals(that.displayNamesLocale())
          && this.maxResults.equals(that.maxResults())
          && this.scoreThreshold.equals(that.scoreThreshold())
          && this.categoryAllowlist.equals(that.categoryAllowlist())
          && this.categoryDenylist.equals(that.categoryDenylist());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 before XORing in each field's hash, so the result depends on field
    // order as well as values, and swapping the allowlist and denylist contents changes it.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= baseOptions.hashCode();
    h$ *= 1000003;
    h$ ^= displayNamesLocale.hashCode();
    h$ *= 1000003;
    h$ ^= maxResults.hashCode();
    h$ *= 1000003;
    h$ ^= scoreThreshold.hashCode();
    h$ *= 1000003;
    h$ ^= categoryAllowlist.hashCode();
    h$ *= 1000003;
    h$ ^= categoryDenylist.hashCode();
    return h$;
  }

  @Override
  public Optional<Integer> maxResults() {
    return maxResults;
  }

  @Override
  public Optional<Float> scoreThreshold() {
    return scoreThreshold;
  }

  @Override
  public String toString() {
    return "LanguageDetectorOptions{"
        + "baseOptions=" + baseOptions + ", "
        + "displayNamesLocale=" + displayNamesLocale + ", "
        + "maxResults=" + maxResults + ", "
        + "scoreThreshold=" + scoreThreshold + ", "
        + "categoryAllowlist=" + categoryAllowlist + ", "
        + "categoryDenylist=" + categoryDenylist
        + "}";
  }

  public static final class Builder extends LanguageDetector.LanguageDetectorOptions.Builder {
    /**
     * An unset locale, result limit or threshold stays empty rather than null, so the built
     * object's accessors and equals never see null for them.
     */
    private Optional<String> displayNamesLocale = Optional.empty();
    private BaseOptions baseOptions;
    private Optional<Integer> maxResults = Optional.empty();
    private Optional<Float> scoreThreshold = Optional.empty();
    /**
     * Both lists stay null until set, and autoBuild treats them as required, so callers must set
     * them even if they pass an empty list.
     */
    private List<String> categoryAllowlist;
    private List<String> categoryDenylist;
    @Override
    public LanguageDetector.LanguageDetectorOptions.Builder setBaseOptions(BaseOptions baseOptions) {
      if (baseOptions == null) {
        throw new NullPointerException("Null baseOptions");
      }
      this.baseOptions = baseOptions;
      return this;
    }
    @Override
    public LanguageDetector.LanguageDetectorOptions.Builder setDisplayNamesLocale(String displayNamesLocale) {
      // Optional.of throws NullPointerException for null, so passing null fails here instead of
      // clearing the locale.
      this.displayNamesLocale = Optional.of(displayNamesLocale);
      return this;
    }
    @Override
    public LanguageDetector.LanguageDetectorOptions.Builder setMaxResults(Integer maxResults) {
      // The same rule applies to the limit: a null value throws here, and this builder offers no
      // setter that resets it to empty.
      this.maxResults = Optional.of(maxResults);
      return this;
    }
    @Override
    public LanguageDetector.LanguageDetectorOptions.Builder setScoreThreshold(Float scoreThreshold) {
      this.scoreThreshold = Optional.of(scoreThreshold);
      return this;
    }
    @Override
    public LanguageDetector.LanguageDetectorOptions.Builder setCategoryAllowlist(List<String> categoryAllowlist) {
      if (categoryAllowlist == null) {
        throw new NullPointerException("Null categoryAllowlist");
      }
      this.categoryAllowlist = categoryAllowlist;
      return this;
    }
    @Override
    public LanguageDetector.LanguageDetectorOptions.Builder setCategoryDenylist(List<String> categoryDenylist) {
      if (categoryDenylist == null) {
        throw new NullPointerException("Null categoryDenylist");
      }
      this.categoryDenylist = categoryDenylist;
      return this;
    }
    @Override
    public LanguageDetector.LanguageDetectorOptions autoBuild() {
      // Gathers the name of every missing required field before failing. With neither baseOptions
      // nor categoryDenylist set, the message is "Missing required properties: baseOptions
      // categoryDenylist".
      String missing = "";
      if (this.baseOptions == null) {
        missing += " baseOptions";
      }
      if (this.categoryAllowlist == null) {
        missing += " categoryAllowlist";
      }
      if (this.categoryDenylist == null) {
        missing += " categoryDenylist";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LanguageDetector_LanguageDetectorOptions(
          this.baseOptions,
          this.displayNamesLocale,
          this.maxResults,
          this.scoreThreshold,
          this.categoryAllowlist,
          this.categoryDenylist);
    }
  }

}
