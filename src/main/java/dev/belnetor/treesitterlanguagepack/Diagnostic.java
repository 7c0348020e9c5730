/*
 * Holds one syntax problem's message and the span where it occurs as an immutable record built
 * from JSON. Jackson matches the "message" and "span" keys to the builder's with-prefixed setters,
 * ignores any other keys, and finishes with build. Null values are dropped when the record is
 * serialized.
 */
package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * A syntax problem (an ERROR or MISSING node) found while parsing.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = Diagnostic.Builder.class)
/**
 * @param message the message
 * @param span the span
 */
 public record Diagnostic(
    /** the message */
@JsonProperty("message") String message,
    /** the span */
@JsonProperty("span") Span span
) {
    /**
     * Returns a new, empty builder each time; the setters then chain on that same instance.
     */
    public static Builder builder() {
        return new Builder();
    }
    /** the message */
    @JsonProperty("message")
    public String message() { return message; }
    /** the span */
    @JsonProperty("span")
    public Span span() { return span; }
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        private String message;
        private Span span;
        @JsonProperty("message")
        public Builder withMessage(String value) {
            this.message = value;
            return this;
        }
        @JsonProperty("span")
        public Builder withSpan(Span value) {
            this.span = value;
            return this;
        }
        /**
         * Nothing is validated, so an omitted message or span reaches the record as null.
         */
        public Diagnostic build() {
            return new Diagnostic(message, span);
        }
    }
}
