/*
 * Kinds of export statement, each tied to a lowercase wire string that Jackson writes through
 * getValue and reads back through fromValue.
 */
package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kind of export statement.
 */
public enum ExportKind {
    /** Named. */
    Named("named"),
    /** Default. */
    Default("default"),
    /** ReExport. */
    ReExport("reexport");

    private final String value;
    ExportKind(final String value) { this.value = value; }

    @JsonValue
    public String getValue() { return value; }

    @JsonCreator
    public static ExportKind fromValue(String value) {
        // Matching ignores case, so "ReExport" and "REEXPORT" both yield ReExport; a null or
        // unrecognised value matches nothing and reaches the exception.
        for (ExportKind e : values()) {
            if (e.value.equalsIgnoreCase(value)) {
                return e;
            }
        }
        throw new IllegalArgumentException("Unknown ExportKind value: " + value);
    }

    @Override
    public String toString() { return value; }
}
