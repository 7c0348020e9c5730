package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * A half-open range of byte offsets in source text.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = ByteRange.Builder.class)
/**
 * @param start the start byte (inclusive)
 * @param end the end byte (exclusive)
 */
 public record ByteRange(
    /** the start byte (inclusive) */
@JsonProperty("start") long start,
    /** the end byte (exclusive) */
@JsonProperty("end") long end
) {
    public static Builder builder() {
        return new Builder();
    }
    /** the start byte (inclusive) */
    @JsonProperty("start")
    public long start() { return start; }
    /** the end byte (exclusive) */
    @JsonProperty("end")
    public long end() { return end; }
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        private long start;
        private long end;
        @JsonProperty("start")
        public Builder withStart(long value) {
            this.start = value;
            return this;
        }
        @JsonProperty("end")
        public Builder withEnd(long value) {
            this.end = value;
            return this;
        }
        public ByteRange build() {
            return new ByteRange(start, end);
        }
    }
}
