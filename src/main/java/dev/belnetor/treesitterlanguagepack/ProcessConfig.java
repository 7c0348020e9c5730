package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import org.jspecify.annotations.Nullable;

/**
 * Configuration for the process function.
 *
 * Controls the behavior of the full analysis pipeline.
 * The `structure`, `imports` and `exports` flags default to `true`
 * when not set; the remaining fields stay null when not set.
 *
 * @param language Language name (e.g., "python")
 * @param structure Extract structure items (functions, classes, etc.)
 * @param imports Extract import statements
 * @param exports Extract export statements
 * @param comments Extract comments
 * @param docstrings Extract docstrings
 * @param symbols Extract symbols (variables, constants, etc.)
 * @param diagnostics Include parse diagnostics
 * @param chunkMaxSize Maximum chunk size in bytes (null = no chunking)
 * @param dataExtraction Enable data extraction from config/data files (JSON, YAML, TOML). When true, the
 * `data` field in the result is populated instead of `structure`.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = ProcessConfig.Builder.class)
public record ProcessConfig(
    @JsonProperty("language") String language,
    @JsonProperty("structure") @Nullable Boolean structure,
    @JsonProperty("imports") @Nullable Boolean imports,
    @JsonProperty("exports") @Nullable Boolean exports,
    @JsonProperty("comments") @Nullable Boolean comments,
    @JsonProperty("docstrings") @Nullable Boolean docstrings,
    @JsonProperty("symbols") @Nullable Boolean symbols,
    @JsonProperty("diagnostics") @Nullable Boolean diagnostics,
    @JsonProperty("chunk_max_size") @Nullable Long chunkMaxSize,
    @JsonProperty("data_extraction") @Nullable Boolean dataExtraction
) {
    /**
     * Compact constructor — defaults null structure, imports and exports flags to true.
     */
    public ProcessConfig {
        // The defaults are applied here, not in the builder. Direct construction and JSON input
        // (which goes through Builder.build) both end with non-null structure, imports and
        // exports. An explicit false is kept as false.
        if (structure == null) {
            structure = true;
        }

        if (imports == null) {
            imports = true;
        }

        if (exports == null) {
            exports = true;
        }

    }

    /**
     * Create a new builder for {@link ProcessConfig}.
     *
     * @return a new Builder instance
     */
    public static Builder builder() {
        // Each call returns a fresh builder with every field unset.
        return new Builder();
    }

    /**
     * language is neither checked nor defaulted, so a config built without it holds null.
     */
    @JsonProperty("language")
    public String language() {
        return language;
    }

    @JsonProperty("structure")
    public @Nullable Boolean structure() {
        return structure;
    }

    @JsonProperty("imports")
    public @Nullable Boolean imports() {
        return imports;
    }

    @JsonProperty("exports")
    public @Nullable Boolean exports() {
        return exports;
    }

    @JsonProperty("comments")
    public @Nullable Boolean comments() {
        return comments;
    }

    @JsonProperty("docstrings")
    public @Nullable Boolean docstrings() {
        return docstrings;
    }

    @JsonProperty("symbols")
    public @Nullable Boolean symbols() {
        return symbols;
    }

    @JsonProperty("diagnostics")
    public @Nullable Boolean diagnostics() {
        return diagnostics;
    }

    /**
     * NON_ABSENT leaves a null size out of serialized JSON, matching the "no chunking" meaning.
     * Any non-null value is written, including zero.
     */
    @JsonProperty("chunk_max_size")
    public @Nullable Long chunkMaxSize() {
        return chunkMaxSize;
    }

    @JsonProperty("data_extraction")
    public @Nullable Boolean dataExtraction() {
        return dataExtraction;
    }

    /**
     * Builder for {@link ProcessConfig}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        /**
         * Builder fields start null. The class annotation makes unknown JSON keys get ignored
         * instead of failing the parse.
         */
        private String language;
        private @Nullable Boolean structure;
        private @Nullable Boolean imports;
        private @Nullable Boolean exports;
        private @Nullable Boolean comments;
        private @Nullable Boolean docstrings;
        private @Nullable Boolean symbols;
        private @Nullable Boolean diagnostics;
        @JsonProperty("chunk_max_size")
        private @Nullable Long chunkMaxSize;
        @JsonProperty("data_extraction")
        private @Nullable Boolean dataExtraction;

        @JsonProperty("language")
        public Builder withLanguage(final String language) {
            this.language = language;
            return this;
        }

        @JsonProperty("structure")
        public Builder withStructure(final @Nullable Boolean structure) {
            this.structure = structure;
            return this;
        }

        @JsonProperty("imports")
        public Builder withImports(final @Nullable Boolean imports) {
            this.imports = imports;
            return this;
        }

        @JsonProperty("exports")
        public Builder withExports(final @Nullable Boolean exports) {
            this.exports = exports;
            return this;
        }

        @JsonProperty("comments")
        public Builder withComments(final @Nullable Boolean comments) {
            this.comments = comments;
            return this;
        }

        @JsonProperty("docstrings")
        public Builder withDocstrings(final @Nullable Boolean docstrings) {
            this.docstrings = docstrings;
            return this;
        }

        @JsonProperty("symbols")
        public Builder withSymbols(final @Nullable Boolean symbols) {
            this.symbols = symbols;
            return this;
        }

        @JsonProperty("diagnostics")
        public Builder withDiagnostics(final @Nullable Boolean diagnostics) {
            this.diagnostics = diagnostics;
            return this;
        }

        @JsonProperty("chunk_max_size")
        public Builder withChunkMaxSize(final @Nullable Long chunkMaxSize) {
            this.chunkMaxSize = chunkMaxSize;
            return this;
        }

        @JsonProperty("data_extraction")
        public Builder withDataExtraction(final @Nullable Boolean dataExtraction) {
            this.dataExtraction = dataExtraction;
            return this;
        }

        /**
         * Build a {@link ProcessConfig} with the configured values.
         *
         * @return a new ProcessConfig
         */
        public ProcessConfig build() {
            // All flags are Boolean, so a reordered argument here still compiles. The order must
            // match the record components exactly. Unset structure, imports and exports arrive as
            // null and become true in the constructor.
            return new ProcessConfig(language, structure, imports, exports, comments, docstrings, symbols, diagnostics, chunkMaxSize, dataExtraction);
        }
    }
}
