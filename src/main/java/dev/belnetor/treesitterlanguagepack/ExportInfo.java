/*
 * Record describing one export statement by its name, kind and source span, built either directly
 * or through its nested Builder, which Jackson also uses for deserialization. When written out,
 * absent values are skipped, and when read, unknown JSON properties are ignored.
 */
package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

// ---- Type definitions ----
/**
 * Information about an export statement.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = ExportInfo.Builder.class)
/**
 * @param name the name
 * @param kind the kind
 * @param span the span
 */
 public record ExportInfo(
    /** the name */
@JsonProperty("name") String name,
    /** the kind */
@JsonProperty("kind") ExportKind kind,
    /** the span */
@JsonProperty("span") Span span
) {
    public static Builder builder() {
        return new Builder();
    }
    /** the name */
    @JsonProperty("name")
    public String name() { return name; }
    /** the kind */
    @JsonProperty("kind")
    public ExportKind kind() { return kind; }
    /** the span */
    @JsonProperty("span")
    public Span span() { return span; }
    /**
     * Unknown JSON properties are dropped instead of failing deserialization, and Jackson finds
     * the setters by their "with" prefix before calling build.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        /**
         * Fields start null, so any property missing from the input stays null in the built
         * record.
         */
        private String name;
        private ExportKind kind;
        private Span span;
        @JsonProperty("name")
        public Builder withName(String value) {
            this.name = value;
            return this;
        }
        @JsonProperty("kind")
        public Builder withKind(ExportKind value) {
            this.kind = value;
            return this;
        }
        @JsonProperty("span")
        public Builder withSpan(Span value) {
            this.span = value;
            return this;
        }
        /**
         * Passes the collected fields to the canonical constructor without validation; build does
         * not reset the builder, so calling it again yields a record with the same values.
         */
        public ExportInfo build() {
            return new ExportInfo(name, kind, span);
        }
    }
}
