/*
 * Parses Python, JavaScript and JSON through the pack's parser, tree, node and cursor wrappers,
 * and through the jtreesitter library using a language the pack hands out. Node navigation is
 * checked on a one-function source. A cursor walk is compared with a recursive preorder over child
 * indexes, both reduced to "field:kind" labels by the helpers at the end. Other tests cover the
 * registry, closing handles twice and parsing with no language set.
 */
package dev.belnetor.treesitterlanguagepack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ParsingTest {
    /**
     * "def " is 4 bytes, so the name f spans bytes 4 to 5 on row 0.
     */
    private static final String PYTHON = "def f(x):\n    return x\n";

    @Test
    void jtreesitterParsesWithTheLanguageHandedOut() throws Exception {
        // The language returned here goes straight into jtreesitter's Parser, so trees can be
        // built with either API.
        var language = TreeSitterLanguagePackRs.getLanguage("javascript");
        try (var parser = new io.github.treesitter.jtreesitter.Parser(language);
             var tree = parser.parse("let a = 1;").orElseThrow()) {
            assertEquals("program", tree.getRootNode().getType());
        }
    }

    @Test
    void parsesAndNavigatesNodes() throws Exception {
        // All five resources close in reverse order when the block ends, so name and function stay
        // usable throughout.
        try (var parser = TreeSitterLanguagePackRs.getParser("python");
             var tree = parser.parse(PYTHON);
             var root = tree.rootNode();
             var function = root.child(0);
             var name = function.childByFieldName("name")) {
            assertEquals("module", root.kind());
            assertTrue(root.toSexp().startsWith("(module (function_definition name: (identifier)"), root.toSexp());
            assertEquals(new ByteRange(4, 5), name.byteRange());
            assertEquals(4, name.startByte());
            assertEquals(5, name.endByte());
            assertEquals(new Point(0, 4), name.startPosition());
            assertEquals(new Point(0, 5), name.endPosition());
            assertEquals("identifier", name.kind());
            assertTrue(name.isNamed() && !name.isError() && !name.isMissing() && !name.isExtra());
            // The module's only child is the function, so child(0) and namedChild(0) give the same
            // kind id.
            assertEquals(function.kindId(), root.namedChild(0).kindId());
            assertEquals(1, root.childCount());
            assertEquals(1, root.namedChildCount());
            assertEquals("function_definition", name.parent().kind());
            // The root has no parent, and an out-of-range index or an unknown field gives null
            // instead of throwing.
            assertNull(root.parent());
            assertNull(root.child(5));
            assertNull(function.childByFieldName("nope"));
            // The copy is closed on its own while name stays usable for the rest of the block.
            try (var copy = name.clone()) {
                assertEquals(name.byteRange(), copy.byteRange());
            }
            // After reset the parser still has its language, so parsing the same UTF-8 bytes gives
            // the same S-expression.
            parser.reset();
            try (var again = parser.parseBytes(PYTHON.getBytes(StandardCharsets.UTF_8))) {
                assertEquals(root.toSexp(), again.rootNode().toSexp());
            }
        }
    }

    @Test
    void marksSyntaxErrors() throws Exception {
        // "def f(:" cannot parse cleanly, so the tree contains an ERROR node or one the parser
        // inserted, which label marks with MISSING.
        try (var tree = TreeSitterLanguagePackRs.getParser("python").parse("def f(:\n")) {
            var root = tree.rootNode();
            assertTrue(root.hasError());
            assertTrue(walk(root.walk()).stream().anyMatch(k -> k.startsWith("ERROR") || k.contains("MISSING")));
        }
    }

    @Test
    void cursorVisitsEveryNodeInOrderWithFieldNames() throws Exception {
        try (var tree = TreeSitterLanguagePackRs.getParser("python").parse(PYTHON)) {
            // The cursor and the preorder must give the same list, field names included; fieldOf
            // tries only name, parameters and body, so the match holds only while PYTHON uses no
            // other field.
            var visited = walk(tree.walk());
            var expected = new ArrayList<String>();
            preorder(tree.rootNode(), null, expected);
            assertEquals(expected, visited);
            assertTrue(visited.contains("name:identifier"));
            assertTrue(visited.contains("body:block"));
        }
    }

    @Test
    void registryLoadsLanguagesForTheParser() throws Exception {
        // Parsers are loaded on demand: hasParser stays false until getLanguage loads json.
        try (var registry = LanguageRegistry.create()) {
            assertFalse(registry.hasParser("json"));
            try (var language = registry.getLanguage("json");
                 var parser = Parser.create()) {
                parser.setLanguage(language);
                assertEquals("document", parser.parse("[1, 2]").rootNode().kind());
            }
            assertTrue(registry.hasParser("json"));
            // Aliases such as py count for hasLanguage, and the registry's count matches the
            // wrapper's list of available languages.
            assertTrue(registry.hasLanguage("py"));
            assertFalse(registry.hasLanguage("nope"));
            assertEquals(TreeSitterLanguagePackRs.availableLanguages().size(), registry.languageCount());
            var unknown = assertThrows(TreeSitterLanguagePackRsException.class, () -> registry.getLanguage("nope"));
            assertEquals("language not found: nope", unknown.getMessage());
        }
    }

    @Test
    void closingHandlesTwiceFreesThemOnce() throws Exception {
        try (var parser = TreeSitterLanguagePackRs.getParser("python");
             var tree = parser.parse(PYTHON);
             var root = tree.rootNode();
             var cursor = tree.walk()) {
            cursor.close();
            root.close();
            tree.close();
            parser.close();
        }
        try (var parser = TreeSitterLanguagePackRs.getParser("python");
             var tree = parser.parse(PYTHON);
             var root = tree.rootNode()) {
            assertEquals("module", root.kind());
        }
    }

    @Test
    void unknownLanguagesAndMissingLanguageFail() throws Exception {
        var parser = assertThrows(TreeSitterLanguagePackRsException.class, () -> TreeSitterLanguagePackRs.getParser("nope"));
        assertEquals("language not found: nope", parser.getMessage());
        var language = assertThrows(TreeSitterLanguagePackRsException.class, () -> TreeSitterLanguagePackRs.getLanguage("nope"));
        assertEquals("language not found: nope", language.getMessage());
        // A parser with no language set fails to parse with code 1.
        try (var bare = Parser.create()) {
            var e = assertThrows(TreeSitterLanguagePackRsException.class, () -> bare.parse("x"));
            assertEquals(1, e.getCode());
        }
    }

    /** Each node the cursor reaches, as "field:kind", walking depth first. */
    private static List<String> walk(TreeCursor cursor) throws Exception {
        var seen = new ArrayList<String>();
        // try (cursor) closes the passed-in cursor on every exit, including the return from inside
        // the loop.
        try (cursor) {
            // Depth first: go down when there is a child; otherwise step to the next sibling,
            // climbing to parents until one has a next sibling. gotoParent returns false back at
            // the root, which ends the walk.
            do {
                seen.add(label(cursor.fieldName(), cursor.node()));
                // continue in a do-while jumps to the always-true condition, so the next pass
                // records the child just entered.
                if (cursor.gotoFirstChild()) continue;
                while (!cursor.gotoNextSibling()) {
                    if (!cursor.gotoParent()) return seen;
                }
            } while (true);
        }
    }

    /**
     * Recurses over every child by index, anonymous tokens included, so the order matches the
     * cursor's.
     */
    private static void preorder(Node node, String field, List<String> out) throws Exception {
        out.add(label(field, node));
        for (int i = 0; i < node.childCount(); i++) {
            var child = node.child(i);
            preorder(child, fieldOf(node, child), out);
        }
    }

    /**
     * A child gets a field name when the node found under that field has the same byte range and
     * kind; null means no field, the same as fieldName returns.
     */
    private static String fieldOf(Node parent, Node child) throws Exception {
        for (var field : List.of("name", "parameters", "body")) {
            var candidate = parent.childByFieldName(field);
            if (candidate != null && candidate.byteRange().equals(child.byteRange()) && candidate.kind().equals(child.kind())) {
                return field;
            }
        }
        return null;
    }

    private static String label(String field, Node node) throws Exception {
        // The MISSING prefix lets marksSyntaxErrors find inserted nodes, whose kind is otherwise
        // an ordinary one.
        var kind = node.isMissing() ? "MISSING " + node.kind() : node.kind();
        return field == null ? kind : field + ":" + kind;
    }
}
