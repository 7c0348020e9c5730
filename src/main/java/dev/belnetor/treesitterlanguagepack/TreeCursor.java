package dev.belnetor.treesitterlanguagepack;

import java.lang.foreign.MemorySegment;

/**
 * A cursor for walking a syntax tree, wrapping the native tree-sitter TreeCursor.
 *
 * <p>Obtain via {@link Tree#walk()} or {@link Node#walk()}; close it when done.
 */
public class TreeCursor implements AutoCloseable {
    private final MemorySegment handle;
    private boolean closed;

    TreeCursor(final MemorySegment handle) {
        this.handle = handle;
    }

    MemorySegment handle() {
        return handle;
    }

    /** The node the cursor is on. */
    public Node node() throws TreeSitterLanguagePackRsException {
        return Node.call("node", () -> Node.node((MemorySegment) NativeLib.TS_PACK_TREE_CURSOR_NODE.invoke(handle)));
    }

    /** Moves to the first child; false, without moving, when there is none. */
    public boolean gotoFirstChild() throws TreeSitterLanguagePackRsException {
        return Node.call("gotoFirstChild", () -> (int) NativeLib.TS_PACK_TREE_CURSOR_GOTO_FIRST_CHILD.invoke(handle) != 0);
    }

    /** Moves to the parent; false, without moving, at the node the cursor started on. */
    public boolean gotoParent() throws TreeSitterLanguagePackRsException {
        return Node.call("gotoParent", () -> (int) NativeLib.TS_PACK_TREE_CURSOR_GOTO_PARENT.invoke(handle) != 0);
    }

    /** Moves to the next sibling; false, without moving, when there is none. */
    public boolean gotoNextSibling() throws TreeSitterLanguagePackRsException {
        return Node.call("gotoNextSibling", () -> (int) NativeLib.TS_PACK_TREE_CURSOR_GOTO_NEXT_SIBLING.invoke(handle) != 0);
    }

    /** The grammar field of the current node in its parent, or null when it has none. */
    public String fieldName() throws TreeSitterLanguagePackRsException {
        return Node.call("fieldName", () -> Node.takeString((MemorySegment) NativeLib.TS_PACK_TREE_CURSOR_FIELD_NAME.invoke(handle)));
    }

    @Override
    public void close() {
        if (!closed && handle != null && !handle.equals(MemorySegment.NULL)) {
            closed = true;
            try {
                NativeLib.TS_PACK_TREE_CURSOR_FREE.invoke(handle);
            } catch (Throwable e) {
                throw new RuntimeException("Failed to free TreeCursor: " + e.getMessage(), e);
            }
        }
    }
}
