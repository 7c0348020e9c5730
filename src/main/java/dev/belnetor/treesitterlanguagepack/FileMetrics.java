package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * Basic file metrics computed from the AST.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = FileMetrics.Builder.class)
/**
 * @param totalLines the total lines
 * @param codeLines the code lines
 * @param commentLines the comment lines
 * @param blankLines the blank lines
 * @param totalBytes the total bytes
 * @param nodeCount the node count
 * @param errorCount the error count
 * @param maxDepth the max depth
 */
 public record FileMetrics(
    /** the total lines */
@JsonProperty("total_lines") long totalLines,
    /** the code lines */
@JsonProperty("code_lines") long codeLines,
    /** the comment lines */
@JsonProperty("comment_lines") long commentLines,
    /** the blank lines */
@JsonProperty("blank_lines") long blankLines,
    /** the total bytes */
@JsonProperty("total_bytes") long totalBytes,
    /** the node count */
@JsonProperty("node_count") long nodeCount,
    /** the error count */
@JsonProperty("error_count") long errorCount,
    /** the max depth */
@JsonProperty("max_depth") long maxDepth
) {
    /**
     * Builder with every count at 0.
     */
    public static Builder builder() {
        return new Builder();
    }
    /** the total lines */
    @JsonProperty("total_lines")
    public long totalLines() { return totalLines; }
    /** the code lines */
    @JsonProperty("code_lines")
    public long codeLines() { return codeLines; }
    /** the comment lines */
    @JsonProperty("comment_lines")
    public long commentLines() { return commentLines; }
    /** the blank lines */
    @JsonProperty("blank_lines")
    public long blankLines() { return blankLines; }
    /** the total bytes */
    @JsonProperty("total_bytes")
    public long totalBytes() { return totalBytes; }
    /** the node count */
    @JsonProperty("node_count")
    public long nodeCount() { return nodeCount; }
    /** the error count */
    @JsonProperty("error_count")
    public long errorCount() { return errorCount; }
    /** the max depth */
    @JsonProperty("max_depth")
    public long maxDepth() { return maxDepth; }
    /**
     * Keys not listed here are ignored. A missing key leaves its count at 0, which cannot be told
     * apart from a real zero; under Jackson's default settings a JSON null also becomes 0.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        /**
         * Each key name appears both on the field and on its with-method, so a renamed key must be
         * changed in both places to stay consistent.
         */
        @JsonProperty("total_lines")
        private long totalLines;
        @JsonProperty("code_lines")
        private long codeLines;
        @JsonProperty("comment_lines")
        private long commentLines;
        @JsonProperty("blank_lines")
        private long blankLines;
        @JsonProperty("total_bytes")
        private long totalBytes;
        @JsonProperty("node_count")
        private long nodeCount;
        @JsonProperty("error_count")
        private long errorCount;
        @JsonProperty("max_depth")
        private long maxDepth;
        @JsonProperty("total_lines")
        public Builder withTotalLines(long value) {
            this.totalLines = value;
            return this;
        }
        @JsonProperty("code_lines")
        public Builder withCodeLines(long value) {
            this.codeLines = value;
            return this;
        }
        @JsonProperty("comment_lines")
        public Builder withCommentLines(long value) {
            this.commentLines = value;
            return this;
        }
        @JsonProperty("blank_lines")
        public Builder withBlankLines(long value) {
            this.blankLines = value;
            return this;
        }
        @JsonProperty("total_bytes")
        public Builder withTotalBytes(long value) {
            this.totalBytes = value;
            return this;
        }
        @JsonProperty("node_count")
        public Builder withNodeCount(long value) {
            this.nodeCount = value;
            return this;
        }
        @JsonProperty("error_count")
        public Builder withErrorCount(long value) {
            this.errorCount = value;
            return this;
        }
        @JsonProperty("max_depth")
        public Builder withMaxDepth(long value) {
            this.maxDepth = value;
            return this;
        }
        /**
         * No checks are made: counts may be negative, and codeLines plus commentLines plus
         * blankLines is not required to equal totalLines.
         */
        public FileMetrics build() {
            return new FileMetrics(totalLines, codeLines, commentLines, blankLines, totalBytes, nodeCount, errorCount, maxDepth);
        }
    }
}
