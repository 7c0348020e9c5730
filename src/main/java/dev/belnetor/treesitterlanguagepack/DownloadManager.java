package dev.belnetor.treesitterlanguagepack;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.List;
import java.util.Objects;

/**
 * Download manager for language parser libraries.
 *
 * <p>Create via {@link #create(String)}, release with {@link #close()}.
 *
 * <p>Implements {@link AutoCloseable} for use in try-with-resources:
 * <pre>{@code
 * try (var resource = DownloadManager.create(version)) {
 *     // use resource
 * }
 * }</pre>
 */
public class DownloadManager implements AutoCloseable {
    /**
     * Native pointer owned by this object; close frees it, and it must not be passed to any native
     * call afterwards.
     */
    private final MemorySegment handle;
    private boolean closed;

    DownloadManager(MemorySegment handle) {
        this.handle = handle;
    }

    MemorySegment handle() {
        return handle;
    }

    // ---- Methods ----
    /**
     * Return the list of currently installed languages.
     *
     * <p>Not supported by the native bindings; always throws.
     */
    public List<String> installedLanguages() throws TreeSitterLanguagePackRsException {
        // Always throws; the first catch rethrows that exception as is, so callers see the
        // unsupported message, not the generic failed one.
        try {
            throw new TreeSitterLanguagePackRsException("installedLanguages: unsupported return shape", null);
        } catch (TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("installedLanguages: failed", e);
        }
    }

    /**
     * Download all available language parsers (best-effort, skips failures).
     */
    public long downloadAllBestEffort() throws TreeSitterLanguagePackRsException {
        try {
            // Unlike cleanCache, the last-error slot is not read after this call, so the returned
            // long is the only result.
            return (long) NativeLib.TS_PACK_DOWNLOAD_MANAGER_DOWNLOAD_ALL_BEST_EFFORT.invoke(handle);
        } catch (TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("downloadAllBestEffort: failed", e);
        }
    }

    /**
     * Remove all downloaded parsers from the local cache.
     */
    public void cleanCache() throws TreeSitterLanguagePackRsException {
        try {
            NativeLib.TS_PACK_DOWNLOAD_MANAGER_CLEAN_CACHE.invoke(handle);
            // The native call returns nothing, so failure shows only in the last-error slot, read
            // right after the call.
            checkLastFfiError();
        } catch (TreeSitterLanguagePackRsException ex) {
            throw ex;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("cleanCache: failed", e);
        }
    }

    // ---- Factory ----
    /**
     * Create a new download manager.
     *
     * @param version the version
     * @return the new instance
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static DownloadManager create(String version) throws TreeSitterLanguagePackRsException {
        // Sits outside the try, so a null version surfaces as a plain NullPointerException and is
        // not wrapped.
        Objects.requireNonNull(version, "version must not be null");
        // The C copy of version is freed when this block exits, so it is valid only while the
        // constructor call runs.
        try (var arena = Arena.ofShared()) {
            var cVersion = arena.allocateFrom(version);
            var handle = (MemorySegment) NativeLib.TS_PACK_DOWNLOAD_MANAGER_NEW.invoke(cVersion);
            if (handle == null || handle.equals(MemorySegment.NULL)) {
                throw new TreeSitterLanguagePackRsException("create returned null", null);
            }
            return new DownloadManager(handle);
        } catch (Throwable e) {
            // Library exceptions pass through; any other failure becomes an unchecked
            // RuntimeException, not the checked library exception.
            if (e instanceof TreeSitterLanguagePackRsException libraryError) throw libraryError;
            throw new RuntimeException("create failed: " + e.getMessage(), e);
        }
    }

    // ---- Lifecycle ----
    @Override
    public void close() {
        // A NULL handle is skipped, so closing such an instance does nothing.
        if (!closed && handle != null && !handle.equals(MemorySegment.NULL)) {
            closed = true;
            try {
                NativeLib.TS_PACK_DOWNLOAD_MANAGER_FREE.invoke(handle);
            } catch (Throwable e) {
                throw new RuntimeException("Failed to free DownloadManager: " + e.getMessage(), e);
            }
        }
    }

    // ---- Error handling ----
    private static void checkLastFfiError() throws TreeSitterLanguagePackRsException {
        try {
            // Code 0 means no error, and the method returns without reading the context.
            int code = (int) NativeLib.TS_PACK_LAST_ERROR_CODE.invoke();
            if (code != 0) {
                MemorySegment ctxPtr = (MemorySegment) NativeLib.TS_PACK_LAST_ERROR_CONTEXT.invoke();
                // The returned pointer has zero length; widening it lets getString read up to the
                // NUL terminator.
                String msg = ctxPtr.equals(MemorySegment.NULL) ? "unknown" : ctxPtr.reinterpret(Long.MAX_VALUE).getString(0L);
                throw new TreeSitterLanguagePackRsException(code, msg);
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("failed to read last error", e);
        }
    }
}
