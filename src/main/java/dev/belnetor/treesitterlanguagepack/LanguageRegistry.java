/*
 * Wraps a native language registry handle and exposes its lookups and processing pipeline through
 * the NativeLib method handles. Calls copy string arguments into a shared arena freed when the
 * call returns, then invoke the native function with the handle. When a native call returns a NULL
 * pointer, the last-error code and context are read to raise TreeSitterLanguagePackRsException.
 * Processing sends the config across as JSON and reads the native result back as JSON.
 */
package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.List;
import java.util.Objects;

/**
 * Registry of tree-sitter language parsers.
 *
 * <p>Create via {@link #create()}, release with {@link #close()}.
 *
 * <p>Implements {@link AutoCloseable} for use in try-with-resources:
 * <pre>{@code
 * try (var resource = LanguageRegistry.create()) {
 *     // use resource
 * }
 * }</pre>
 */
public class LanguageRegistry implements AutoCloseable {
    /**
     * Native pointer owned by this object; it is passed to the native registry calls and released
     * only by close.
     */
    private final MemorySegment handle;
    /**
     * Set before the native free runs, so a second close does nothing even if the first free
     * threw.
     */
    private boolean closed;

    LanguageRegistry(MemorySegment handle) {
        this.handle = handle;
    }

    MemorySegment handle() {
        return handle;
    }

    // ---- Methods ----
    /**
     * Get a tree-sitter {@link Language} by name.
     */
    public Language getLanguage(String name) throws TreeSitterLanguagePackRsException {
        Objects.requireNonNull(name, "name must not be null");
        // The shared arena frees the copied C string when the try block exits, so the pointer
        // given to native code is valid only for this call.
        try (var arena = Arena.ofShared()) {
            var cName = arena.allocateFrom(name);
            var resultPtr = (MemorySegment) NativeLib.TS_PACK_LANGUAGE_REGISTRY_GET_LANGUAGE.invoke(handle, cName);
            if (resultPtr.equals(MemorySegment.NULL)) {
                // A NULL result with a nonzero last-error code becomes an exception; with code
                // zero the method returns null instead of throwing, so callers must check for it.
                checkLastFfiError();
                return null;
            }
            // The returned Language owns the native pointer and frees it in its own close,
            // separately from this registry.
            return new Language(resultPtr);
        } catch (TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (Throwable e) {
            // Anything else, including errors raised by the native invocation, is wrapped with the
            // method name, while library exceptions pass through unchanged.
            throw new TreeSitterLanguagePackRsException("getLanguage: failed", e);
        }
    }

    /**
     * List all available language names.
     *
     * <p>Not supported by the native bindings; always throws.
     */
    public List<String> availableLanguages() throws TreeSitterLanguagePackRsException {
        try {
            throw new TreeSitterLanguagePackRsException("availableLanguages: unsupported return shape", null);
        } catch (TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("availableLanguages: failed", e);
        }
    }

    /**
     * Check whether a parser for the given language name is currently loaded.
     */
    public boolean hasParser(String name) throws TreeSitterLanguagePackRsException {
        Objects.requireNonNull(name, "name must not be null");
        try (var arena = Arena.ofShared()) {
            var cName = arena.allocateFrom(name);
            // Native code reports the answer as an int, and any nonzero value counts as true.
            int result = (int) NativeLib.TS_PACK_LANGUAGE_REGISTRY_HAS_PARSER.invoke(handle, cName);
            return result != 0;
        } catch (TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("hasParser: failed", e);
        }
    }

    /**
     * Check whether a language name is known to this registry.
     */
    public boolean hasLanguage(String name) throws TreeSitterLanguagePackRsException {
        Objects.requireNonNull(name, "name must not be null");
        try (var arena = Arena.ofShared()) {
            var cName = arena.allocateFrom(name);
            int result = (int) NativeLib.TS_PACK_LANGUAGE_REGISTRY_HAS_LANGUAGE.invoke(handle, cName);
            return result != 0;
        } catch (TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("hasLanguage: failed", e);
        }
    }

    /**
     * Return the number of available languages.
     */
    public long languageCount() throws TreeSitterLanguagePackRsException {
        try {
            return (long) NativeLib.TS_PACK_LANGUAGE_REGISTRY_LANGUAGE_COUNT.invoke(handle);
        } catch (TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("languageCount: failed", e);
        }
    }

    /**
     * Run the full processing pipeline on `source` using `config`.
     */
    public ProcessResult process(String source, ProcessConfig config) throws TreeSitterLanguagePackRsException {
        Objects.requireNonNull(source, "source must not be null");
        Objects.requireNonNull(config, "config must not be null");
        try (var arena = Arena.ofShared()) {
            var cSource = arena.allocateFrom(source);
            // The config crosses into native code as JSON: STREAM_MAPPER writes snake_case names
            // and omits null fields, then the native side parses that text into its own config
            // object.
            var cConfigJson = STREAM_MAPPER.writeValueAsString(config);
            var cConfigJsonSeg = arena.allocateFrom(cConfigJson);
            var cConfig = (MemorySegment) NativeLib.TS_PACK_PROCESS_CONFIG_FROM_JSON.invoke(cConfigJsonSeg);
            // A NULL config means the JSON was not accepted; the recorded native error is raised
            // if there is one, otherwise a generic marshalling error is thrown.
            if (cConfig.equals(MemorySegment.NULL)) {
                checkLastFfiError();
                throw new TreeSitterLanguagePackRsException("process: failed to marshal config", null);
            }
            var resultPtr = (MemorySegment) NativeLib.TS_PACK_LANGUAGE_REGISTRY_PROCESS.invoke(handle, cSource, cConfig);
            // The native config is released right after processing, before the result is
            // inspected, and any failure while freeing it is swallowed so it cannot replace the
            // processing outcome.
            if (!cConfig.equals(MemorySegment.NULL)) {
                try { NativeLib.TS_PACK_PROCESS_CONFIG_FREE.invoke(cConfig); } catch (Throwable ignored) {}
            }
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastFfiError();
                return null;
            }
            // The finally block frees the native result whether serialization and parsing succeed
            // or throw.
            try {
                var jsonPtr = (MemorySegment) NativeLib.TS_PACK_PROCESS_RESULT_TO_JSON.invoke(resultPtr);
                if (jsonPtr.equals(MemorySegment.NULL)) {
                    checkLastFfiError();
                    throw new TreeSitterLanguagePackRsException("process: failed to serialize response", null);
                }
                // Reinterpreting to Long.MAX_VALUE lifts the segment's zero-length bound so
                // getString can scan up to the terminating NUL.
                String json = jsonPtr.reinterpret(Long.MAX_VALUE).getString(0L);
                // The text has already been copied into a Java String, so the native buffer can be
                // freed before parsing.
                NativeLib.TS_PACK_FREE_STRING.invoke(jsonPtr);
                return STREAM_MAPPER.readValue(json, ProcessResult.class);
            } finally {
                NativeLib.TS_PACK_PROCESS_RESULT_FREE.invoke(resultPtr);
            }
        } catch (TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("process: failed", e);
        }
    }

