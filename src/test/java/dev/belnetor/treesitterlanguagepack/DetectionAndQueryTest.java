/*
 * Checks language detection from an extension, a file path, a shebang line and the combined
 * detectLanguage, then the query texts for each grammar, the compiled-in language list, JSON
 * decoding into records and the errors for bad arguments. Detection returns Optional.empty when
 * nothing matches, while a null path, an empty extension or an unknown language throws.
 */
package dev.belnetor.treesitterlanguagepack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DetectionAndQueryTest {

    @Test
    void detectsByExtensionIgnoringCase() throws Exception {
        // Matching ignores case, so PY gives python, and an unknown extension gives empty rather
        // than an error.
        assertEquals(Optional.of("python"), TreeSitterLanguagePackRs.detectLanguageFromExtension("PY"));
        assertEquals(Optional.empty(), TreeSitterLanguagePackRs.detectLanguageFromExtension("nope"));
    }

    @Test
    void detectsByPathFromTheBasenamesExtension() throws Exception {
        // Only the basename's extension counts: in a.d/Makefile the dot is in the folder name, so
        // nothing matches.
        assertEquals(Optional.of("javascript"), TreeSitterLanguagePackRs.detectLanguageFromPath("src/app.js"));
        assertEquals(Optional.empty(), TreeSitterLanguagePackRs.detectLanguageFromPath("Makefile"));
        assertEquals(Optional.empty(), TreeSitterLanguagePackRs.detectLanguageFromPath("a.d/Makefile"));
    }

    @Test
    void detectsByShebang() throws Exception {
        // The expected results: after env the next word decides, a version suffix such as 3.11 and
        // trailing flags are ignored, sh maps to bash, the -S option is skipped and a trailing CR
        // is dropped.
        assertEquals(Optional.of("python"), TreeSitterLanguagePackRs.detectLanguageFromContent("#!/usr/bin/env python3\nprint(1)\n"));
        assertEquals(Optional.of("python"), TreeSitterLanguagePackRs.detectLanguageFromContent("#!/usr/bin/python3.11 -u\n"));
        assertEquals(Optional.of("bash"), TreeSitterLanguagePackRs.detectLanguageFromContent("#!/bin/bash\n"));
        assertEquals(Optional.of("bash"), TreeSitterLanguagePackRs.detectLanguageFromContent("#!/usr/bin/env -S sh -e\r\n"));
        // An interpreter the pack does not map gives empty, and a shebang counts only on the first
        // line.
        assertEquals(Optional.empty(), TreeSitterLanguagePackRs.detectLanguageFromContent("#!/usr/bin/env node\n"));
        assertEquals(Optional.empty(), TreeSitterLanguagePackRs.detectLanguageFromContent("print(1)\n#!/bin/bash\n"));
    }

    @Test
    void detectLanguageTriesThePathThenTheShebang() throws Exception {
        // The argument is tried as a path first, then as content: tool.json matches by extension,
        // the shell script has no extension so its shebang decides, and README matches neither.
        assertEquals(Optional.of("json"), TreeSitterLanguagePackRs.detectLanguage("tool.json"));
        assertEquals(Optional.of("bash"), TreeSitterLanguagePackRs.detectLanguage("#!/bin/sh\necho hi\n"));
        assertEquals(Optional.empty(), TreeSitterLanguagePackRs.detectLanguage("README"));
    }

    @Test
    void queriesComeFromTheGrammarPackages() throws Exception {
        // Aliases such as js work for queries too, and a grammar without an injections query gives
        // empty instead of failing.
        assertTrue(TreeSitterLanguagePackRs.getTagsQuery("python").orElseThrow().contains("@definition.class"));
        assertTrue(TreeSitterLanguagePackRs.getHighlightsQuery("js").orElseThrow().contains("@"));
        assertTrue(TreeSitterLanguagePackRs.getLocalsQuery("javascript").orElseThrow().contains("@local.scope"));
        assertTrue(TreeSitterLanguagePackRs.getInjectionsQuery("javascript").isPresent());
        assertEquals(Optional.empty(), TreeSitterLanguagePackRs.getInjectionsQuery("json"));
    }

    @Test
    void listsCompiledInLanguagesOnAnEmptyCache(@TempDir Path cache) throws Exception {
        // On an empty cache with auto-download off only the compiled-in grammars remain, so c is
        // reported as absent.
        TreeSitterLanguagePackRs.init(new PackConfig(cache.toString(), false));
        // The list is sorted by name, and languageCount agrees with its length of 3.
        assertEquals(List.of("javascript", "json", "python"), TreeSitterLanguagePackRs.availableLanguages());
        assertTrue(TreeSitterLanguagePackRs.hasLanguage("js"));
        assertFalse(TreeSitterLanguagePackRs.hasLanguage("cobol"));
        assertFalse(TreeSitterLanguagePackRs.hasLanguage("c"));
        assertEquals(3, TreeSitterLanguagePackRs.languageCount());
    }

    @Test
    void readsJsonIntoRecords() throws Exception {
        // The snake_case JSON keys fill the record's components in order: start_byte 1, end_byte
        // 4, then line and column of start and end.
        var span = JsonCodec.fromJson("{\"start_byte\":1,\"end_byte\":4,\"start_line\":0,\"start_column\":1,\"end_line\":0,\"end_column\":4}", Span.class);
        assertEquals(new Span(1, 4, 0, 1, 0, 4), span);
        // Malformed JSON is wrapped in the pack's exception, with a message naming the target
        // type.
        var e = assertThrows(TreeSitterLanguagePackRsException.class, () -> JsonCodec.fromJson("{", Span.class));
        assertTrue(e.getMessage().startsWith("Failed to parse Span from JSON"));
    }

    @Test
    void badArgumentsFailWithTheWrappersException() {
        // A null path fails inside the wrapper, an empty extension is invalid input with code 1,
        // and an unknown language has code 3.
        assertThrows(TreeSitterLanguagePackRsException.class, () -> TreeSitterLanguagePackRs.detectLanguageFromPath(null));
        var empty = assertThrows(InvalidInputException.class, () -> TreeSitterLanguagePackRs.detectLanguageFromExtension(""));
        assertEquals(1, empty.getCode());
        var unknown = assertThrows(TreeSitterLanguagePackRsException.class, () -> TreeSitterLanguagePackRs.getTagsQuery("cobol"));
        assertEquals(3, unknown.getCode());
        assertEquals("language not found: cobol", unknown.getMessage());
    }
}
