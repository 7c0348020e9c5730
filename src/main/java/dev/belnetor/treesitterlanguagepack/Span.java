package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * Byte and line/column range in source code.
 * <p>
 * Represents a contiguous region of source text, tracked both by byte
 * offset (for slicing) and by row/column (for display).
 *
 * @param startByte Byte offset where the span starts (inclusive)
 * @param endByte Byte offset where the span ends (exclusive)
 * @param startLine Line number where the span starts (0-indexed)
 * @param startColumn Column where the span starts (0-indexed, in bytes)
 * @param endLine Line number where the span ends (0-indexed)
 * @param endColumn Column where the span ends (0-indexed, in bytes)
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = Span.Builder.class)
public record Span(
    @JsonProperty("start_byte") long startByte,
    @JsonProperty("end_byte") long endByte,
    @JsonProperty("start_line") long startLine,
    @JsonProperty("start_column") long startColumn,
    @JsonProperty("end_line") long endLine,
    @JsonProperty("end_column") long endColumn
) {
    /**
     * Create a new builder for {@link Span}.
     *
     * @return a new Builder instance
     */
    public static Builder builder() {
        // Each call returns a fresh builder. Any coordinate never set stays 0.
        return new Builder();
    }

    /**
     * Byte offsets are half-open. A span with startByte 10 and endByte 15 covers bytes 10 to 14,
     * so its length is endByte - startByte = 5. Nothing here checks that end is not before start.
     */
    @JsonProperty("start_byte")
    public long startByte() {
        return startByte;
    }

    @JsonProperty("end_byte")
    public long endByte() {
        return endByte;
    }

    @JsonProperty("start_line")
    public long startLine() {
        return startLine;
    }

    /**
     * Columns count bytes, not characters. After a two-byte UTF-8 character at the start of a
     * line, the next character is at column 2.
     */
    @JsonProperty("start_column")
    public long startColumn() {
        return startColumn;
    }

    @JsonProperty("end_line")
    public long endLine() {
        return endLine;
    }

    @JsonProperty("end_column")
    public long endColumn() {
        return endColumn;
    }

    /**
     * Builder for {@link Span}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        /**
         * The fields are primitives, so a JSON object missing a key yields 0 rather than null.
         * NON_ABSENT never drops these fields on output.
         */
        @JsonProperty("start_byte")
        private long startByte;
        @JsonProperty("end_byte")
        private long endByte;
        @JsonProperty("start_line")
        private long startLine;
        @JsonProperty("start_column")
        private long startColumn;
        @JsonProperty("end_line")
        private long endLine;
        @JsonProperty("end_column")
        private long endColumn;

        @JsonProperty("start_byte")
        public Builder withStartByte(final long startByte) {
            this.startByte = startByte;
            return this;
        }

        @JsonProperty("end_byte")
        public Builder withEndByte(final long endByte) {
            this.endByte = endByte;
            return this;
        }

        @JsonProperty("start_line")
        public Builder withStartLine(final long startLine) {
            this.startLine = startLine;
            return this;
        }

        @JsonProperty("start_column")
        public Builder withStartColumn(final long startColumn) {
            this.startColumn = startColumn;
            return this;
        }

        @JsonProperty("end_line")
        public Builder withEndLine(final long endLine) {
            this.endLine = endLine;
            return this;
        }

        @JsonProperty("end_column")
        public Builder withEndColumn(final long endColumn) {
            this.endColumn = endColumn;
            return this;
        }

        /**
         * Build a {@link Span} with the configured values.
         *
         * @return a new Span
         */
        public Span build() {
            // All six arguments are long, so a swapped pair still compiles. Keep the order of the
            // record components.
            return new Span(startByte, endByte, startLine, startColumn, endLine, endColumn);
        }
    }
}
