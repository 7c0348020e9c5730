package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.List;
import java.util.Optional;

/** High-level Java wrapper for the TreeSitterLanguagePackRs library. */
public final class TreeSitterLanguagePackRs {
    /**
     * Holds only static wrappers over the native library, so no instances are made.
     */
    private TreeSitterLanguagePackRs() {
    }

    /**
     * Detect language name from a file extension (without leading dot).
     *
     * <p>Case-insensitive. Returns None for unrecognized extensions.
     *
     * @param ext param ext
     * @return the detected value (empty if not available)
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static Optional<String> detectLanguageFromExtension(String ext) throws TreeSitterLanguagePackRsException {
        // The arena owns the NUL-terminated copy of the argument while the native calls run and
        // releases it on close. A null argument fails here and surfaces as the wrapped "FFI call
        // failed" exception.
        try (var arena = Arena.ofShared()) {
            var cext = arena.allocateFrom(ext);
            MemorySegment resultPtr = (MemorySegment) NativeLib.TS_PACK_DETECT_LANGUAGE_FROM_EXTENSION.invoke(cext);
            // NULL means either "not recognized" or a native failure. checkLastError throws when
            // an error code is set, and only with code 0 does the method return empty.
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            // The length is asked for with the same argument segment, so it must happen before the
            // arena closes. It counts bytes without the terminator.
            long resultLen = (long) NativeLib.TS_PACK_DETECT_LANGUAGE_FROM_EXTENSION_LEN.invoke(cext);
            var resultText = readCString(resultPtr, resultLen);
            // Freed only after readCString has copied the bytes into a Java String. Freeing first
            // would read released native memory.
            NativeLib.TS_PACK_FREE_STRING.invoke(resultPtr);
            return Optional.of(resultText);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Detect language name from a file path based on its extension.
     *
     * <p>Returns None if the path has no extension or the extension is not recognized.
     *
     * @param path param path
     * @return the detected value (empty if not available)
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static Optional<String> detectLanguageFromPath(String path) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared()) {
            var cpath = arena.allocateFrom(path);
            MemorySegment resultPtr = (MemorySegment) NativeLib.TS_PACK_DETECT_LANGUAGE_FROM_PATH.invoke(cpath);
            // Same NULL-then-error-code rule and length-copy-free order as
            // detectLanguageFromExtension.
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            long resultLen = (long) NativeLib.TS_PACK_DETECT_LANGUAGE_FROM_PATH_LEN.invoke(cpath);
            var resultText = readCString(resultPtr, resultLen);
            NativeLib.TS_PACK_FREE_STRING.invoke(resultPtr);
            return Optional.of(resultText);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Detect language name from file content using the shebang (`#!`) line.
     *
     * <p>Inspects only the first line of `content`. Returns `None` when:
     *
     * <ul>
     * <li>the content does not start with `#!`,</li>
     * <li>the shebang line is malformed or empty after stripping flags,</li>
     * <li>the interpreter basename is not in the supported set, or</li>
     * <li>the interpreter itself does not map to a supported language
     * (e.g. `node`, `ruby`).</li>
     * </ul>
     *
     * <p>Never panics on malformed input, embedded NUL bytes, `\r\n` line endings,
     * or arbitrary non-UTF-8 bytes (invalid sequences are tolerated).
     *
     * @param content param content
     * @return the detected value (empty if not available)
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static Optional<String> detectLanguageFromContent(String content) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared()) {
            var ccontent = arena.allocateFrom(content);
            MemorySegment resultPtr = (MemorySegment) NativeLib.TS_PACK_DETECT_LANGUAGE_FROM_CONTENT.invoke(ccontent);
            // Same rule as the other detection methods: empty only when NULL comes back with no
            // error code set.
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            long resultLen = (long) NativeLib.TS_PACK_DETECT_LANGUAGE_FROM_CONTENT_LEN.invoke(ccontent);
            var resultText = readCString(resultPtr, resultLen);
            NativeLib.TS_PACK_FREE_STRING.invoke(resultPtr);
            return Optional.of(resultText);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Return the highlights query for a language, or `None` if not available.
     *
     * @param language param language
     * @return the detected value (empty if not available)
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static Optional<String> getHighlightsQuery(String language) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared()) {
            var clanguage = arena.allocateFrom(language);
            MemorySegment resultPtr = (MemorySegment) NativeLib.TS_PACK_GET_HIGHLIGHTS_QUERY.invoke(clanguage);
            // A language without this query gives NULL with code 0, which becomes an empty
            // Optional.
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            long resultLen = (long) NativeLib.TS_PACK_GET_HIGHLIGHTS_QUERY_LEN.invoke(clanguage);
            var resultText = readCString(resultPtr, resultLen);
            NativeLib.TS_PACK_FREE_STRING.invoke(resultPtr);
            return Optional.of(resultText);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Return the injections query for a language, or `None` if not available.
     *
     * @param language param language
     * @return the detected value (empty if not available)
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static Optional<String> getInjectionsQuery(String language) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared()) {
            var clanguage = arena.allocateFrom(language);
            MemorySegment resultPtr = (MemorySegment) NativeLib.TS_PACK_GET_INJECTIONS_QUERY.invoke(clanguage);
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            long resultLen = (long) NativeLib.TS_PACK_GET_INJECTIONS_QUERY_LEN.invoke(clanguage);
            var resultText = readCString(resultPtr, resultLen);
            NativeLib.TS_PACK_FREE_STRING.invoke(resultPtr);
            return Optional.of(resultText);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Return the locals query for a language, or `None` if not available.
     *
     * @param language param language
     * @return the detected value (empty if not available)
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static Optional<String> getLocalsQuery(String language) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared()) {
            var clanguage = arena.allocateFrom(language);
            MemorySegment resultPtr = (MemorySegment) NativeLib.TS_PACK_GET_LOCALS_QUERY.invoke(clanguage);
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            long resultLen = (long) NativeLib.TS_PACK_GET_LOCALS_QUERY_LEN.invoke(clanguage);
            var resultText = readCString(resultPtr, resultLen);
            NativeLib.TS_PACK_FREE_STRING.invoke(resultPtr);
            return Optional.of(resultText);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Return the tags query for a language, or `None` if not available.
     *
     * @param language param language
     * @return the detected value (empty if not available)
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static Optional<String> getTagsQuery(String language) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared()) {
            var clanguage = arena.allocateFrom(language);
            MemorySegment resultPtr = (MemorySegment) NativeLib.TS_PACK_GET_TAGS_QUERY.invoke(clanguage);
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            long resultLen = (long) NativeLib.TS_PACK_GET_TAGS_QUERY_LEN.invoke(clanguage);
            var resultText = readCString(resultPtr, resultLen);
            NativeLib.TS_PACK_FREE_STRING.invoke(resultPtr);
            return Optional.of(resultText);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Get a tree-sitter [`Language`] by name.
     *
     * <p>Resolves language aliases (e.g., `"shell"` maps to `"bash"`). When downloads
     * are enabled, automatically downloads the parser from the remote manifest if it
     * is not already cached. With the ``download`` feature disabled, returns an error
     * for languages that are not compiled in.
     *
     * <p>Returns `Error::LanguageNotFound` if the name cannot be resolved.
     * Returns `Error::Download` or `Error::Io` if auto-download is enabled
     * but the download fails.
     *
     * @param name param name
     * @return the resulting value
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static io.github.treesitter.jtreesitter.Language getLanguage(String name)
            throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared()) {
            var cname = arena.allocateFrom(name);
            MemorySegment resultPtr = (MemorySegment) NativeLib.TS_PACK_GET_LANGUAGE.invoke(cname);
            // Unlike the string lookups, an unresolved name yields null rather than an empty
            // Optional when no error code is set.
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return null;
            }
            // The native pointer is handed to the Language wrapper and is not freed here.
            return new io.github.treesitter.jtreesitter.Language(resultPtr);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Get a [`Parser`] pre-configured for the given language.
     *
     * <p>Calls [`get_language`] to resolve the name, then sets the language on a new
     * parser. Downloads the parser automatically if needed and enabled.
     *
     * @param name param name
     * @return a new Parser instance
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static Parser getParser(String name) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared()) {
            var cname = arena.allocateFrom(name);
            MemorySegment resultPtr = (MemorySegment) NativeLib.TS_PACK_GET_PARSER.invoke(cname);
            // Same as getLanguage: null, not an exception, when NULL comes back with code 0.
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return null;
            }
            // The native parser pointer is handed to the Parser and is not freed here.
            return new Parser(resultPtr);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Detect the most likely language for `path`.
     *
     * <p>Combines extension-based detection with content-based disambiguation.
     *
     * <ol>
     * <li>If the path has an extension, run [`detect_language_from_extension`].</li>
     * <li>If extension detection succeeds and `content` is provided, run
     * [`detect_from_content`] to either confirm or override the answer.</li>
     * <li>Otherwise fall back to extension detection alone, then bare-filename
     * detection via shebang.</li>
     * </ol>
     *
     * @param path param path
     * @return the detected value (empty if not available)
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static Optional<String> detectLanguage(String path) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared()) {
            var cpath = arena.allocateFrom(path);
            MemorySegment resultPtr = (MemorySegment) NativeLib.TS_PACK_DETECT_LANGUAGE.invoke(cpath);
            // Empty only when neither extension nor shebang detection gave an answer and no error
            // code was set.
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            long resultLen = (long) NativeLib.TS_PACK_DETECT_LANGUAGE_LEN.invoke(cpath);
            var resultText = readCString(resultPtr, resultLen);
            NativeLib.TS_PACK_FREE_STRING.invoke(resultPtr);
            return Optional.of(resultText);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Return a list of all available language names (sorted, deduplicated, cross-platform).
     *
     * <p>Includes statically compiled languages and any discovered dynamic libraries.
     *
     * @return the available List(s)
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static List<String> availableLanguages() throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared()) {
            // readJsonList handles the NULL case, returning an empty list with code 0 and throwing
            // otherwise. The arena allocates nothing here.
            MemorySegment resultPtr = (MemorySegment) NativeLib.TS_PACK_AVAILABLE_LANGUAGES.invoke();
            return readJsonList(resultPtr, new TypeReference<List<String>>() {
            });
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Check whether a language is available by name or alias.
     *
     * <p>Returns `true` if the language can be loaded (statically compiled,
     * previously downloaded, or discoverable on the system).
     * Resolves aliases (e.g., `"shell"` resolves to `"bash"`).
     *
     * @param name param name
     * @return true if successful
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static boolean hasLanguage(String name) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared()) {
            var cname = arena.allocateFrom(name);
            // The native boolean arrives as an int, and any nonzero value is true. Only the return
            // value is used, and the last error code is not read.
            int primitiveResult = (int) NativeLib.TS_PACK_HAS_LANGUAGE.invoke(cname);
            return primitiveResult != 0;
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Return the number of available languages (statically compiled + dynamically available).
     *
     * @return the long
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static long languageCount() throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared()) {
            long primitiveResult = (long) NativeLib.TS_PACK_LANGUAGE_COUNT.invoke();
            return primitiveResult;
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Parse source code and extract file intelligence based on config in JSON format.
     *
     * @param source param source
     * @param config param config
     * @return the processing result
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static ProcessResult process(String source, ProcessConfig config) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared()) {
            var csource = arena.allocateFrom(source);
            // A null config is passed on as a NULL pointer instead of being serialized. A non-null
            // one goes through MAPPER, so its fields appear in snake_case.
            String cconfigJson = config != null ? MAPPER.writeValueAsString(config) : null;
            var cconfigJsonSeg = cconfigJson != null ? arena.allocateFrom(cconfigJson) : MemorySegment.NULL;
            MemorySegment cconfig = cconfigJson != null
                    ? (MemorySegment) NativeLib.TS_PACK_PROCESS_CONFIG_FROM_JSON.invoke(cconfigJsonSeg)
                    : MemorySegment.NULL;
            // A config that was given but could not be built must stop here, or the call would run
            // as if no config had been passed. IllegalStateException is reached only when no error
            // code was set.
            if (cconfigJson != null && cconfig.equals(MemorySegment.NULL)) {
                checkLastError();
                throw new IllegalStateException("failed to create config from JSON");
            }
            MemorySegment resultPtr = (MemorySegment) NativeLib.TS_PACK_PROCESS.invoke(csource, cconfig);
            // The config handle is freed right after use and before the result is checked, so it
            // is released on both the success and the NULL-result paths.
            if (!cconfig.equals(MemorySegment.NULL)) {
                NativeLib.TS_PACK_PROCESS_CONFIG_FREE.invoke(cconfig);
            }
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return null;
            }
            // The result is turned into JSON and freed at once, before the JSON pointer is
            // checked, so the result handle does not outlive a serialization failure.
            MemorySegment jsonPtr = (MemorySegment) NativeLib.TS_PACK_PROCESS_RESULT_TO_JSON.invoke(resultPtr);
            NativeLib.TS_PACK_PROCESS_RESULT_FREE.invoke(resultPtr);
            if (jsonPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                throw new TreeSitterLanguagePackRsException("process: failed to serialize response", null);
            }
            // No length function exists for this string, so the view is widened to the maximum and
            // read up to its NUL terminator.
            String json = jsonPtr.reinterpret(Long.MAX_VALUE).getString(0);
            NativeLib.TS_PACK_FREE_STRING.invoke(jsonPtr);
            // The Java copy was taken before the free above. Snake_case keys map to the camelCase
            // fields of ProcessResult.
            return MAPPER.readValue(json, ProcessResult.class);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Initialize the language pack with configuration.
     *
     * <p>Applies download directory and custom cache directory settings.
     * Call this once at application startup.
     *
     * <p>Calling `init` again merges with any already-applied configuration
     * using last-write-wins semantics for fields that are set in `config`.
     *
     * @param config param config
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static void init(PackConfig config) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared()) {
            String cconfigJson = config != null ? MAPPER.writeValueAsString(config) : null;
            var cconfigJsonSeg = cconfigJson != null ? arena.allocateFrom(cconfigJson) : MemorySegment.NULL;
            MemorySegment cconfig = cconfigJson != null
                    ? (MemorySegment) NativeLib.TS_PACK_PACK_CONFIG_FROM_JSON.invoke(cconfigJsonSeg)
                    : MemorySegment.NULL;
            if (cconfigJson != null && cconfig.equals(MemorySegment.NULL)) {
                checkLastError();
                throw new IllegalStateException("failed to create config from JSON");
            }
            // init returns nothing, so failure is visible only through the error code read further
            // down.
            NativeLib.TS_PACK_INIT.invoke(cconfig);
            if (!cconfig.equals(MemorySegment.NULL)) {
                NativeLib.TS_PACK_PACK_CONFIG_FREE.invoke(cconfig);
            }
            // Read after the free so the handle is released even when init failed. This relies on
            // the free leaving the error code unchanged.
            checkLastError();
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Apply download configuration without re-initializing the cache directory.
     *
     * <p>Use this to set the default download directory or toggle `auto_download`
     * after the registry has already been initialized via [`init`].
     * If `configure` is called before any explicit `init`, the cache directory is
     * resolved automatically (`TS_PACK_CACHE_DIR` env var or platform default).
     * Subsequent calls to [`init`] with a `cache_dir` will still work to override
     * the cache directory.
     *
     * @param config param config
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static void configure(PackConfig config) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared()) {
            String cconfigJson = config != null ? MAPPER.writeValueAsString(config) : null;
            var cconfigJsonSeg = cconfigJson != null ? arena.allocateFrom(cconfigJson) : MemorySegment.NULL;
            MemorySegment cconfig = cconfigJson != null
                    ? (MemorySegment) NativeLib.TS_PACK_PACK_CONFIG_FROM_JSON.invoke(cconfigJsonSeg)
                    : MemorySegment.NULL;
            if (cconfigJson != null && cconfig.equals(MemorySegment.NULL)) {
                checkLastError();
                throw new IllegalStateException("failed to create config from JSON");
            }
            // Same shape as init: the config handle is freed before the error code is read.
            NativeLib.TS_PACK_CONFIGURE.invoke(cconfig);
            if (!cconfig.equals(MemorySegment.NULL)) {
                NativeLib.TS_PACK_PACK_CONFIG_FREE.invoke(cconfig);
            }
            checkLastError();
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Download specific languages to the local cache.
     *
     * <p>Skips languages that are already cached. Returns the number of
     * newly downloaded languages.
     *
     * @param names param names
     * @return the long
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static long download(List<String> names) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared()) {
            // The list crosses as one JSON array string, e.g. ["python", "rust"] becomes a single
            // NUL-terminated argument.
            String cnamesJson = MAPPER.writerFor(MAPPER.getTypeFactory()
                    .constructCollectionType(List.class, String.class)).writeValueAsString(names);
            var cnames = arena.allocateFrom(cnamesJson);
            long primitiveResult = (long) NativeLib.TS_PACK_DOWNLOAD.invoke(cnames);
            // The returned count cannot signal failure by itself, so the error code is checked
            // before the count is returned.
            checkLastError();
            return primitiveResult;
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Download all available languages from the remote manifest.
     *
     * <p>Returns the number of newly downloaded languages.
     *
     * @return the long
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static long downloadAll() throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared()) {
            long primitiveResult = (long) NativeLib.TS_PACK_DOWNLOAD_ALL.invoke();
            // Same as download: the count is returned only if no error code was set.
            checkLastError();
            return primitiveResult;
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Download all languages in a named group from the remote manifest.
     *
     * <p>Valid groups: `"web"`, `"systems"`, `"scripting"`, `"data"`, `"markup"`, `"devops"`.
     * Returns the number of newly downloaded languages.
     *
     * @param name param name
     * @return the long
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static long downloadGroup(String name) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared()) {
            var cname = arena.allocateFrom(name);
            long primitiveResult = (long) NativeLib.TS_PACK_DOWNLOAD_GROUP.invoke(cname);
            // The error code is the only failure signal, since the count is returned as-is
            // otherwise.
            checkLastError();
            return primitiveResult;
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Return the sorted list of all known language names from the download manifest.
     *
     * <p>Returns an error if the manifest cannot be fetched and no fresh cache exists.
     *
     * @return the available List(s)
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static List<String> manifestLanguages() throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared()) {
            // An empty list comes back when NULL is returned with no error code set.
            MemorySegment resultPtr = (MemorySegment) NativeLib.TS_PACK_MANIFEST_LANGUAGES.invoke();
            return readJsonList(resultPtr, new TypeReference<List<String>>() {
            });
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Return languages that are already downloaded and cached locally.
     *
     * <p>Does not perform any network requests. Returns an empty List if no
     * cache directory exists.
     *
     * @return the available List(s)
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static List<String> downloadedLanguages() throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared()) {
            MemorySegment resultPtr = (MemorySegment) NativeLib.TS_PACK_DOWNLOADED_LANGUAGES.invoke();
            return readJsonList(resultPtr, new TypeReference<List<String>>() {
            });
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Delete all cached parser shared libraries.
     *
     * <p>Resets the cache registration so it can be re-initialized.
     *
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static void cleanCache() throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared()) {
            NativeLib.TS_PACK_CLEAN_CACHE.invoke();
            // A void call, so failure is seen only through the error code.
            checkLastError();
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Return the effective cache directory path as a string, or an error if not resolvable.
     *
     * <p>Returns the configured or default cache directory without triggering
     * filesystem creation or cache initialization.
     *
     * @return the resulting value
     * @throws TreeSitterLanguagePackRsException on failure
     */
    public static String cacheDir() throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared()) {
            MemorySegment resultPtr = (MemorySegment) NativeLib.TS_PACK_CACHE_DIR.invoke();
            // Returns null, not an empty string, when NULL comes back with no error code.
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return null;
            }
            // Same length, copy, then free order as the detection methods.
            long resultLen = (long) NativeLib.TS_PACK_CACHE_DIR_LEN.invoke();
            var resultText = readCString(resultPtr, resultLen);
            NativeLib.TS_PACK_FREE_STRING.invoke(resultPtr);
            return resultText;
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Reports the native last-error state, where 0 means no error and returns normally. It must
     * run right after the native call it reports on, before another call could replace the code.
     */
    private static void checkLastError() throws Throwable {
        int errCode = (int) NativeLib.TS_PACK_LAST_ERROR_CODE.invoke();
        if (errCode != 0) {
            MemorySegment ctxPtr = (MemorySegment) NativeLib.TS_PACK_LAST_ERROR_CONTEXT.invoke();
            // The context message is read up to its NUL terminator through an unbounded view and
            // is not freed here.
            String msg = ctxPtr.reinterpret(Long.MAX_VALUE).getString(0);
            // Codes 1 and 2 map to dedicated exception types. Any other nonzero code keeps its
            // number in the generic exception.
            switch (errCode) {
                case 1 -> throw new InvalidInputException(msg);
                case 2 -> throw new ConversionErrorException(msg);
                default -> throw new TreeSitterLanguagePackRsException(errCode, msg);
            }
        }
    }

    /**
     * Shared setup for every JSON exchange with the native side. Snake_case maps a Java field such
     * as cacheDir to the key "cache_dir".
     */
    private static ObjectMapper createObjectMapper() {
        // Jdk8Module handles Optional fields, and other Jackson modules on the classpath are
        // registered too. Null fields are written as explicit JSON nulls, and enum values are
        // matched ignoring case when read.
        return new ObjectMapper().registerModule(new Jdk8Module()).findAndRegisterModules()
                .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
                .setSerializationInclusion(JsonInclude.Include.ALWAYS)
                .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS, true);
    }
    /**
     * Built once at class initialization and shared by all calls. A configured ObjectMapper may be
     * used from several threads.
     */
    private static final ObjectMapper MAPPER = createObjectMapper();

    /**
     * Copies a native string of known byte length into a Java String. A null segment or zero
     * address yields null.
     */
    private static String readCString(MemorySegment ptr, long byteLen) {
        if (ptr == null || ptr.address() == 0L) {
            return null;
        }
        // The view spans byteLen + 1 bytes so the terminator lies inside it. For "rust" the length
        // is 4, the view is 5 bytes, and getString stops at byte 4.
        return ptr.reinterpret(byteLen + 1).getString(0);
    }

    /**
     * Turns a native JSON array string into a list. NULL with no error code gives an immutable
     * empty list, and otherwise the error is thrown.
     */
    private static <T> List<T> readJsonList(MemorySegment resultPtr, TypeReference<List<T>> typeRef) throws TreeSitterLanguagePackRsException {
        try {
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return List.of();
            }
            // No length is supplied, so the string is read up to its NUL terminator. It is copied
            // before being freed.
            String json = resultPtr.reinterpret(Long.MAX_VALUE).getString(0);
            NativeLib.TS_PACK_FREE_STRING.invoke(resultPtr);
            return MAPPER.readValue(json, typeRef);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }
}
