/*
 * Record describing one import statement: the source module or package, the imported items, an
 * optional alias, a wildcard flag and the span. Jackson deserializes it through the nested
 * Builder, which ignores unknown properties and maps the snake_case is_wildcard key onto
 * isWildcard. When written out, absent values such as a null items list or alias are left out.
 */
package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Information about an import statement.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = ImportInfo.Builder.class)
/**
 * @param source the source module/package
 * @param items the items
 * @param alias the alias
 * @param isWildcard the is wildcard
 * @param span the span
 */
 public record ImportInfo(
    /** the source module/package */
@JsonProperty("source") String source,
    /** the items */
@JsonProperty("items") @Nullable List<String> items,
    /** the alias */
@JsonProperty("alias") @Nullable String alias,
    /** the is wildcard */
@JsonProperty("is_wildcard") boolean isWildcard,
    /** the span */
@JsonProperty("span") Span span
) {
    public static Builder builder() {
        return new Builder();
    }
    /** the source module/package */
    @JsonProperty("source")
    public String source() { return source; }
    /** the items */
    @JsonProperty("items")
    public @Nullable List<String> items() { return items; }
    /** the alias */
    @JsonProperty("alias")
    public @Nullable String alias() { return alias; }
    /** the is wildcard */
    @JsonProperty("is_wildcard")
    public boolean isWildcard() { return isWildcard; }
    /** the span */
    @JsonProperty("span")
    public Span span() { return span; }
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        /**
         * Fields start as null or false, so JSON without is_wildcard yields a non-wildcard import,
         * and JSON without items or alias leaves those null.
         */
        private String source;
        private @Nullable List<String> items;
        private @Nullable String alias;
        /**
         * The flag is annotated on both the field and its setter, so Jackson ties the snake_case
         * name to the same property either way.
         */
        @JsonProperty("is_wildcard")
        private boolean isWildcard;
        private Span span;
        @JsonProperty("source")
        public Builder withSource(String value) {
            this.source = value;
            return this;
        }
        @JsonProperty("items")
        public Builder withItems(@Nullable List<String> value) {
            // The list reference is stored as given and handed unchanged to the record, so later
            // changes to the caller's list show through.
            this.items = value;
            return this;
        }
        @JsonProperty("alias")
        public Builder withAlias(@Nullable String value) {
            this.alias = value;
            return this;
        }
        @JsonProperty("is_wildcard")
        public Builder withIsWildcard(boolean value) {
            this.isWildcard = value;
            return this;
        }
        @JsonProperty("span")
        public Builder withSpan(Span value) {
            this.span = value;
            return this;
        }
        /**
         * No field is checked here; source and span stay null if they were never set.
         */
        public ImportInfo build() {
            return new ImportInfo(source, items, alias, isWildcard, span);
        }
    }
}
