package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kind of structural item.
 * 
 * Categorizes top-level and nested code constructs. Not all kinds are
 * supported by all languages; some are language-specific (e.g., Rust traits,
 * Go interfaces).
 */
public enum StructureKind {
    Function("function"),
    Method("method"),
    Class("class"),
    Struct("struct"),
    Interface("interface"),
    Enum("enum"),
    Module("module"),
    Trait("trait"),
    Impl("impl"),
    Namespace("namespace"),
    Other("other");

    private final String value;

    StructureKind(final String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Matching ignores case, so "function" and "FUNCTION" both give Function. Null or any other
     * string throws IllegalArgumentException, with no fallback to Other.
     */
    @JsonCreator
    public static StructureKind fromValue(final String value) {
        for (StructureKind e : values()) {
            if (e.value.equalsIgnoreCase(value)) {
                return e;
            }
        }
        throw new IllegalArgumentException("Unknown StructureKind value: " + value);
    }

    @Override
    public String toString() {
        return value;
    }
}
