package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Complete analysis result from processing a source file.
 *
 * Contains metrics, structural analysis, imports, exports, comments,
 * docstrings, symbols, diagnostics, and optionally chunked code segments.
 *
 * @param language Detected language name
 * @param metrics Code metrics for the file
 * @param structure Extracted structural items (functions, classes, etc.)
 * @param imports Extracted import statements
 * @param exports Extracted export statements
 * @param comments Extracted comments
 * @param docstrings Extracted docstrings
 * @param symbols Extracted symbols
 * @param diagnostics Parse diagnostics (syntax errors, etc.)
 * @param chunks Chunked code segments (if chunking was requested)
 * @param data Structured data nodes extracted from data file formats (JSON, YAML, TOML). Empty for source code
 * files.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = ProcessResult.Builder.class)
public record ProcessResult(
    @JsonProperty("language") String language,
    @JsonProperty("metrics") FileMetrics metrics,
    @JsonProperty("structure") @Nullable List<StructureItem> structure,
    @JsonProperty("imports") @Nullable List<ImportInfo> imports,
    @JsonProperty("exports") @Nullable List<ExportInfo> exports,
    @JsonProperty("comments") @Nullable List<CommentInfo> comments,
    @JsonProperty("docstrings") @Nullable List<DocstringInfo> docstrings,
    @JsonProperty("symbols") @Nullable List<SymbolInfo> symbols,
    @JsonProperty("diagnostics") @Nullable List<Diagnostic> diagnostics,
    @JsonProperty("chunks") @Nullable List<CodeChunk> chunks,
    @JsonProperty("data") @Nullable DataNode data
) {
    /**
     * Create a new builder for {@link ProcessResult}.
     *
     * @return a new Builder instance
     */
    public static Builder builder() {
        // Each call returns a fresh builder. Unlike ProcessConfig, nothing is defaulted, so every
        // unset field stays null.
        return new Builder();
    }

    @JsonProperty("language")
    public String language() {
        return language;
    }

    @JsonProperty("metrics")
    public FileMetrics metrics() {
        return metrics;
    }

    /**
     * NON_ABSENT omits a null list from JSON, while an empty list is written as an empty array.
     * Readers of the output can tell "not produced" apart from "produced, none found".
     */
    @JsonProperty("structure")
    public @Nullable List<StructureItem> structure() {
        return structure;
    }

    @JsonProperty("imports")
    public @Nullable List<ImportInfo> imports() {
        return imports;
    }

    @JsonProperty("exports")
    public @Nullable List<ExportInfo> exports() {
        return exports;
    }

    @JsonProperty("comments")
    public @Nullable List<CommentInfo> comments() {
        return comments;
    }

    @JsonProperty("docstrings")
    public @Nullable List<DocstringInfo> docstrings() {
        return docstrings;
    }

    @JsonProperty("symbols")
    public @Nullable List<SymbolInfo> symbols() {
        return symbols;
    }

    @JsonProperty("diagnostics")
    public @Nullable List<Diagnostic> diagnostics() {
        return diagnostics;
    }

    @JsonProperty("chunks")
    public @Nullable List<CodeChunk> chunks() {
        return chunks;
    }

    /**
     * Per the ProcessConfig description, data is filled instead of structure when data extraction
     * was requested. It can therefore be set while structure is null.
     */
    @JsonProperty("data")
    public @Nullable DataNode data() {
        return data;
    }

    /**
     * Builder for {@link ProcessResult}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        /**
         * These fields carry no annotations of their own; the JSON names come from the
         * with-setters below.
         */
        private String language;
        private FileMetrics metrics;
        private @Nullable List<StructureItem> structure;
        private @Nullable List<ImportInfo> imports;
        private @Nullable List<ExportInfo> exports;
        private @Nullable List<CommentInfo> comments;
        private @Nullable List<DocstringInfo> docstrings;
        private @Nullable List<SymbolInfo> symbols;
        private @Nullable List<Diagnostic> diagnostics;
        private @Nullable List<CodeChunk> chunks;
        private @Nullable DataNode data;

        @JsonProperty("language")
        public Builder withLanguage(final String language) {
            this.language = language;
            return this;
        }

        @JsonProperty("metrics")
        public Builder withMetrics(final FileMetrics metrics) {
            this.metrics = metrics;
            return this;
        }

        /**
         * The list is stored by reference, not copied. Later changes to the caller's list show
         * through in the built result.
         */
        @JsonProperty("structure")
        public Builder withStructure(final @Nullable List<StructureItem> structure) {
            this.structure = structure;
            return this;
        }

        @JsonProperty("imports")
        public Builder withImports(final @Nullable List<ImportInfo> imports) {
            this.imports = imports;
            return this;
        }

        @JsonProperty("exports")
        public Builder withExports(final @Nullable List<ExportInfo> exports) {
            this.exports = exports;
            return this;
        }

        @JsonProperty("comments")
        public Builder withComments(final @Nullable List<CommentInfo> comments) {
            this.comments = comments;
            return this;
        }

        @JsonProperty("docstrings")
        public Builder withDocstrings(final @Nullable List<DocstringInfo> docstrings) {
            this.docstrings = docstrings;
            return this;
        }

        @JsonProperty("symbols")
        public Builder withSymbols(final @Nullable List<SymbolInfo> symbols) {
            this.symbols = symbols;
            return this;
        }

        @JsonProperty("diagnostics")
        public Builder withDiagnostics(final @Nullable List<Diagnostic> diagnostics) {
            this.diagnostics = diagnostics;
            return this;
        }

        @JsonProperty("chunks")
        public Builder withChunks(final @Nullable List<CodeChunk> chunks) {
            this.chunks = chunks;
            return this;
        }

        @JsonProperty("data")
        public Builder withData(final @Nullable DataNode data) {
            this.data = data;
            return this;
        }

        /**
         * Build a {@link ProcessResult} with the configured values.
         *
         * @return a new ProcessResult
         */
        public ProcessResult build() {
            // Argument order must follow the record components. The list element types all differ,
            // so a swapped list fails to compile, but language is the only String.
            return new ProcessResult(language, metrics, structure, imports, exports, comments, docstrings, symbols, diagnostics, chunks, data);
        }
    }
}
