package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A structural item found in the source code (function, class, struct, etc.).
 * <p>
 * Represents top-level declarations in a source file. Can contain nested
 * items via the `children` field (e.g., methods inside a class).
 *
 * @param kind The kind of structure item
 * @param name Name of the item (e.g., function name, class name)
 * @param visibility Visibility (e.g., "pub", "private", "public", "protected")
 * @param span Source location
 * @param children Nested items (e.g., methods inside a class/impl)
 * @param decorators Decorators/annotations attached to this item (e.g., @staticmethod, #\[derive\])
 * @param docComment Documentation comment text (if present)
 * @param signature Function/method signature (without body)
 * @param bodySpan Body span (the block/body content, excluding signature and decorators)
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = StructureItem.Builder.class)
public record StructureItem(
    @JsonProperty("kind") StructureKind kind,
    @JsonProperty("name") @Nullable String name,
    @JsonProperty("visibility") @Nullable String visibility,
    @JsonProperty("span") Span span,
    @JsonProperty("children") @Nullable List<StructureItem> children,
    @JsonProperty("decorators") @Nullable List<String> decorators,
    @JsonProperty("doc_comment") @Nullable String docComment,
    @JsonProperty("signature") @Nullable String signature,
    @JsonProperty("body_span") @Nullable Span bodySpan
) {
    /**
     * Create a new builder for {@link StructureItem}.
     *
     * @return a new Builder instance
     */
    public static Builder builder() {
        // Each call returns a fresh builder. kind and span have no default and no check, so
        // build() without them puts null into components not marked @Nullable.
        return new Builder();
    }

    /**
     * An unrecognized "kind" string in JSON fails deserialization through StructureKind.fromValue
     * instead of mapping to Other.
     */
    @JsonProperty("kind")
    public StructureKind kind() {
        return kind;
    }

    @JsonProperty("name")
    public @Nullable String name() {
        return name;
    }

    @JsonProperty("visibility")
    public @Nullable String visibility() {
        return visibility;
    }

    @JsonProperty("span")
    public Span span() {
        return span;
    }

    /**
     * Items nest recursively through children. A null list is left out of JSON, while an empty
     * list is written as an empty array.
     */
    @JsonProperty("children")
    public @Nullable List<StructureItem> children() {
        return children;
    }

    @JsonProperty("decorators")
    public @Nullable List<String> decorators() {
        return decorators;
    }

    @JsonProperty("doc_comment")
    public @Nullable String docComment() {
        return docComment;
    }

    @JsonProperty("signature")
    public @Nullable String signature() {
        return signature;
    }

    @JsonProperty("body_span")
    public @Nullable Span bodySpan() {
        return bodySpan;
    }

    /**
     * Builder for {@link StructureItem}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        private StructureKind kind;
        private @Nullable String name;
        private @Nullable String visibility;
        private Span span;
        private @Nullable List<StructureItem> children;
        private @Nullable List<String> decorators;
        /**
         * Only the two snake_case fields carry a field-level name. Every property already gets its
         * JSON name from the setter annotations below.
         */
        @JsonProperty("doc_comment")
        private @Nullable String docComment;
        private @Nullable String signature;
        @JsonProperty("body_span")
        private @Nullable Span bodySpan;

        @JsonProperty("kind")
        public Builder withKind(final StructureKind kind) {
            this.kind = kind;
            return this;
        }

        @JsonProperty("name")
        public Builder withName(final @Nullable String name) {
            this.name = name;
            return this;
        }

        @JsonProperty("visibility")
        public Builder withVisibility(final @Nullable String visibility) {
            this.visibility = visibility;
            return this;
        }

        @JsonProperty("span")
        public Builder withSpan(final Span span) {
            this.span = span;
            return this;
        }

        @JsonProperty("children")
        public Builder withChildren(final @Nullable List<StructureItem> children) {
            this.children = children;
            return this;
        }

        @JsonProperty("decorators")
        public Builder withDecorators(final @Nullable List<String> decorators) {
            this.decorators = decorators;
            return this;
        }

        @JsonProperty("doc_comment")
        public Builder withDocComment(final @Nullable String docComment) {
            this.docComment = docComment;
            return this;
        }

        @JsonProperty("signature")
        public Builder withSignature(final @Nullable String signature) {
            this.signature = signature;
            return this;
        }

        @JsonProperty("body_span")
        public Builder withBodySpan(final @Nullable Span bodySpan) {
            this.bodySpan = bodySpan;
            return this;
        }

        /**
         * Build a {@link StructureItem} with the configured values.
         *
         * @return a new StructureItem
         */
        public StructureItem build() {
            // name, visibility, docComment and signature are all String, so swapping any two still
            // compiles. Keep this order in step with the record.
            return new StructureItem(kind, name, visibility, span, children, decorators, docComment, signature, bodySpan);
        }
    }
}
