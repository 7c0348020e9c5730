package dev.belnetor.treesitterlanguagepack;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;

/**
 * A node of a syntax tree, wrapping a native copy of the tree-sitter Node.
 *
 * <p>A node stays valid only while its {@link Tree} is open. Close the node when done to free
 * the native copy.
 */
public class Node implements AutoCloseable {
    private final MemorySegment handle;
    private boolean closed;

    /**
     * The Node takes ownership of the handle, and close() frees it.
     */
    Node(final MemorySegment handle) {
        this.handle = handle;
    }

    MemorySegment handle() {
        return handle;
    }

    /** A native call that may throw anything; {@link #call} wraps what it throws. */
    @FunctionalInterface
    interface NativeCall<T> {
        T call() throws Throwable;
    }

    /**
     * Runs a native call, passing the library's exceptions through and wrapping any other failure
     * with the operation's name.
     */
    static <T> T call(String operation, NativeCall<T> nativeCall) throws TreeSitterLanguagePackRsException {
        try {
            return nativeCall.call();
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException(operation + ": failed", e);
        }
    }

    /**
     * Reads a string the native side returned, then frees it. NULL is null, unless the last error
     * code is set.
     */
    static String takeString(MemorySegment ptr) throws Throwable {
        if (ptr.equals(MemorySegment.NULL)) {
            Tree.checkLastFfiError();
            return null;
        }
        String text = ptr.reinterpret(Long.MAX_VALUE).getString(0);
        NativeLib.TS_PACK_FREE_STRING.invoke(ptr);
        return text;
    }

    /** Wraps a returned node handle; NULL is null, unless the last error code is set. */
    static Node node(MemorySegment ptr) throws TreeSitterLanguagePackRsException {
        if (ptr.equals(MemorySegment.NULL)) {
            Tree.checkLastFfiError();
            return null;
        }
        return new Node(ptr);
    }

    /** Reads a returned point or byte range through its JSON form, then frees it. */
    private static <T> T value(MemorySegment ptr, MethodHandle toJson, MethodHandle free, Class<T> type) throws Throwable {
        if (ptr.equals(MemorySegment.NULL)) {
            Tree.checkLastFfiError();
            return null;
        }
        try {
            return JsonCodec.fromJson(takeString((MemorySegment) toJson.invoke(ptr)), type);
        } finally {
            free.invoke(ptr);
        }
    }

    public String kind() throws TreeSitterLanguagePackRsException {
        return call("kind", () -> takeString((MemorySegment) NativeLib.TS_PACK_NODE_KIND.invoke(handle)));
    }

    public int kindId() throws TreeSitterLanguagePackRsException {
        return call("kindId", () -> Short.toUnsignedInt((short) NativeLib.TS_PACK_NODE_KIND_ID.invoke(handle)));
    }

    public long startByte() throws TreeSitterLanguagePackRsException {
        return call("startByte", () -> (long) NativeLib.TS_PACK_NODE_START_BYTE.invoke(handle));
    }

    public long endByte() throws TreeSitterLanguagePackRsException {
        return call("endByte", () -> (long) NativeLib.TS_PACK_NODE_END_BYTE.invoke(handle));
    }

    public ByteRange byteRange() throws TreeSitterLanguagePackRsException {
        return call("byteRange", () -> value((MemorySegment) NativeLib.TS_PACK_NODE_BYTE_RANGE.invoke(handle),
                NativeLib.TS_PACK_BYTE_RANGE_TO_JSON, NativeLib.TS_PACK_BYTE_RANGE_FREE, ByteRange.class));
    }

    public Point startPosition() throws TreeSitterLanguagePackRsException {
        return call("startPosition", () -> value((MemorySegment) NativeLib.TS_PACK_NODE_START_POSITION.invoke(handle),
                NativeLib.TS_PACK_POINT_TO_JSON, NativeLib.TS_PACK_POINT_FREE, Point.class));
    }

    public Point endPosition() throws TreeSitterLanguagePackRsException {
        return call("endPosition", () -> value((MemorySegment) NativeLib.TS_PACK_NODE_END_POSITION.invoke(handle),
                NativeLib.TS_PACK_POINT_TO_JSON, NativeLib.TS_PACK_POINT_FREE, Point.class));
    }

