package dev.belnetor.treesitterlanguagepack;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * A parser wrapping the native tree-sitter Parser.
 *
 * <p>Obtain one set to a language via {@link TreeSitterLanguagePackRs#getParser(String)}, or make
 * one with {@link #create()} and {@link #setLanguage(Language)}; close it when done.
 */
public class Parser implements AutoCloseable {
    private final MemorySegment handle;
    private boolean closed;

    Parser(final MemorySegment handle) {
        this.handle = handle;
    }

    MemorySegment handle() {
        return handle;
    }

    /**
     * Create a parser with no language set.
     *
     * @return the new parser
     * @throws TreeSitterLanguagePackRsException if the operation fails
     */
    public static Parser create() throws TreeSitterLanguagePackRsException {
        return Node.call("create", () -> {
            MemorySegment ptr = (MemorySegment) NativeLib.TS_PACK_PARSER_NEW.invoke();
            if (ptr.equals(MemorySegment.NULL)) {
                Tree.checkLastFfiError();
                throw new TreeSitterLanguagePackRsException("create returned null", null);
            }
            return new Parser(ptr);
        });
    }

    /** Set the language that the next parse uses. */
    public void setLanguage(Language language) throws TreeSitterLanguagePackRsException {
        Node.call("setLanguage", () -> {
            NativeLib.TS_PACK_PARSER_SET_LANGUAGE.invoke(handle, language.handle());
            Tree.checkLastFfiError();
            return null;
        });
    }

    /** Parse source text; null when the parser gives no tree and no error is recorded. */
    public Tree parse(String source) throws TreeSitterLanguagePackRsException {
        return Node.call("parse", () -> {
            try (var arena = Arena.ofConfined()) {
                return tree((MemorySegment) NativeLib.TS_PACK_PARSER_PARSE.invoke(handle, arena.allocateFrom(source)));
            }
        });
    }

    /** Parse source bytes (UTF-8); null when the parser gives no tree and no error is recorded. */
    public Tree parseBytes(byte[] source) throws TreeSitterLanguagePackRsException {
        return Node.call("parseBytes", () -> {
            try (var arena = Arena.ofConfined()) {
                var bytes = arena.allocate(Math.max(1, source.length));
                bytes.copyFrom(MemorySegment.ofArray(source));
                return tree((MemorySegment) NativeLib.TS_PACK_PARSER_PARSE_BYTES.invoke(handle, bytes, (long) source.length));
            }
        });
    }

    /** Clear the parser's state so that the next parse starts afresh. */
    public void reset() throws TreeSitterLanguagePackRsException {
        Node.call("reset", () -> {
            NativeLib.TS_PACK_PARSER_RESET.invoke(handle);
            return null;
        });
    }

    private static Tree tree(MemorySegment ptr) throws TreeSitterLanguagePackRsException {
        if (ptr.equals(MemorySegment.NULL)) {
            Tree.checkLastFfiError();
            return null;
        }
        return new Tree(ptr);
    }

    @Override
    public void close() {
        if (!closed && handle != null && !handle.equals(MemorySegment.NULL)) {
            closed = true;
            try {
                NativeLib.TS_PACK_PARSER_FREE.invoke(handle);
            } catch (Throwable e) {
                throw new RuntimeException("Failed to free Parser: " + e.getMessage(), e);
            }
        }
    }
}
