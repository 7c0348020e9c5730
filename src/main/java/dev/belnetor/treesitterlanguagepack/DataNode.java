package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A value in a data file's tree (for example a JSON object, member or scalar).
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = DataNode.Builder.class)
/**
 * @param kind the node kind
 * @param key the key of an object member
 * @param value the text of a scalar value
 * @param span the span
 * @param children the nested values
 */
 public record DataNode(
    /** the node kind */
@JsonProperty("kind") String kind,
    /** the key of an object member */
@JsonProperty("key") @Nullable String key,
    /** the text of a scalar value */
@JsonProperty("value") @Nullable String value,
    /** the span */
@JsonProperty("span") Span span,
    /** the nested values */
@JsonProperty("children") @Nullable List<DataNode> children
) {
    public static Builder builder() {
        return new Builder();
    }
    /** the node kind */
    @JsonProperty("kind")
    public String kind() { return kind; }
    /** the key of an object member */
    @JsonProperty("key")
    public @Nullable String key() { return key; }
    /** the text of a scalar value */
    @JsonProperty("value")
    public @Nullable String value() { return value; }
    /** the span */
    @JsonProperty("span")
    public Span span() { return span; }
    /** the nested values */
    @JsonProperty("children")
    public @Nullable List<DataNode> children() { return children; }
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        private String kind;
        private @Nullable String key;
        private @Nullable String value;
        private Span span;
        private @Nullable List<DataNode> children;
        @JsonProperty("kind")
        public Builder withKind(String value) {
            this.kind = value;
            return this;
        }
        @JsonProperty("key")
        public Builder withKey(@Nullable String value) {
            this.key = value;
            return this;
        }
        @JsonProperty("value")
        public Builder withValue(@Nullable String value) {
            this.value = value;
            return this;
        }
        @JsonProperty("span")
        public Builder withSpan(Span value) {
            this.span = value;
            return this;
        }
        @JsonProperty("children")
        public Builder withChildren(@Nullable List<DataNode> value) {
            this.children = value;
            return this;
        }
        public DataNode build() {
            return new DataNode(kind, key, value, span, children);
        }
    }
}
