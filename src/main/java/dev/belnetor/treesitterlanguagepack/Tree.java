package dev.belnetor.treesitterlanguagepack;

import java.lang.foreign.MemorySegment;

/**
 * A parsed syntax tree wrapping the native tree-sitter Tree.
 * 
 * Implements {@link AutoCloseable} for deterministic cleanup of the
 * underlying native resource.
 */
public class Tree implements AutoCloseable {
    private final MemorySegment handle;
    private boolean closed;

    /**
     * The Tree takes ownership of the handle, and close() frees it. The handle must not be freed
     * elsewhere or used after close.
     */
    Tree(final MemorySegment handle) {
        this.handle = handle;
    }

    MemorySegment handle() {
        return handle;
    }

    /**
     * Get the root node of this syntax tree.
     *
     * @return The root node, or null if the root is unavailable
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public Node rootNode() throws TreeSitterLanguagePackRsException {
        try {
            MemorySegment resultPtr = (MemorySegment) NativeLib.TS_PACK_TREE_ROOT_NODE.invoke(handle);
            if (resultPtr.equals(MemorySegment.NULL)) {
                // A NULL result alone is ambiguous. A nonzero last error code turns it into an
                // exception; otherwise null is returned.
                checkLastFfiError();
                return null;
            }
            return new Node(resultPtr);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("rootNode: failed", e);
        }
    }

    /**
     * Create a {@code TreeCursor} for traversing this tree.
     * 
     * Close the cursor when done to free native resources.
     *
     * @return A new TreeCursor for tree navigation, or null if none could be created
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public TreeCursor walk() throws TreeSitterLanguagePackRsException {
        try {
            MemorySegment resultPtr = (MemorySegment) NativeLib.TS_PACK_TREE_WALK.invoke(handle);
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastFfiError();
                return null;
            }
            return new TreeCursor(resultPtr);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("walk: failed", e);
        }
    }

    @Override
    public void close() {
        // A NULL handle, or one freed by an earlier close, is skipped. A failure is rethrown
        // unchecked because this close() declares no checked exception.
        if (!closed && handle != null && !handle.equals(MemorySegment.NULL)) {
            closed = true;
            try {
                NativeLib.TS_PACK_TREE_FREE.invoke(handle);
            } catch (Throwable e) {
                throw new RuntimeException("Failed to free Tree: " + e.getMessage(), e);
            }
        }
    }

    static void checkLastFfiError() throws TreeSitterLanguagePackRsException {
        try {
            int code = (int) NativeLib.TS_PACK_LAST_ERROR_CODE.invoke();
            // Code 0 means no error is recorded.
            if (code != 0) {
                MemorySegment ctxPtr = (MemorySegment) NativeLib.TS_PACK_LAST_ERROR_CONTEXT.invoke();
                // A native pointer arrives as a zero-length segment. Widening it lets getString
                // read up to the terminating NUL.
                String msg = ctxPtr.equals(MemorySegment.NULL)
                    ? "unknown"
                    : ctxPtr.reinterpret(Long.MAX_VALUE).getString(0);
                throw new TreeSitterLanguagePackRsException(code, msg);
            }
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("failed to read last error", e);
        }
    }
}
