/*
 * Checks the parser cache and the download calls, where the manifest offers bash and c. Before
 * each test the pack is pointed at a fresh temporary folder with auto-download off, so every
 * listing and count starts from an empty cache. After each test auto-download is switched off
 * again with a null cache dir, which the first test shows leaves the folder in place. Download
 * calls return how many languages they newly fetched, so repeating a download gives 0.
 */
package dev.belnetor.treesitterlanguagepack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the local folder that stands in for the remote parser host (TS_PACK_REMOTE_DIR). */
class CacheAndDownloadTest {
    /**
     * JUnit makes a new empty folder for each test, so nothing downloaded by one test is seen by
     * the next.
     */
    @TempDir
    Path cache;

    @BeforeEach
    void useOwnCache() throws Exception {
        // init points the pack at this test's folder, and false keeps auto-download off so
        // getLanguage fails instead of fetching.
        TreeSitterLanguagePackRs.init(new PackConfig(cache.toString(), false));
    }

    @AfterEach
    void autoDownloadOff() throws Exception {
        // A null cache dir keeps the current folder, as the next test shows, so only auto-download
        // is reset here.
        TreeSitterLanguagePackRs.configure(new PackConfig(null, false));
    }

    @Test
    void initCreatesTheCacheFolderAndSettingsMerge() throws Exception {
        var folder = cache.resolve("a/b");
        // init also creates the missing parent folders a and b.
        TreeSitterLanguagePackRs.init(new PackConfig(folder.toString(), null));
        assertEquals(folder.toString(), TreeSitterLanguagePackRs.cacheDir());
        assertTrue(Files.isDirectory(folder));
        // configure merges settings: a null cache dir leaves the folder set by init unchanged.
        TreeSitterLanguagePackRs.configure(new PackConfig(null, true));
        assertEquals(folder.toString(), TreeSitterLanguagePackRs.cacheDir());
        // A builder with only the cache dir set moves the folder back without touching
        // auto-download.
        TreeSitterLanguagePackRs.configure(PackConfig.builder().withCacheDir(cache.toString()).build());
        assertEquals(cache.toString(), TreeSitterLanguagePackRs.cacheDir());
    }

    @Test
    void downloadsByNameGroupAndAllThenCleans() throws Exception {
        assertEquals(List.of("bash", "c"), TreeSitterLanguagePackRs.manifestLanguages());
        // The first download fetches c and returns 1; repeating it finds c cached and returns 0.
        assertEquals(1, TreeSitterLanguagePackRs.download(List.of("c")));
        assertEquals(0, TreeSitterLanguagePackRs.download(List.of("c")));
        assertEquals(List.of("c"), TreeSitterLanguagePackRs.downloadedLanguages());
        assertTrue(TreeSitterLanguagePackRs.hasLanguage("c"));
        assertTrue(TreeSitterLanguagePackRs.availableLanguages().contains("c"));
        try (var tree = TreeSitterLanguagePackRs.getParser("c").parse("int main(void) { return 0; }")) {
            assertEquals("translation_unit", tree.rootNode().kind());
        }
        // The scripting group brings bash, the one language not yet cached, so it returns 1, and
        // downloadAll then has nothing left to fetch.
        assertEquals(1, TreeSitterLanguagePackRs.downloadGroup("scripting"));
        assertEquals(0, TreeSitterLanguagePackRs.downloadAll());
        assertEquals(List.of("bash", "c"), TreeSitterLanguagePackRs.downloadedLanguages());
        // Cleaning empties the folder, so c is no longer available (it is not compiled in) and
        // downloadAll fetches both again, returning 2.
        TreeSitterLanguagePackRs.cleanCache();
        assertEquals(List.of(), TreeSitterLanguagePackRs.downloadedLanguages());
        assertFalse(TreeSitterLanguagePackRs.hasLanguage("c"));
        assertEquals(2, TreeSitterLanguagePackRs.downloadAll());
    }

    @Test
    void unknownGroupsAndLanguagesFail() {
        // An unknown group is invalid input, while a language missing from the manifest fails with
        // a message naming it.
        assertThrows(InvalidInputException.class, () -> TreeSitterLanguagePackRs.downloadGroup("nope"));
        var name = assertThrows(TreeSitterLanguagePackRsException.class, () -> TreeSitterLanguagePackRs.download(List.of("cobol")));
        assertEquals("language cobol is not in the manifest", name.getMessage());
    }

    @Test
    void getLanguageDownloadsOnlyWhenAutoDownloadIsOn() throws Exception {
        // With auto-download off, a language that is neither compiled in nor cached is refused.
        var off = assertThrows(TreeSitterLanguagePackRsException.class, () -> TreeSitterLanguagePackRs.getLanguage("bash"));
        assertTrue(off.getMessage().contains("auto_download is off"));
        TreeSitterLanguagePackRs.configure(new PackConfig(null, true));
        // Once auto-download is on, the alias shell resolves to bash and fetches it, leaving bash
        // as the only cached language.
        assertNotNull(TreeSitterLanguagePackRs.getLanguage("shell"));
        assertEquals(List.of("bash"), TreeSitterLanguagePackRs.downloadedLanguages());
    }

    @Test
    void downloadManagerFetchesEverythingForTheManifestsVersion() throws Exception {
        // The version is read from the host's manifest.json so the second manager asks for exactly
        // the version the host has.
        var manifest = Path.of(System.getenv("TS_PACK_REMOTE_DIR"), "manifest.json");
        var version = new ObjectMapper().readTree(manifest.toFile()).get("version").asText();
        // A manager for a version the host lacks fetches nothing and returns 0 rather than
        // throwing.
        try (var stale = DownloadManager.create("0.0.0")) {
            assertEquals(0, stale.downloadAllBestEffort());
        }
        try (var manager = DownloadManager.create(version)) {
            // The manager fills the same cache folder that downloadedLanguages reads, and its
            // cleanCache empties it.
            assertEquals(2, manager.downloadAllBestEffort());
            assertEquals(List.of("bash", "c"), TreeSitterLanguagePackRs.downloadedLanguages());
            manager.cleanCache();
            assertEquals(List.of(), TreeSitterLanguagePackRs.downloadedLanguages());
        }
    }
}
