/*
 * Holds the embedder's settings as an immutable value with value-based equality: base options plus
 * flags for L2 normalization and quantization. The constructor is private, so instances come from
 * the Builder. Callers fill the Builder through its setters and then call build, which checks that
 * all three properties were set before it creates the value.
 */
package com.google.mediapipe.tasks.text.textembedder;

import com.google.mediapipe.tasks.core.BaseOptions;

import unnamed.ContractViolation;
import unnamed.NullGuard;
import unnamed.OptionFormatter;

final class AutoValue_TextEmbedder_TextEmbedderOptions extends TextEmbedder.TextEmbedderOptions {

  private final BaseOptions baseOptions;

  private final boolean l2Normalize;

  private final boolean quantize;

  private AutoValue_TextEmbedder_TextEmbedderOptions(
      BaseOptions baseOptions,
      boolean l2Normalize,
      boolean quantize) {
    this.baseOptions = baseOptions;
    this.l2Normalize = l2Normalize;
    this.quantize = quantize;
  }

  @Override
  public BaseOptions baseOptions() {
    return baseOptions;
  }

  @Override
  public boolean l2Normalize() {
    return l2Normalize;
  }

  @Override
  public boolean quantize() {
    return quantize;
  }

  @Override
  public String toString() {
    return OptionFormatter.finishWithBoolean(
        new StringBuilder("TextEmbedderOptions{baseOptions=")
            .append(baseOptions)
            .append(", l2Normalize=")
            .append(l2Normalize)
            .append(", quantize="),
        quantize,
        "}");
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TextEmbedder.TextEmbedderOptions) {
      TextEmbedder.TextEmbedderOptions that = (TextEmbedder.TextEmbedderOptions) o;
      // Any TextEmbedderOptions matches when its accessor values are equal. baseOptions needs no
      // null check here because build refuses a null one.
      return this.baseOptions.equals(that.baseOptions())
          && this.l2Normalize == that.l2Normalize()
          && this.quantize == that.quantize();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.baseOptions.hashCode();
    h *= 1000003;
    // A boolean adds 1231 for true and 1237 for false, the values Boolean.hashCode uses, before
    // the next multiply by 1000003.
    h ^= this.l2Normalize ? 1231 : 1237;
    h *= 1000003;
    h ^= this.quantize ? 1231 : 1237;
    return h;
  }

  public static final class Builder extends TextEmbedder.TextEmbedderOptions.Builder {
    private BaseOptions baseOptions;
    /**
     * The flags are boxed Booleans so that null means not yet set, which lets build tell an unset
     * flag from one set to false.
     */
    private Boolean l2Normalize;
    private Boolean quantize;
    @Override
    public TextEmbedder.TextEmbedderOptions.Builder setBaseOptions(BaseOptions baseOptions) {
      if (baseOptions == null) {
        NullGuard.reportNull("Null baseOptions");
        return null;
      }
      this.baseOptions = baseOptions;
      return this;
    }
    @Override
    public TextEmbedder.TextEmbedderOptions.Builder setL2Normalize(boolean l2Normalize) {
      this.l2Normalize = l2Normalize;
      return this;
    }
    @Override
    public TextEmbedder.TextEmbedderOptions.Builder setQuantize(boolean quantize) {
      this.quantize = quantize;
      return this;
    }
    @Override
    public TextEmbedder.TextEmbedderOptions build() {
      // Collects the names of unset properties, each with a leading space. For example, if only
      // quantize was never set, the failure message reads Missing required properties: quantize.
      String missing = "";
      if (this.baseOptions == null) {
        missing += " baseOptions";
      }
      if (this.l2Normalize == null) {
        missing += " l2Normalize";
      }
      if (this.quantize == null) {
        missing += " quantize";
      }
      if (!missing.isEmpty()) {
        ContractViolation.fail("Missing required properties:" + missing);
        return null;
      }
      // The flags are unboxed here, and this line is reached only after the checks above found
      // them non-null.
      return new AutoValue_TextEmbedder_TextEmbedderOptions(
          this.baseOptions,
          this.l2Normalize,
          this.quantize);
    }
  }

}
