package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * A row and column position in source text (0-indexed; the column counts bytes).
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = Point.Builder.class)
/**
 * @param row the row
 * @param column the column
 */
 public record Point(
    /** the row */
@JsonProperty("row") long row,
    /** the column */
@JsonProperty("column") long column
) {
    public static Builder builder() {
        return new Builder();
    }
    /** the row */
    @JsonProperty("row")
    public long row() { return row; }
    /** the column */
    @JsonProperty("column")
    public long column() { return column; }
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        private long row;
        private long column;
        @JsonProperty("row")
        public Builder withRow(long value) {
            this.row = value;
            return this;
        }
        @JsonProperty("column")
        public Builder withColumn(long value) {
            this.column = value;
            return this;
        }
        public Point build() {
            return new Point(row, column);
        }
    }
}
