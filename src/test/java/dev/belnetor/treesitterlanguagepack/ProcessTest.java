/*
 * Runs process on Python, JavaScript and JSON samples with different ProcessConfig flags and
 * checks each part of the result: structure, imports, exports, comments, docstrings, symbols,
 * diagnostics, metrics, JSON data and chunks. config starts a builder with only the language set
 * and process builds it and calls the wrapper, so each test adds just the flags it needs. The
 * Python sample ends with a broken "def f(:", which gives diagnostics something to report. The
 * node count for the metrics comes from a separate walk with a tree cursor.
 */
package dev.belnetor.treesitterlanguagepack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ProcessTest {

    private static final String PYTHON = """
            import os.path as p
            from x import a, b
            # settings

            LIMIT = 3


            @dataclass
            class Point:
                def area(self) -> int:
                    \"""Area.\"""
                    return 0


            def f(:
                pass
            """;

    /**
     * One default import, then one export of each kind plus a second named export.
     */
    private static final String JAVASCRIPT = """
            import x from "y";
            export default function f() {}
            export { a };
            export * from "z";
            export function g() {}
            """;

    /**
     * Only the language is set, so every other flag keeps the default that flagsTurnListsOnAndOff
     * pins down.
     */
    private static ProcessConfig.Builder config(String language) {
        return ProcessConfig.builder().withLanguage(language);
    }

    private static ProcessResult process(String source, ProcessConfig.Builder config) throws Exception {
        return TreeSitterLanguagePackRs.process(source, config.build());
    }

    private static List<String> names(List<StructureItem> items) {
        return items.stream().map(StructureItem::name).toList();
    }

    /** Every node of the parsed source, counted in preorder with a tree cursor. */
    private static long countNodes(String source) throws Exception {
        try (var parser = TreeSitterLanguagePackRs.getParser("python"); var tree = parser.parse(source); var cursor = tree.walk()) {
            // The count starts at 1 for the root. Each successful move reaches a node not yet
            // seen: the first child, else the next sibling, else the next sibling of the nearest
            // ancestor that has one. When the climb reaches the root all three moves fail and the
            // loop ends.
            long count = 1;
            while (cursor.gotoFirstChild() || cursor.gotoNextSibling() || climbToNextSibling(cursor)) count++;
            return count;
        }
    }

    private static boolean climbToNextSibling(TreeCursor cursor) throws Exception {
        // gotoParent fails at the root, so the climb returns false once no ancestor has a next
        // sibling.
        while (cursor.gotoParent()) {
            if (cursor.gotoNextSibling()) return true;
        }
        return false;
    }

    @Test
    void processesThroughTheWrapper() throws Exception {
        // The alias py is reported as python, and only the top-level Point and f appear, since the
        // method nests inside Point.
        var result = process(PYTHON, config("py"));
        assertEquals("python", result.language());
        assertEquals(List.of("Point", "f"), names(result.structure()));
    }

    @Test
    void processesThroughTheRegistryWithTheWrappersResult() throws Exception {
        // Every optional list and chunking are on, so equality compares a full result from the
        // registry and from the wrapper.
        var config = config("python").withComments(true).withSymbols(true).withDiagnostics(true).withChunkMaxSize(40L).build();
        try (var registry = LanguageRegistry.create()) {
            assertEquals(TreeSitterLanguagePackRs.process(PYTHON, config), registry.process(PYTHON, config));
        }
    }

    @Test
    void flagsTurnListsOnAndOffWithStructureImportsAndExportsOnByDefault() throws Exception {
        // By default structure, imports and exports are lists (exports empty for Python), and
        // every other part is null rather than an empty list.
        var plain = process(PYTHON, config("python"));
        assertEquals(2, plain.structure().size());
        assertEquals(2, plain.imports().size());
        assertEquals(List.of(), plain.exports());
        assertNull(plain.comments());
        assertNull(plain.docstrings());
        assertNull(plain.symbols());
        assertNull(plain.diagnostics());
        assertNull(plain.chunks());
        assertNull(plain.data());

        // Switching a list off gives null, not an empty list.
        var off = process(PYTHON, config("python").withStructure(false).withImports(false).withExports(false));
        assertNull(off.structure());
        assertNull(off.imports());
        assertNull(off.exports());

        var full = process(PYTHON, config("python").withComments(true).withDocstrings(true).withSymbols(true).withDiagnostics(true));
        assertEquals(List.of("# settings"), full.comments().stream().map(CommentInfo::text).toList());
        assertEquals(List.of("Area."), full.docstrings().stream().map(DocstringInfo::text).toList());
        assertEquals(List.of("LIMIT constant", "Point class", "area function", "f function"),
                full.symbols().stream().map(s -> s.name() + " " + s.kind()).toList());
        assertEquals(List.of("missing ) at line 14"),
                full.diagnostics().stream().map(d -> d.message() + " at line " + d.span().startLine()).toList());
    }

    /**
     * The fifth value, 170, is the sample's length in bytes, every line plus its newline; the node
     * count comes from countNodes, so it follows the grammar instead of a fixed number.
     */
    @Test
    void metricsCountTheSourceAsItIs() throws Exception {
        // Lines: 10 code, 1 comment, 5 blank. Depth counts the root as 1; the deepest path is
        // module > decorated_definition > class > block > def > block > expression > string > string_start.
        assertEquals(new FileMetrics(16, 10, 1, 5, 170, countNodes(PYTHON), 1, 9), process(PYTHON, config("python")).metrics());
    }

    @Test
    void pythonStructureNestsTheMethodInTheDecoratedClass() throws Exception {
        var structure = process(PYTHON, config("python")).structure();
        var point = structure.get(0);
        assertEquals(StructureKind.Class, point.kind());
        // The decorator is kept on the class, and the signature is the header line without its
        // body.
        assertEquals(List.of("@dataclass"), point.decorators());
        assertEquals("class Point:", point.signature());
        var area = point.children().get(0);
        assertEquals(List.of(StructureKind.Method, "area", "def area(self) -> int:", "Area."),
                List.of(area.kind(), area.name(), area.signature(), area.docComment()));
        // The body span starts at the docstring, row 10 column 8, and ends where the method ends,
        // row 11 column 16 after "return 0".
        assertEquals(new Span(PYTHON.indexOf("\"\"\"Area"), area.span().endByte(), 10, 8, 11, 16), area.bodySpan());
        var f = structure.get(1);
        assertEquals(StructureKind.Function, f.kind());
        assertEquals(List.of(), f.children());
    }

    @Test
    void pythonImportsCarryTheSourceAliasItemsAndWildcard() throws Exception {
        // The added first line puts the wildcard import first; "as p" gives an alias with no
        // items, and "from x import a, b" gives items with no alias.
        var imports = process("from y import *\n" + PYTHON, config("python")).imports();
        assertEquals(List.of("y [] null true", "os.path [] p false", "x [a, b] null false"),
                imports.stream().map(i -> i.source() + " " + i.items() + " " + i.alias() + " " + i.isWildcard()).toList());
    }

    @Test
    void javascriptImportsAndExportsOfEachKind() throws Exception {
        // A default import is one item x from source y; the * re-export is reported under the name
        // *, and structure lists the functions f and g.
        var result = process(JAVASCRIPT, config("js"));
        var source = result.imports().get(0);
        assertEquals(List.of("y", List.of("x")), List.of(source.source(), source.items()));
        assertEquals(List.of("f default", "a named", "* reexport", "g named"),
                result.exports().stream().map(e -> e.name() + " " + e.kind()).toList());
        assertEquals(List.of("f", "g"), names(result.structure()));
    }

    @Test
    void jsonDataExtractionGivesTheValueTreeInsteadOfStructure() throws Exception {
        var json = "{\"name\": \"x\", \"tags\": [1, true, null]}";
        // With data extraction structure is null and data holds the value tree; the tags pair's
        // first child is the array, whose children are the elements.
        var result = process(json, config("json").withDataExtraction(true));
        assertNull(result.structure());
        var data = result.data();
        assertEquals("object", data.kind());
        var name = data.children().get(0);
        assertEquals(List.of("pair", "name", "string", "x"), List.of(name.kind(), name.key(), name.children().get(0).kind(), name.children().get(0).value()));
        var tags = data.children().get(1);
        assertEquals("tags", tags.key());
        assertEquals(List.of("number 1", "true true", "null null"),
                tags.children().get(0).children().stream().map(n -> n.kind() + " " + n.value()).toList());

        // Without the flag there is no data, and JSON yields an empty structure list.
        var plain = process(json, config("json"));
        assertNull(plain.data());
        assertEquals(List.of(), plain.structure());
    }

    @Test
    void chunksGroupTopLevelNodesWithinTheMaximum() throws Exception {
        // With a maximum of 40, A, B and def a total 33 characters and group together; the
        // 50-character long function cannot join them and stays whole in a chunk of its own, and C
        // = 3 starts the last chunk.
        var source = "A = 1\nB = 2\ndef a():\n    return 1\ndef long_function_name(x, y):\n    return x + y + 1\nC = 3\n";
        var chunks = process(source, config("python").withChunkMaxSize(40L)).chunks();
        assertEquals(List.of("A = 1\nB = 2\ndef a():\n    return 1", "def long_function_name(x, y):\n    return x + y + 1", "C = 3"),
                chunks.stream().map(CodeChunk::content).toList());
        // Each chunk must equal its span's slice of the source, start at or after the previous
        // chunk's end, and stay within 40 unless it is the oversized function.
        long end = 0;
        for (var chunk : chunks) {
            assertEquals(source.substring((int) chunk.span().startByte(), (int) chunk.span().endByte()), chunk.content());
            assertTrue(chunk.span().startByte() >= end);
            assertTrue(chunk.content().length() <= 40 || chunk.content().startsWith("def long"));
            end = chunk.span().endByte();
        }
    }

    @Test
    void aMissingOrUnknownLanguageFails() {
        // A builder with no language is invalid input; an unknown language fails with the
        // not-found message.
        assertThrows(InvalidInputException.class, () -> process("x = 1", ProcessConfig.builder()));
        var unknown = assertThrows(TreeSitterLanguagePackRsException.class, () -> process("x", config("cobol")));
        assertEquals("language not found: cobol", unknown.getMessage());
    }
}
