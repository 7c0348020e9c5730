/*
 * Holds one comment's text and the span it covers as an immutable record that is read from JSON
 * through its nested Builder. Jackson calls the with-prefixed setters for the "text" and "span"
 * keys, skips any unknown keys, and then calls build. When the record is written back out, null
 * values are left out.
 */
package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * A comment found in the source.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = CommentInfo.Builder.class)
/**
 * @param text the comment text
 * @param span the span
 */
 public record CommentInfo(
    /** the comment text */
@JsonProperty("text") String text,
    /** the span */
@JsonProperty("span") Span span
) {
    /**
     * Each call returns a fresh builder, so two records never share builder state.
     */
    public static Builder builder() {
        return new Builder();
    }
    /** the comment text */
    @JsonProperty("text")
    public String text() { return text; }
    /** the span */
    @JsonProperty("span")
    public Span span() { return span; }
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        private String text;
        private Span span;
        @JsonProperty("text")
        public Builder withText(String value) {
            this.text = value;
            return this;
        }
        @JsonProperty("span")
        public Builder withSpan(Span value) {
            this.span = value;
            return this;
        }
        /**
         * No check is made here, so a key missing from the JSON leaves that component null in the
         * record.
         */
        public CommentInfo build() {
            return new CommentInfo(text, span);
        }
    }
}
