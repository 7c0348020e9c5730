package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import org.jspecify.annotations.Nullable;

/**
 * Symbol information.
 * <p>
 * Represents a named symbol (variable, constant, type, etc.) found in code.
 *
 * @param name Symbol name
 * @param kind Symbol kind (variable, function, class, type, etc.)
 * @param span Source location
 * @param typeAnnotation Type annotation if available (e.g., ": i32", "-> String")
 * @param doc Documentation comment text (if present)
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = SymbolInfo.Builder.class)
public record SymbolInfo(
    @JsonProperty("name") String name,
    @JsonProperty("kind") SymbolKind kind,
    @JsonProperty("span") Span span,
    @JsonProperty("type_annotation") @Nullable String typeAnnotation,
    @JsonProperty("doc") @Nullable String doc
) {
    /**
     * Create a new builder for {@link SymbolInfo}.
     *
     * @return a new Builder instance
     */
    public static Builder builder() {
        // Each call returns a fresh builder. name, kind and span are not checked, so build() can
        // put null into components not marked @Nullable.
        return new Builder();
    }

    @JsonProperty("name")
    public String name() {
        return name;
    }

    /**
     * SymbolKind is a separate enum from StructureKind. A StructureKind value such as "method" or
     * "trait" is rejected here during JSON parsing.
     */
    @JsonProperty("kind")
    public SymbolKind kind() {
        return kind;
    }

    @JsonProperty("span")
    public Span span() {
        return span;
    }

    /**
     * The examples in the record description include the separator (": i32", "-> String"). The
     * text is not a bare type name.
     */
    @JsonProperty("type_annotation")
    public @Nullable String typeAnnotation() {
        return typeAnnotation;
    }

    @JsonProperty("doc")
    public @Nullable String doc() {
        return doc;
    }

    /**
     * Builder for {@link SymbolInfo}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        private String name;
        private SymbolKind kind;
        private Span span;
        @JsonProperty("type_annotation")
        private @Nullable String typeAnnotation;
        private @Nullable String doc;

        @JsonProperty("name")
        public Builder withName(final String name) {
            this.name = name;
            return this;
        }

        @JsonProperty("kind")
        public Builder withKind(final SymbolKind kind) {
            this.kind = kind;
            return this;
        }

        @JsonProperty("span")
        public Builder withSpan(final Span span) {
            this.span = span;
            return this;
        }

        @JsonProperty("type_annotation")
        public Builder withTypeAnnotation(final @Nullable String typeAnnotation) {
            this.typeAnnotation = typeAnnotation;
            return this;
        }

        @JsonProperty("doc")
        public Builder withDoc(final @Nullable String doc) {
            this.doc = doc;
            return this;
        }

        /**
         * Build a {@link SymbolInfo} with the configured values.
         *
         * @return a new SymbolInfo
         */
        public SymbolInfo build() {
            // name, typeAnnotation and doc are all String, so reordering them still compiles.
            return new SymbolInfo(name, kind, span, typeAnnotation, doc);
        }
    }
}
