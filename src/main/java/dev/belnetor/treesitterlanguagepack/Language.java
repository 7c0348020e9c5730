package dev.belnetor.treesitterlanguagepack;

import java.lang.foreign.MemorySegment;

/**
 * Handle to a tree-sitter language grammar.
 *
 * <p>Obtain via {@link LanguageRegistry#getLanguage(String)},
 * release with {@link #close()}.
 *
 * <p>Implements {@link AutoCloseable} for use in try-with-resources:
 * <pre>{@code
 * try (var resource = registry.getLanguage(name)) {
 *     // use resource
 * }
 * }</pre>
 */
public class Language implements AutoCloseable {
    /**
     * Native grammar pointer owned by this object; close frees it, and it must not be used
     * afterwards.
     */
    private final MemorySegment handle;
    private boolean closed;

    Language(MemorySegment handle) {
        this.handle = handle;
    }

    MemorySegment handle() {
        return handle;
    }

    // ---- Lifecycle ----
    @Override
    public void close() {
        // A NULL handle is skipped, so closing such an instance does nothing.
        if (!closed && handle != null && !handle.equals(MemorySegment.NULL)) {
            closed = true;
            try {
                NativeLib.TS_PACK_LANGUAGE_FREE.invoke(handle);
            } catch (Throwable e) {
                throw new RuntimeException("Failed to free Language: " + e.getMessage(), e);
            }
        }
    }
}