    // ---- Factory ----
    /**
     * Create a new registry.
     *
     * @return the new instance
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static LanguageRegistry create() throws TreeSitterLanguagePackRsException {
        try {
            var handle = (MemorySegment) NativeLib.TS_PACK_LANGUAGE_REGISTRY_NEW.invoke();
            // A NULL handle from the native constructor is turned into an exception, so a registry
            // built here never wraps NULL.
            if (handle == null || handle.equals(MemorySegment.NULL)) {
                throw new TreeSitterLanguagePackRsException("create returned null", null);
            }
            return new LanguageRegistry(handle);
        } catch (Throwable e) {
            // Unlike the instance methods, failures other than library exceptions surface as an
            // unchecked RuntimeException.
            if (e instanceof TreeSitterLanguagePackRsException libraryError) throw libraryError;
            throw new RuntimeException("create failed: " + e.getMessage(), e);
        }
    }

    // ---- Lifecycle ----
    @Override
    public void close() {
        // Null or NULL handles are skipped, and because the flag flips before the native free,
        // repeated close calls free the handle at most once.
        if (!closed && handle != null && !handle.equals(MemorySegment.NULL)) {
            closed = true;
            try {
                NativeLib.TS_PACK_LANGUAGE_REGISTRY_FREE.invoke(handle);
            } catch (Throwable e) {
                throw new RuntimeException("Failed to free LanguageRegistry: " + e.getMessage(), e);
            }
        }
    }

    // ---- Error handling ----
    private static void checkLastFfiError() throws TreeSitterLanguagePackRsException {
        try {
            // A code of zero means no error was recorded, and the method returns without throwing.
            int code = (int) NativeLib.TS_PACK_LAST_ERROR_CODE.invoke();
            if (code != 0) {
                MemorySegment ctxPtr = (MemorySegment) NativeLib.TS_PACK_LAST_ERROR_CONTEXT.invoke();
                // Without a context string the message falls back to "unknown"; otherwise the
                // NUL-terminated text is read after lifting the segment's size bound.
                String msg = ctxPtr.equals(MemorySegment.NULL) ? "unknown" : ctxPtr.reinterpret(Long.MAX_VALUE).getString(0L);
                throw new TreeSitterLanguagePackRsException(code, msg);
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("failed to read last error", e);
        }
    }

    /**
     * Configured the same way as the JsonCodec mapper; keep the two in step if naming or inclusion
     * rules change.
     */
    private static final ObjectMapper STREAM_MAPPER = createStreamMapper();

    /**
     * Builds a mapper with the same modules, snake_case naming, NON_NULL inclusion and
     * case-insensitive enums as JsonCodec, used both to write configs and to read results.
     */
    private static ObjectMapper createStreamMapper() {
        return new ObjectMapper()
                .registerModule(new Jdk8Module())
                .findAndRegisterModules()
                .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS, true);
    }
}
