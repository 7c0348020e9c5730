package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * A reference to a symbol found in a project file.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = ReferenceHit.Builder.class)
/**
 * @param path the file's path
 * @param span the span
 */
 public record ReferenceHit(
    /** the file's path */
@JsonProperty("path") String path,
    /** the span */
@JsonProperty("span") Span span
) {
    public static Builder builder() {
        return new Builder();
    }
    /** the file's path */
    @JsonProperty("path")
    public String path() { return path; }
    /** the span */
    @JsonProperty("span")
    public Span span() { return span; }
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        private String path;
        private Span span;
        @JsonProperty("path")
        public Builder withPath(String value) {
            this.path = value;
            return this;
        }
        @JsonProperty("span")
        public Builder withSpan(Span value) {
            this.span = value;
            return this;
        }
        public ReferenceHit build() {
            return new ReferenceHit(path, span);
        }
    }
}
