/*
 * Holds one docstring's text and its span as an immutable record that Jackson fills through the
 * nested Builder. The "text" and "span" keys map to the with-prefixed setters, and unknown keys
 * are skipped rather than failing the read. On output, null values are omitted.
 */
package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * A docstring or documentation comment found in the source.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = DocstringInfo.Builder.class)
/**
 * @param text the docstring text
 * @param span the span
 */
 public record DocstringInfo(
    /** the docstring text */
@JsonProperty("text") String text,
    /** the span */
@JsonProperty("span") Span span
) {
    /**
     * A new builder is made on every call; each setter returns it for chaining.
     */
    public static Builder builder() {
        return new Builder();
    }
    /** the docstring text */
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
         * Copies whatever the setters stored, so any setter not called leaves its value null.
         */
        public DocstringInfo build() {
            return new DocstringInfo(text, span);
        }
    }
}
