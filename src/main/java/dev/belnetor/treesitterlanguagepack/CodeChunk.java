package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * A run of consecutive top-level nodes, grouped up to the chunk size.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = CodeChunk.Builder.class)
/**
 * @param content the chunk's source text
 * @param span the span
 */
 public record CodeChunk(
    /** the chunk's source text */
@JsonProperty("content") String content,
    /** the span */
@JsonProperty("span") Span span
) {
    public static Builder builder() {
        return new Builder();
    }
    /** the chunk's source text */
    @JsonProperty("content")
    public String content() { return content; }
    /** the span */
    @JsonProperty("span")
    public Span span() { return span; }
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        private String content;
        private Span span;
        @JsonProperty("content")
        public Builder withContent(String value) {
            this.content = value;
            return this;
        }
        @JsonProperty("span")
        public Builder withSpan(Span value) {
            this.span = value;
            return this;
        }
        public CodeChunk build() {
            return new CodeChunk(content, span);
        }
    }
}
