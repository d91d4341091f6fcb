/*
 * Holds the context used to format input text as an immutable value with value-based equality: an
 * embedding task type, an optional title and a text role. A Builder collects the fields. build
 * requires task type and role but not title, which stays Optional.empty unless setTitle is called.
 */
package com.google.mediapipe.tasks.text.textembedder;

import java.util.Optional;

import unnamed.ContractViolation;
import unnamed.NullGuard;

final class AutoValue_TextEmbedder_TextFormatContext extends TextEmbedder.TextFormatContext {

  private final TextEmbedder.EmbeddingType taskType;

  private final Optional<String> title;

  private final TextEmbedder.TextRole role;

  private AutoValue_TextEmbedder_TextFormatContext(
      TextEmbedder.EmbeddingType taskType,
      Optional<String> title,
      TextEmbedder.TextRole role) {
    this.taskType = taskType;
    this.title = title;
    this.role = role;
  }

  @Override
  public TextEmbedder.EmbeddingType taskType() {
    return taskType;
  }

  @Override
  public Optional<String> title() {
    return title;
  }

  @Override
  public TextEmbedder.TextRole role() {
    return role;
  }

  @Override
  public String toString() {
    return "TextFormatContext{"
        + "taskType=" + taskType + ", "
        + "title=" + title + ", "
        + "role=" + role
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TextEmbedder.TextFormatContext) {
      TextEmbedder.TextFormatContext that = (TextEmbedder.TextFormatContext) o;
      // All three fields are compared with equals, so two contexts with the same type and role
      // differ when only one of them has a title.
      return this.taskType.equals(that.taskType())
          && this.title.equals(that.title())
          && this.role.equals(that.role());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.taskType.hashCode();
    h *= 1000003;
    h ^= this.title.hashCode();
    h *= 1000003;
    h ^= this.role.hashCode();
    return h;
  }

  public static final class Builder extends TextEmbedder.TextFormatContext.Builder {
    private TextEmbedder.EmbeddingType taskType;
    /**
     * The title starts as empty rather than null, which is why build never checks it and why the
     * equals and hashCode calls on it need no null test.
     */
    private Optional<String> title = Optional.empty();
    private TextEmbedder.TextRole role;
    @Override
    public TextEmbedder.TextFormatContext.Builder setTaskType(TextEmbedder.EmbeddingType taskType) {
      if (taskType == null) {
        NullGuard.reportNull("Null taskType");
        return null;
      }
      this.taskType = taskType;
      return this;
    }
    @Override
    public TextEmbedder.TextFormatContext.Builder setTitle(String title) {
      // Optional.of throws NullPointerException for a null title, so a context without a title is
      // made by not calling this setter.
      this.title = Optional.of(title);
      return this;
    }
    @Override
    public TextEmbedder.TextFormatContext.Builder setRole(TextEmbedder.TextRole role) {
      if (role == null) {
        NullGuard.reportNull("Null role");
        return null;
      }
      this.role = role;
      return this;
    }
    @Override
    public TextEmbedder.TextFormatContext build() {
      // Only taskType and role are required. If both are unset, the message reads Missing required
      // properties: taskType role.
      String missing = "";
      if (this.taskType == null) {
        missing += " taskType";
      }
      if (this.role == null) {
        missing += " role";
      }
      if (!missing.isEmpty()) {
        ContractViolation.fail("Missing required properties:" + missing);
        return null;
      }
      return new AutoValue_TextEmbedder_TextFormatContext(
          this.taskType,
          this.title,
          this.role);
    }
  }

}
