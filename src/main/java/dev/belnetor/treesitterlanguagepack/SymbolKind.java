/*
 * Maps each symbol category to a lowercase JSON string: Jackson writes that string through
 * getValue and reads it back through fromValue, which throws IllegalArgumentException for unknown
 * text.
 */
package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Symbol kind.
 * 
 * Categorizes named symbols extracted from source code.
 */
public enum SymbolKind {
    Variable("variable"),
    Constant("constant"),
    Function("function"),
    Class("class"),
    Type("type"),
    Interface("interface"),
    Enum("enum"),
    Module("module"),
    Other("other");

    private final String value;

    SymbolKind(final String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @JsonCreator
    public static SymbolKind fromValue(final String value) {
        for (SymbolKind e : values()) {
            // Case is ignored, so "CONSTANT" yields Constant; a null argument matches nothing and
            // reaches the throw.
            if (e.value.equalsIgnoreCase(value)) {
                return e;
            }
        }
        throw new IllegalArgumentException("Unknown SymbolKind value: " + value);
    }

    @Override
    public String toString() {
        // Prints the wire string, so Function prints as "function".
        return value;
    }
}