    public boolean isNamed() throws TreeSitterLanguagePackRsException {
        return call("isNamed", () -> (int) NativeLib.TS_PACK_NODE_IS_NAMED.invoke(handle) != 0);
    }

    public boolean isError() throws TreeSitterLanguagePackRsException {
        return call("isError", () -> (int) NativeLib.TS_PACK_NODE_IS_ERROR.invoke(handle) != 0);
    }

    public boolean isMissing() throws TreeSitterLanguagePackRsException {
        return call("isMissing", () -> (int) NativeLib.TS_PACK_NODE_IS_MISSING.invoke(handle) != 0);
    }

    public boolean isExtra() throws TreeSitterLanguagePackRsException {
        return call("isExtra", () -> (int) NativeLib.TS_PACK_NODE_IS_EXTRA.invoke(handle) != 0);
    }

    public boolean hasError() throws TreeSitterLanguagePackRsException {
        return call("hasError", () -> (int) NativeLib.TS_PACK_NODE_HAS_ERROR.invoke(handle) != 0);
    }

    /** The parent node, or null for the root. */
    public Node parent() throws TreeSitterLanguagePackRsException {
        return call("parent", () -> node((MemorySegment) NativeLib.TS_PACK_NODE_PARENT.invoke(handle)));
    }

    /** The child at {@code index}, or null when there is none. */
    public Node child(int index) throws TreeSitterLanguagePackRsException {
        return call("child", () -> node((MemorySegment) NativeLib.TS_PACK_NODE_CHILD.invoke(handle, index)));
    }

    public long childCount() throws TreeSitterLanguagePackRsException {
        return call("childCount", () -> (long) NativeLib.TS_PACK_NODE_CHILD_COUNT.invoke(handle));
    }

    /** The named child at {@code index}, or null when there is none. */
    public Node namedChild(int index) throws TreeSitterLanguagePackRsException {
        return call("namedChild", () -> node((MemorySegment) NativeLib.TS_PACK_NODE_NAMED_CHILD.invoke(handle, index)));
    }

    public long namedChildCount() throws TreeSitterLanguagePackRsException {
        return call("namedChildCount", () -> (long) NativeLib.TS_PACK_NODE_NAMED_CHILD_COUNT.invoke(handle));
    }

    /** The child in the grammar field {@code fieldName}, or null when there is none. */
    public Node childByFieldName(String fieldName) throws TreeSitterLanguagePackRsException {
        return call("childByFieldName", () -> {
            try (var arena = Arena.ofConfined()) {
                return node((MemorySegment) NativeLib.TS_PACK_NODE_CHILD_BY_FIELD_NAME.invoke(handle, arena.allocateFrom(fieldName)));
            }
        });
    }

    /** The node as an S-expression, such as {@code (module (expression_statement ...))}. */
    public String toSexp() throws TreeSitterLanguagePackRsException {
        return call("toSexp", () -> takeString((MemorySegment) NativeLib.TS_PACK_NODE_TO_SEXP.invoke(handle)));
    }

    /** A cursor that starts at this node; close it when done. */
    public TreeCursor walk() throws TreeSitterLanguagePackRsException {
        return call("walk", () -> {
            MemorySegment ptr = (MemorySegment) NativeLib.TS_PACK_NODE_WALK.invoke(handle);
            if (ptr.equals(MemorySegment.NULL)) {
                Tree.checkLastFfiError();
                return null;
            }
            return new TreeCursor(ptr);
        });
    }

    /**
     * A second handle to the same node, closed on its own. A failure is rethrown unchecked because
     * Object's clone declares no library exception.
     */
    @Override
    public Node clone() {
        try {
            return call("clone", () -> node((MemorySegment) NativeLib.TS_PACK_NODE_CLONE.invoke(handle)));
        } catch (TreeSitterLanguagePackRsException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        if (!closed && handle != null && !handle.equals(MemorySegment.NULL)) {
            closed = true;
            try {
                NativeLib.TS_PACK_NODE_FREE.invoke(handle);
            } catch (Throwable e) {
                throw new RuntimeException("Failed to free Node: " + e.getMessage(), e);
            }
        }
    }
}
