package dev.belnetor.treesitterlanguagepack;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.List;
import java.util.Optional;

/**
 * High-level Java wrapper for the TreeSitterLanguagePack library.
 *
 * <p>All functions follow the off-heap marshaling pattern for primitives and strings.
 * Complex types are passed as JSON via opaque handles, and exceptions are thrown
 * based on error codes from the FFI layer.
 *
 */
public final class TreeSitterLanguagePackRs {

    /**
     * Private so the class is never instantiated and only serves its static methods.
     */
    private TreeSitterLanguagePackRs() {
        // Utility class
    }

    /**
     * Detect language name from a file extension (without leading dot).
     *
     * <p>Pure string lookup — does not check whether the parser is downloaded.
     *
     * @param extension
     *        the extension
     *
     * @return the result
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static Optional<String> detectLanguageFromExtension(String extension) throws TreeSitterLanguagePackRsException {
        // The confined arena frees every argument string it allocated when the try block exits, so
        // native code must not keep those pointers past the call. The arena is also usable only
        // from this thread.
        try (var arena = Arena.ofConfined()) {
            // Copies the Java string into native memory as a NUL-terminated UTF-8 C string.
            var inputSegment = arena.allocateFrom(extension);
            var resultSegment = (MemorySegment) NativeLib.TS_PACK_DETECT_LANGUAGE_FROM_EXTENSION.invoke(inputSegment);
            // A NULL result means either no match or a native failure. checkLastError throws in
            // the failure case, so an empty Optional is returned only when the error code is zero.
            if (resultSegment.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            // The length comes from a second native call with the same input and excludes the
            // terminator. For example, a reported length of 4 widens the segment to 5 bytes so the
            // trailing NUL is in bounds.
            var result = readCString(resultSegment, (long) NativeLib.TS_PACK_DETECT_LANGUAGE_FROM_EXTENSION_LEN.invoke(inputSegment));
            // Freed only after readCString has copied the bytes into a Java String; swapping these
            // two lines would read freed memory.
            NativeLib.TS_PACK_FREE_STRING.invoke(resultSegment);
            return Optional.of(result);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            // The typed exceptions raised by checkLastError pass through above; any other
            // Throwable reaches the caller as the cause of this wrapper.
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Detect language name from a file path.
     *
     * <p>Pure string lookup — does not check whether the parser is downloaded.
     *
     * @param path
     *        the path
     *
     * @return the result
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static Optional<String> detectLanguageFromPath(String path) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            var inputSegment = arena.allocateFrom(path);
            // Same NULL check, error check, read-then-free sequence as
            // detectLanguageFromExtension.
            var resultSegment = (MemorySegment) NativeLib.TS_PACK_DETECT_LANGUAGE_FROM_PATH.invoke(inputSegment);
            if (resultSegment.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            var result = readCString(resultSegment, (long) NativeLib.TS_PACK_DETECT_LANGUAGE_FROM_PATH_LEN.invoke(inputSegment));
            NativeLib.TS_PACK_FREE_STRING.invoke(resultSegment);
            return Optional.of(result);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Detect language from file content using the shebang line.
     *
     * <p>Pure string inspection — does not check whether the parser is downloaded.
     *
     * @param content
     *        the content
     *
     * @return the result
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static Optional<String> detectLanguageFromContent(String content) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            var inputSegment = arena.allocateFrom(content);
            // Same NULL check, error check, read-then-free sequence as
            // detectLanguageFromExtension.
            var resultSegment = (MemorySegment) NativeLib.TS_PACK_DETECT_LANGUAGE_FROM_CONTENT.invoke(inputSegment);
            if (resultSegment.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            var result = readCString(resultSegment, (long) NativeLib.TS_PACK_DETECT_LANGUAGE_FROM_CONTENT_LEN.invoke(inputSegment));
            NativeLib.TS_PACK_FREE_STRING.invoke(resultSegment);
            return Optional.of(result);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Return the bundled `highlights.scm` query for `language`, or an empty Optional.
     *
     * @param language
     *        the language
     *
     * @return the result
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static Optional<String> getHighlightsQuery(String language) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            var inputSegment = arena.allocateFrom(language);
            // The four query getters share one contract: NULL with no error code means the query
            // is absent.
            var resultSegment = (MemorySegment) NativeLib.TS_PACK_GET_HIGHLIGHTS_QUERY.invoke(inputSegment);
            if (resultSegment.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            var result = readCString(resultSegment, (long) NativeLib.TS_PACK_GET_HIGHLIGHTS_QUERY_LEN.invoke(inputSegment));
            NativeLib.TS_PACK_FREE_STRING.invoke(resultSegment);
            return Optional.of(result);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Return the bundled `injections.scm` query for `language`, or an empty Optional.
     *
     * @param language
     *        the language
     *
     * @return the result
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static Optional<String> getInjectionsQuery(String language) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            var inputSegment = arena.allocateFrom(language);
            var resultSegment = (MemorySegment) NativeLib.TS_PACK_GET_INJECTIONS_QUERY.invoke(inputSegment);
            if (resultSegment.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            var result = readCString(resultSegment, (long) NativeLib.TS_PACK_GET_INJECTIONS_QUERY_LEN.invoke(inputSegment));
            NativeLib.TS_PACK_FREE_STRING.invoke(resultSegment);
            return Optional.of(result);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Return the bundled `locals.scm` query for `language`, or an empty Optional.
     *
     * @param language
     *        the language
     *
     * @return the result
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static Optional<String> getLocalsQuery(String language) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            var inputSegment = arena.allocateFrom(language);
            var resultSegment = (MemorySegment) NativeLib.TS_PACK_GET_LOCALS_QUERY.invoke(inputSegment);
            if (resultSegment.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            var result = readCString(resultSegment, (long) NativeLib.TS_PACK_GET_LOCALS_QUERY_LEN.invoke(inputSegment));
            NativeLib.TS_PACK_FREE_STRING.invoke(resultSegment);
            return Optional.of(result);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Return the bundled `tags.scm` query for `language`, or an empty Optional if none is bundled.
     *
     * @param language
     *        the language
     *
     * @return the result
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static Optional<String> getTagsQuery(String language) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            var inputSegment = arena.allocateFrom(language);
            var resultSegment = (MemorySegment) NativeLib.TS_PACK_GET_TAGS_QUERY.invoke(inputSegment);
            if (resultSegment.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            var result = readCString(resultSegment, (long) NativeLib.TS_PACK_GET_TAGS_QUERY_LEN.invoke(inputSegment));
            NativeLib.TS_PACK_FREE_STRING.invoke(resultSegment);
            return Optional.of(result);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Get a tree-sitter [`Language`] by name
     *
     * @param name
     *        the name
     *
     * @return the result
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static io.github.treesitter.jtreesitter.Language getLanguage(String name) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            var inputSegment = arena.allocateFrom(name);
            // On success the native pointer is passed to the Language wrapper below and is not
            // freed in this method.
            var resultSegment = (MemorySegment) NativeLib.TS_PACK_GET_LANGUAGE.invoke(inputSegment);
            if (resultSegment.equals(MemorySegment.NULL)) {
                checkLastError();
                // Returns null, not an empty Optional, when the name is absent and no error code
                // is set.
                return null;
            }
            // Wrap native Language pointer in jtreesitter wrapper
            return new io.github.treesitter.jtreesitter.Language(resultSegment);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Get a [`Parser`] pre-configured for the given language.
     *
     * @param name
     *        the name
     *
     * @return the result
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static Parser getParser(String name) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            var inputSegment = arena.allocateFrom(name);
            var resultSegment = (MemorySegment) NativeLib.TS_PACK_GET_PARSER.invoke(inputSegment);
            if (resultSegment.equals(MemorySegment.NULL)) {
                checkLastError();
                // Same null contract as getLanguage.
                return null;
            }
            // The parser handle is passed to Parser as is and is not freed in this method.
            return new Parser(resultSegment);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Inspect `text` and attempt to identify which language it contains.
     *
     * Returns an empty Optional if no language could be identified.
     *
     * @param text
     *        the text
     *
     * @return the result
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static Optional<String> detectLanguage(String text) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            var inputSegment = arena.allocateFrom(text);
            var resultSegment = (MemorySegment) NativeLib.TS_PACK_DETECT_LANGUAGE.invoke(inputSegment);
            if (resultSegment.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            var result = readCString(resultSegment, (long) NativeLib.TS_PACK_DETECT_LANGUAGE_LEN.invoke(inputSegment));
            NativeLib.TS_PACK_FREE_STRING.invoke(resultSegment);
            return Optional.of(result);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Return a list of all supported language names.
     *
     * @return the result
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static List<String> availableLanguages() throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            // readStringListResult performs the NULL check, the error check and the free; nothing
            // is allocated in this arena.
            return readStringListResult((MemorySegment) NativeLib.TS_PACK_AVAILABLE_LANGUAGES.invoke());
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Check whether a language is available by name or alias.
     *
     * @param name
     *        the name
     *
     * @return the result
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static boolean hasLanguage(String name) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            var inputSegment = arena.allocateFrom(name);
            // The native side returns an int flag, and any nonzero value means true.
            return (int) NativeLib.TS_PACK_HAS_LANGUAGE.invoke(inputSegment) != 0;
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Return the number of available languages.
     *
     * @return the result
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static long languageCount() throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            return (long) NativeLib.TS_PACK_LANGUAGE_COUNT.invoke();
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Parse source code and extract file intelligence in a single pass.
     *
     * @param source
     *        the source
     * @param config
     *        the config
     *
     * @return the result
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static ProcessResult process(String source, ProcessConfig config) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            var inputSegment = arena.allocateFrom(source);
            // A null config reaches native code as a NULL handle rather than as serialized JSON.
            var configJson = config != null ? JsonCodec.writeConfig(config) : null;
            var configJsonSegment = (configJson != null) ? arena.allocateFrom(configJson) : MemorySegment.NULL;
            // The JSON is turned into an opaque native handle, which must be released with
            // TS_PACK_PROCESS_CONFIG_FREE.
            var configHandle = (configJson != null) ? (MemorySegment) NativeLib.TS_PACK_PROCESS_CONFIG_FROM_JSON.invoke(configJsonSegment) : MemorySegment.NULL;
            // If checkLastError finds no error code, the IllegalStateException still stops the
            // call, and the catch below wraps it.
            if (configJson != null && configHandle.equals(MemorySegment.NULL)) {
                checkLastError();
                throw new IllegalStateException("failed to create config from JSON");
            }
            var resultHandle = (MemorySegment) NativeLib.TS_PACK_PROCESS.invoke(inputSegment, configHandle);
            // The config handle is released as soon as processing returns and before the result is
            // inspected, so it is freed on both the success path and the NULL path.
            if (!configHandle.equals(MemorySegment.NULL)) NativeLib.TS_PACK_PROCESS_CONFIG_FREE.invoke(configHandle);
            if (resultHandle.equals(MemorySegment.NULL)) {
                checkLastError();
                // A NULL result with no error code yields null, not an empty ProcessResult.
                return null;
            }
            var jsonSegment = (MemorySegment) NativeLib.TS_PACK_PROCESS_RESULT_TO_JSON.invoke(resultHandle);
            // The result handle is freed right after serialization and before the JSON pointer is
            // checked, so it is released even when serialization fails.
            NativeLib.TS_PACK_PROCESS_RESULT_FREE.invoke(resultHandle);
            if (jsonSegment.equals(MemorySegment.NULL)) {
                checkLastError();
                throw new TreeSitterLanguagePackRsException("process: failed to serialize response", null);
            }
            // The returned pointer has zero length, so it is widened to the maximum size and read
            // up to the first NUL. No length is queried for this string.
            var json = jsonSegment.reinterpret(Long.MAX_VALUE).getString(0);
            // Freed only after getString has copied the JSON into a Java String.
            NativeLib.TS_PACK_FREE_STRING.invoke(jsonSegment);
            return JsonCodec.readProcessResult(json);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Initialize the language pack with configuration.
     *
     * @param config
     *        the config
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static void init(PackConfig config) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            // A null config passes a NULL handle to TS_PACK_INIT.
            var configJson = config != null ? JsonCodec.writeConfig(config) : null;
            var configJsonSegment = (configJson != null) ? arena.allocateFrom(configJson) : MemorySegment.NULL;
            var configHandle = (configJson != null) ? (MemorySegment) NativeLib.TS_PACK_PACK_CONFIG_FROM_JSON.invoke(configJsonSegment) : MemorySegment.NULL;
            if (configJson != null && configHandle.equals(MemorySegment.NULL)) {
                checkLastError();
                throw new IllegalStateException("failed to create config from JSON");
            }
            // TS_PACK_INIT returns nothing, so a failure surfaces only through the error code,
            // which is read after the handle is freed.
            NativeLib.TS_PACK_INIT.invoke(configHandle);
            if (!configHandle.equals(MemorySegment.NULL)) NativeLib.TS_PACK_PACK_CONFIG_FREE.invoke(configHandle);
            checkLastError();
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Apply download configuration without downloading any languages.
     *
     * @param config
     *        the config
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static void configure(PackConfig config) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            var configJson = config != null ? JsonCodec.writeConfig(config) : null;
            var configJsonSegment = (configJson != null) ? arena.allocateFrom(configJson) : MemorySegment.NULL;
            var configHandle = (configJson != null) ? (MemorySegment) NativeLib.TS_PACK_PACK_CONFIG_FROM_JSON.invoke(configJsonSegment) : MemorySegment.NULL;
            if (configJson != null && configHandle.equals(MemorySegment.NULL)) {
                checkLastError();
                throw new IllegalStateException("failed to create config from JSON");
            }
            // Same handle lifecycle as init: create from JSON, call, free, then read the error
            // code.
            NativeLib.TS_PACK_CONFIGURE.invoke(configHandle);
            if (!configHandle.equals(MemorySegment.NULL)) NativeLib.TS_PACK_PACK_CONFIG_FREE.invoke(configHandle);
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
     * Returns the number of newly downloaded languages.
     *
     * @param names
     *        the names
     *
     * @return the result
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static long download(List<String> names) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            // The names list crosses into native code as one JSON array string, such as
            // ["python","rust"].
            var inputSegment = arena.allocateFrom(JsonCodec.writeStringList(names));
            var result = (long) NativeLib.TS_PACK_DOWNLOAD.invoke(inputSegment);
            // The count alone cannot signal failure, so the error code is checked before the count
            // is returned.
            checkLastError();
            return result;
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Download all available languages from the remote manifest.
     *
     * Returns the number of newly downloaded languages.
     *
     * @return the result
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static long downloadAll() throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            // The count alone cannot signal failure, so the error code is checked before the count
            // is returned.
            var result = (long) NativeLib.TS_PACK_DOWNLOAD_ALL.invoke();
            checkLastError();
            return result;
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Download languages belonging to a named pack from the remote manifest.
     *
     * Returns the number of newly downloaded languages.
     *
     * @param name
     *        the name
     *
     * @return the result
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static long downloadGroup(String name) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            var inputSegment = arena.allocateFrom(name);
            // The count alone cannot signal failure, so the error code is checked before the count
            // is returned.
            var result = (long) NativeLib.TS_PACK_DOWNLOAD_GROUP.invoke(inputSegment);
            checkLastError();
            return result;
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Return all language names available in the remote manifest.
     *
     * @return the result
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static List<String> manifestLanguages() throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            return readStringListResult((MemorySegment) NativeLib.TS_PACK_MANIFEST_LANGUAGES.invoke());
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Return languages that are already downloaded and cached locally.
     *
     * @return the result
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static List<String> downloadedLanguages() throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            return readStringListResult((MemorySegment) NativeLib.TS_PACK_DOWNLOADED_LANGUAGES.invoke());
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Delete all cached parser shared libraries.
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static void cleanCache() throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            // Nothing is returned, so the error code is the only failure signal.
            NativeLib.TS_PACK_CLEAN_CACHE.invoke();
            checkLastError();
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Return the effective cache directory path as a string.
     *
     * @return the result
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static String cacheDir() throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            var segment = (MemorySegment) NativeLib.TS_PACK_CACHE_DIR.invoke();
            // Returns null instead of throwing when the pointer is NULL and no error code is set.
            if (segment.equals(MemorySegment.NULL)) {
                checkLastError();
                return null;
            }
            // Read before the free, with the length supplied by a separate native call and one
            // extra byte added for the terminator in readCString.
            var dir = readCString(segment, (long) NativeLib.TS_PACK_CACHE_DIR_LEN.invoke());
            NativeLib.TS_PACK_FREE_STRING.invoke(segment);
            return dir;
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    private static void checkLastError() throws Throwable {
        // Zero means the last native call recorded no error.
        int code = (int) NativeLib.TS_PACK_LAST_ERROR_CODE.invoke();
        if (code == 0) {
            return;
        }
        // The context pointer is read here but not freed.
        var contextSegment = (MemorySegment) NativeLib.TS_PACK_LAST_ERROR_CONTEXT.invoke();
        // Widened to the maximum size so getString can scan to the NUL terminator of a pointer
        // that has no declared length.
        String context = contextSegment.reinterpret(Long.MAX_VALUE).getString(0);
        // Codes 1 and 2 map to dedicated subclasses, while any other nonzero code keeps its number
        // in the base exception.
        switch (code) {
            case 1 -> throw new InvalidInputException(context);
            case 2 -> throw new ConversionErrorException(context);
            default -> throw new TreeSitterLanguagePackRsException(code, context);
        }
    }

    /**
     * Find references to a symbol under a project root, limited to the given languages.
     *
     * @param symbol
     *        the symbol
     * @param projectRoot
     *        the project root
     * @param languages
     *        the languages
     *
     * @return the reference hits, or an empty list if none were returned
     *
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static List<ReferenceHit> findReferences(String symbol, String projectRoot, List<String> languages) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofConfined()) {
            var symbolSegment = arena.allocateFrom(symbol);
            var projectRootSegment = arena.allocateFrom(projectRoot);
            // The languages list is sent as a JSON array string, the same way as the names in
            // download.
            var languagesSegment = arena.allocateFrom(JsonCodec.writeStringList(languages));
            var resultSegment = (MemorySegment) NativeLib.TS_PACK_FIND_REFERENCES.invoke(symbolSegment, projectRootSegment, languagesSegment);
            if (resultSegment.equals(MemorySegment.NULL)) {
                checkLastError();
                // A NULL result with no error code means no hits and is returned as an immutable
                // empty list.
                return List.of();
            }
            var json = resultSegment.reinterpret(Long.MAX_VALUE).getString(0);
            NativeLib.TS_PACK_FREE_STRING.invoke(resultSegment);
            // Parsed from the Java copy, since the native buffer was already freed.
            return JsonCodec.readReferenceHits(json);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    // ---- Helper methods ----

    private static String readCString(MemorySegment segment, long length) {
        // Both a Java null and a native NULL pointer yield null instead of failing in reinterpret.
        if (segment == null || segment.address() == 0) {
            return null;
        }
        // length + 1 keeps the NUL terminator inside the segment; otherwise getString finds no
        // terminator within bounds and throws.
        return segment.reinterpret(length + 1).getString(0);
    }

    /**
     * Read a JSON list of strings from a result buffer.
     *
     * <p>The result pointer contains a JSON array like {@code ["a","b"]} which
     * is parsed into a Java {@code List<String>}.
     */
    private static List<String> readStringListResult(MemorySegment segment) throws TreeSitterLanguagePackRsException {
        try {
            if (segment.equals(MemorySegment.NULL)) {
                checkLastError();
                // NULL with no error code becomes an empty list rather than null.
                return List.of();
            }
            var json = segment.reinterpret(Long.MAX_VALUE).getString(0);
            // Freed after getString has copied the JSON, so the list is parsed from the Java copy.
            NativeLib.TS_PACK_FREE_STRING.invoke(segment);
            return JsonCodec.readStringList(json);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            // Errors from checkLastError pass through above, and the calling method's own catch
            // passes them on unchanged too.
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

}
