/*
 * Writes a small project with a Python, a JavaScript and a JSON file that each mention total, then
 * checks which hits findReferences reports. Each hit is a file path plus the span of the
 * identifier. The expected lists put both a.py hits before lib/b.js, with hits inside a file in
 * source order.
 */
package dev.belnetor.treesitterlanguagepack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FindReferencesTest {
    @TempDir
    Path root;

    @BeforeEach
    void writeProject() throws Exception {
        Files.writeString(root.resolve("a.py"), "def total(x):\n    return x\n\nprint(total(1))\n");
        Files.createDirectories(root.resolve("lib"));
        Files.writeString(root.resolve("lib/b.js"), "const t = total(2);\n");
        Files.writeString(root.resolve("c.json"), "{\"total\": 1}");
    }

    /**
     * Builds the span of a five-byte name on one row: span(34, 3, 6) covers bytes 34 to 39 and
     * columns 6 to 11 of row 3.
     */
    private static Span span(long startByte, long row, long column) {
        return new Span(startByte, startByte + 5, row, column, row, column + 5);
    }

    @Test
    void findsIdentifiersInTheGivenLanguages() throws Exception {
        var a = root.resolve("a.py").toString();
        assertEquals(List.of(new ReferenceHit(a, span(4, 0, 4)), new ReferenceHit(a, span(34, 3, 6))),
                TreeSitterLanguagePackRs.findReferences("total", root.toString(), List.of("python")));
    }

    @Test
    void searchesEveryAvailableLanguageWhenNoneAreGiven() throws Exception {
        // An empty language list searches every available language; c.json gives no hit, and in
        // lib/b.js "const t = " is 10 bytes, so total is at byte and column 10.
        var hits = TreeSitterLanguagePackRs.findReferences("total", root.toString(), List.of());
        assertEquals(List.of("a.py", "a.py", "lib/b.js"), hits.stream().map(h -> root.relativize(Path.of(h.path())).toString()).toList());
        assertEquals(span(10, 0, 10), hits.get(2).span());
        assertEquals(List.of(), TreeSitterLanguagePackRs.findReferences("nowhere", root.toString(), List.of()));
    }

    @Test
    void aRootThatIsNotAFolderFails() {
        // A root that is a file rather than a folder is invalid input.
        assertThrows(InvalidInputException.class,
                () -> TreeSitterLanguagePackRs.findReferences("total", root.resolve("a.py").toString(), List.of()));
    }
}
