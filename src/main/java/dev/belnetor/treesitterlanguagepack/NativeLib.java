/*
 * Loads the ts_pack_core_ffi native library once, when the class initializes, and turns its
 * exported C functions into static MethodHandle fields that package code calls. The first static
 * block calls loadNativeLibrary. That method tries an explicit path from two system properties or
 * TSLP_NATIVE_PATH, then a platform copy bundled under /natives and extracted to a temp directory,
 * then System.loadLibrary. The file path it returns decides whether LIB is a lookup bound to that
 * file or the class loader's lookup. The second static block then resolves each symbol through LIB
 * and builds a downcall handle whose FunctionDescriptor fixes the argument and return layouts.
 * Static blocks run in source order, and an uncaught failure in either one fails class
 * initialization, so NativeLib is usable as a whole or not at all.
 */
package dev.belnetor.treesitterlanguagepack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * FFM (Foreign Function &amp; Memory API) bindings to the ts_pack_core_ffi C library.
 *
 * <p>This class loads the native library and exposes
 * {@link MethodHandle} constants for every exported C symbol.
 */
final class NativeLib {

    /** Linker instance for creating downcall handles. */
    private static final Linker LINKER = Linker.nativeLinker();

    /** Symbol lookup for the ts_pack_core_ffi library. */
    private static SymbolLookup LIB;

    /**
     * Root of the bundled native resources. resolveNativesRid supplies the platform directory that
     * follows it, giving for example "/natives/linux-x86_64". The leading slash makes
     * Class.getResource treat the path as absolute from the class path root rather than relative
     * to this class's package.
     */
    private static final String NATIVES_RESOURCE_ROOT = "/natives";
    /**
     * Guards cachedExtractKey and cachedExtractDir; both are read and written only while holding
     * this lock.
     */
    private static final Object NATIVE_EXTRACT_LOCK = new Object();
    /**
     * Set together with cachedExtractDir, and only after the extracted library has loaded.
     */
    private static String cachedExtractKey;
    /**
     * Temp directory recorded under cachedExtractKey, null until an extraction has completed.
     * tryExtractAndLoadFromResources looks for the library file name inside it, while
     * extractOrReuseNativeDirectory hands the directory itself back to its caller.
     */
    private static Path cachedExtractDir;

    static {
        // Static initializers run in source order, so this block must stay above the handle block;
        // otherwise every LIB.find(...) there would run with LIB still null.
        Path nativeLibPath = loadNativeLibrary();
        // The try covers only arena creation and the choice of lookup. loadNativeLibrary runs
        // before it, so an UnsatisfiedLinkError from loading leaves the static block directly
        // instead of being rewrapped by the catch below.
        try {
            // An automatic arena is closed only by the garbage collector, so the path-based lookup
            // stays usable for as long as the arena is reachable.
            Arena libArena = Arena.ofAuto();
            // The path is non-null when the library came from an explicit path, from the extracted
            // resource copy, or from a file found on java.library.path after System.loadLibrary.
            if (nativeLibPath != null) {
                // libraryLookup opens the file again by path. If that throws, the fallback still
                // sees the library, because it was already loaded by System.load or
                // System.loadLibrary from this class's loader, which is what loaderLookup
                // searches.
                try {
                    // Resolves symbols from the same file that was just loaded, rather than from
                    // whatever the process already has mapped.
                    LIB = SymbolLookup.libraryLookup(nativeLibPath, libArena);
                } catch (RuntimeException | Error pathErr) {
                    // A failed path lookup is not fatal here; a symbol that cannot be found
                    // surfaces later as a class initialization failure in the handle block.
                    LIB = SymbolLookup.loaderLookup();
                }
            } else {
                // A null path means the library came from System.loadLibrary, but the file was not
                // found on java.library.path. The loader lookup still finds its symbols.
                LIB = SymbolLookup.loaderLookup();
            }
        } catch (RuntimeException | Error symErr) {
            // Turning the failure into ExceptionInInitializerError makes class initialization
            // fail; later uses of NativeLib then get NoClassDefFoundError.
            var error = new ExceptionInInitializerError(
                "Failed to initialize library symbols: " + symErr.getMessage());
            error.initCause(symErr);
            throw error;
        }
    }

    // --- Function handles ---

    static final MethodHandle TS_PACK_DETECT_LANGUAGE_FROM_EXTENSION;
    /**
     * The _LEN handles, the free handles and the config handles use a bare orElseThrow(). A
     * missing symbol throws NoSuchElementException, which the JVM wraps in
     * ExceptionInInitializerError. Either way NativeLib fails to initialize, as with the handles
     * that throw that error with a message.
     */
    static final MethodHandle TS_PACK_DETECT_LANGUAGE_FROM_EXTENSION_LEN;
    /**
     * Handle type (MemorySegment)MemorySegment: one address in, one address out. Like most handles
     * here it is resolved through LIB by exact name, then with a leading underscore, then through
     * the linker's default lookup under both spellings. FFM returns an ADDRESS result as a
     * zero-length segment, so a caller must reinterpret it with a size before reading any bytes.
     */
    static final MethodHandle TS_PACK_DETECT_LANGUAGE_FROM_PATH;
    /**
     * Same single address argument as TS_PACK_DETECT_LANGUAGE_FROM_PATH, but declared to return
     * JAVA_LONG, so the handle type is (MemorySegment)long, and an invokeExact call site must cast
     * the result to long.
     */
    static final MethodHandle TS_PACK_DETECT_LANGUAGE_FROM_PATH_LEN;
    /**
     * Handle type (MemorySegment)MemorySegment. When lookup fails, the ExceptionInInitializerError
     * message names both spellings that were tried, which its _LEN partner below does not do.
     */
    static final MethodHandle TS_PACK_DETECT_LANGUAGE_FROM_CONTENT;
    /**
     * Handle type (MemorySegment)long, with the same argument as the content handle above.
     */
    static final MethodHandle TS_PACK_DETECT_LANGUAGE_FROM_CONTENT_LEN;
    /**
     * Handle type (MemorySegment)MemorySegment. A NULL pointer returned by C arrives as a segment
     * whose address() is 0, so callers can test that before reinterpreting.
     */
    static final MethodHandle TS_PACK_GET_HIGHLIGHTS_QUERY;
    /**
     * Handle type (MemorySegment)long, with the same single address argument as the highlights
     * handle.
     */
    static final MethodHandle TS_PACK_GET_HIGHLIGHTS_QUERY_LEN;
    /**
     * Handle type (MemorySegment)MemorySegment, resolved with the same four-step lookup and
     * descriptive error as the highlights handle.
     */
    static final MethodHandle TS_PACK_GET_INJECTIONS_QUERY;
    /**
     * Handle type (MemorySegment)long.
     */
    static final MethodHandle TS_PACK_GET_INJECTIONS_QUERY_LEN;
    /**
     * Handle type (MemorySegment)MemorySegment.
     */
    static final MethodHandle TS_PACK_GET_LOCALS_QUERY;
    /**
     * Handle type (MemorySegment)long.
     */
    static final MethodHandle TS_PACK_GET_LOCALS_QUERY_LEN;
    /**
     * Handle type (MemorySegment,MemorySegment,MemorySegment)MemorySegment. FFM does not check
     * pointer types, so a call with the three arguments in the wrong order still links and passes
     * the wrong pointers without any Java-side error.
     */
    static final MethodHandle TS_PACK_FIND_REFERENCES;
    /**
     * Handle type (MemorySegment)MemorySegment.
     */
    static final MethodHandle TS_PACK_GET_TAGS_QUERY;
    /**
     * Handle type (MemorySegment)long.
     */
    static final MethodHandle TS_PACK_GET_TAGS_QUERY_LEN;
    /**
     * Handle type (MemorySegment)MemorySegment. Nothing in NativeLib gives the returned segment a
     * size or an owner, so its lifetime is managed by whichever caller frees it.
     */
    static final MethodHandle TS_PACK_GET_LANGUAGE;
    /**
     * Handle type (MemorySegment)MemorySegment, the same shape as TS_PACK_GET_LANGUAGE.
     */
    static final MethodHandle TS_PACK_GET_PARSER;
    /**
     * Handle type (MemorySegment)MemorySegment.
     */
    static final MethodHandle TS_PACK_DETECT_LANGUAGE;
    /**
     * Handle type (MemorySegment)long.
     */
    static final MethodHandle TS_PACK_DETECT_LANGUAGE_LEN;
    /**
     * Takes no argument and returns an address, type ()MemorySegment. FunctionDescriptor.of given
     * a single layout declares only the return.
     */
    static final MethodHandle TS_PACK_AVAILABLE_LANGUAGES;
    /**
     * Returns a C int as a Java int, type (MemorySegment)int. The descriptor uses no boolean
     * layout, so callers receive the raw int.
     */
    static final MethodHandle TS_PACK_HAS_LANGUAGE;
    /**
     * Type ()long, with no argument. The registry version further down takes an address.
     */
    static final MethodHandle TS_PACK_LANGUAGE_COUNT;
    /**
     * Type (MemorySegment,MemorySegment)MemorySegment. Arguments declared ADDRESS must be native
     * segments; FFM rejects a heap segment at call time.
     */
    static final MethodHandle TS_PACK_PROCESS;
    /**
     * Built with FunctionDescriptor.ofVoid and one address, so the type is (MemorySegment)void and
     * invoking it yields no value.
     */
    static final MethodHandle TS_PACK_INIT;
    /**
     * Same (MemorySegment)void shape as TS_PACK_INIT.
     */
    static final MethodHandle TS_PACK_CONFIGURE;
    /**
     * Type (MemorySegment)long.
     */
    static final MethodHandle TS_PACK_DOWNLOAD;
    /**
     * Type ()long, with no argument.
     */
    static final MethodHandle TS_PACK_DOWNLOAD_ALL;
    /**
     * Type (MemorySegment)long, the same shape as TS_PACK_DOWNLOAD.
     */
    static final MethodHandle TS_PACK_DOWNLOAD_GROUP;
    /**
     * Type ()MemorySegment.
     */
    static final MethodHandle TS_PACK_MANIFEST_LANGUAGES;
    /**
     * Type ()MemorySegment, the same shape as TS_PACK_MANIFEST_LANGUAGES.
     */
    static final MethodHandle TS_PACK_DOWNLOADED_LANGUAGES;
    /**
     * Built with ofVoid and no argument layouts, type ()void. It is the only handle in NativeLib
     * with neither arguments nor a result.
     */
    static final MethodHandle TS_PACK_CLEAN_CACHE;
    /**
     * Type ()MemorySegment.
     */
    static final MethodHandle TS_PACK_CACHE_DIR;
    /**
     * Type ()long, the argument-free partner of TS_PACK_CACHE_DIR.
     */
    static final MethodHandle TS_PACK_CACHE_DIR_LEN;
    /**
     * Type (MemorySegment)void.
     */
    static final MethodHandle TS_PACK_FREE_STRING;
    /**
     * Takes an address and two Java longs and returns nothing, type (MemorySegment,long,long)void.
     * With invokeExact, both trailing arguments must be passed as long values, not ints.
     */
    static final MethodHandle TS_PACK_FREE_BYTES;
    /**
     * Type ()MemorySegment.
     */
    static final MethodHandle TS_PACK_PARSER_NEW;
    /**
     * Type (MemorySegment,MemorySegment)void.
     */
    static final MethodHandle TS_PACK_PARSER_SET_LANGUAGE;
    /**
     * Type (MemorySegment,MemorySegment)MemorySegment.
     */
    static final MethodHandle TS_PACK_PARSER_PARSE;
    /**
     * Type (MemorySegment,MemorySegment,long)MemorySegment. It differs from TS_PACK_PARSER_PARSE
     * by the trailing Java long after the second address.
     */
    static final MethodHandle TS_PACK_PARSER_PARSE_BYTES;
    /**
     * Type (MemorySegment)void.
     */
    static final MethodHandle TS_PACK_PARSER_RESET;
    /**
     * Type (MemorySegment)MemorySegment.
     */
    static final MethodHandle TS_PACK_TREE_ROOT_NODE;
    /**
     * Type (MemorySegment)MemorySegment.
     */
    static final MethodHandle TS_PACK_TREE_WALK;
    /**
     * Type (MemorySegment)MemorySegment.
     */
    static final MethodHandle TS_PACK_NODE_CLONE;
    /**
     * Type (MemorySegment)MemorySegment. Reading a C string from the result needs the zero-length
     * segment reinterpreted first.
     */
    static final MethodHandle TS_PACK_NODE_KIND;
    /**
     * A Java short is signed, so any returned value above 32767 reads back negative; use
     * Short.toUnsignedInt where the full range matters.
     */
    static final MethodHandle TS_PACK_NODE_KIND_ID;
    /**
     * Type (MemorySegment)long.
     */
    static final MethodHandle TS_PACK_NODE_START_BYTE;
    /**
     * Type (MemorySegment)long, the same shape as the start-byte handle.
     */
    static final MethodHandle TS_PACK_NODE_END_BYTE;
    /**
     * Declared to return ADDRESS rather than a struct layout, so the result is a pointer to be
     * reinterpreted, not a value copied into Java memory.
     */
    static final MethodHandle TS_PACK_NODE_BYTE_RANGE;
    /**
     * Type (MemorySegment)MemorySegment. As with the byte range, the result is a pointer, not a
     * struct returned by value.
     */
    static final MethodHandle TS_PACK_NODE_START_POSITION;
    /**
     * Type (MemorySegment)MemorySegment.
     */
    static final MethodHandle TS_PACK_NODE_END_POSITION;
    /**
     * Type (MemorySegment)int.
     */
    static final MethodHandle TS_PACK_NODE_IS_NAMED;
    /**
     * Type (MemorySegment)int.
     */
    static final MethodHandle TS_PACK_NODE_IS_ERROR;
    /**
     * Type (MemorySegment)int.
     */
    static final MethodHandle TS_PACK_NODE_IS_MISSING;
    /**
     * Type (MemorySegment)int.
     */
    static final MethodHandle TS_PACK_NODE_IS_EXTRA;
    /**
     * Type (MemorySegment)int.
     */
    static final MethodHandle TS_PACK_NODE_HAS_ERROR;
    /**
     * Type (MemorySegment)MemorySegment.
     */
    static final MethodHandle TS_PACK_NODE_PARENT;
    /**
     * The index is passed as a Java int while the count handles return a long, so callers narrow
     * the count before asking for a child.
     */
    static final MethodHandle TS_PACK_NODE_CHILD;
    /**
     * Type (MemorySegment)long.
     */
    static final MethodHandle TS_PACK_NODE_CHILD_COUNT;
    /**
     * Same (MemorySegment,int)MemorySegment type as TS_PACK_NODE_CHILD.
     */
    static final MethodHandle TS_PACK_NODE_NAMED_CHILD;
    /**
     * Type (MemorySegment)long.
     */
    static final MethodHandle TS_PACK_NODE_NAMED_CHILD_COUNT;
    /**
     * Type (MemorySegment,MemorySegment)MemorySegment. The second argument is an address, so a
     * caller holding a Java String must first copy it into native memory, for example with an
     * arena's allocateFrom.
     */
    static final MethodHandle TS_PACK_NODE_CHILD_BY_FIELD_NAME;
    /**
     * Type (MemorySegment)MemorySegment.
     */
    static final MethodHandle TS_PACK_NODE_TO_SEXP;
    /**
     * Type (MemorySegment)MemorySegment.
     */
    static final MethodHandle TS_PACK_NODE_WALK;
    /**
     * Type (MemorySegment)MemorySegment.
     */
    static final MethodHandle TS_PACK_TREE_CURSOR_NODE;
    /**
     * Type (MemorySegment)int.
     */
    static final MethodHandle TS_PACK_TREE_CURSOR_GOTO_FIRST_CHILD;
    /**
     * Type (MemorySegment)int.
     */
    static final MethodHandle TS_PACK_TREE_CURSOR_GOTO_PARENT;
    /**
     * Type (MemorySegment)int.
     */
    static final MethodHandle TS_PACK_TREE_CURSOR_GOTO_NEXT_SIBLING;
    /**
     * Type (MemorySegment)MemorySegment.
     */
    static final MethodHandle TS_PACK_TREE_CURSOR_FIELD_NAME;
    /**
     * Type ()MemorySegment.
     */
    static final MethodHandle TS_PACK_LANGUAGE_REGISTRY_NEW;
    /**
     * Type (MemorySegment,MemorySegment)MemorySegment.
     */
    static final MethodHandle TS_PACK_LANGUAGE_REGISTRY_GET_LANGUAGE;
    /**
     * Type (MemorySegment)MemorySegment.
     */
    static final MethodHandle TS_PACK_LANGUAGE_REGISTRY_AVAILABLE_LANGUAGES;
    /**
     * Type (MemorySegment,MemorySegment)int.
     */
    static final MethodHandle TS_PACK_LANGUAGE_REGISTRY_HAS_PARSER;
    /**
     * Type (MemorySegment,MemorySegment)int, the same shape as the has-parser handle.
     */
    static final MethodHandle TS_PACK_LANGUAGE_REGISTRY_HAS_LANGUAGE;
    /**
     * Type (MemorySegment)long. It differs from TS_PACK_LANGUAGE_COUNT, which takes no argument.
     */
    static final MethodHandle TS_PACK_LANGUAGE_REGISTRY_LANGUAGE_COUNT;
    /**
     * Takes three addresses and returns one, type
     * (MemorySegment,MemorySegment,MemorySegment)MemorySegment. TS_PACK_PROCESS takes only two.
     */
    static final MethodHandle TS_PACK_LANGUAGE_REGISTRY_PROCESS;
    /**
     * Type (MemorySegment)MemorySegment.
     */
    static final MethodHandle TS_PACK_DOWNLOAD_MANAGER_NEW;
    /**
     * Type (MemorySegment)MemorySegment.
     */
    static final MethodHandle TS_PACK_DOWNLOAD_MANAGER_INSTALLED_LANGUAGES;
    /**
     * Type (MemorySegment)long.
     */
    static final MethodHandle TS_PACK_DOWNLOAD_MANAGER_DOWNLOAD_ALL_BEST_EFFORT;
    /**
     * Type (MemorySegment)void.
     */
    static final MethodHandle TS_PACK_DOWNLOAD_MANAGER_CLEAN_CACHE;
    /**
     * Looked up only by exact name in LIB, with no underscore or default-lookup fallback. It is
     * set to null when absent instead of failing initialization, so callers must check it before
     * invoking. Its type is ()int.
     */
    static final MethodHandle TS_PACK_LAST_ERROR_CODE;
    /**
     * Type ()MemorySegment. It uses the same exact-name, null-when-absent lookup as
     * TS_PACK_LAST_ERROR_CODE, so either handle can be null.
     */
    static final MethodHandle TS_PACK_LAST_ERROR_CONTEXT;
    /**
     * Type (MemorySegment)void.
     */
    static final MethodHandle TS_PACK_LANGUAGE_FREE;
    /**
     * Type (MemorySegment)void.
     */
    static final MethodHandle TS_PACK_PARSER_FREE;
    /**
     * This and the two other *_TO_JSON handles look up only the exact name in LIB, with no
     * underscore or default-lookup fallback. They are null when the symbol is absent, so callers
     * must check before invoking.
     */
    static final MethodHandle TS_PACK_PROCESS_RESULT_TO_JSON;
    /**
     * Type (MemorySegment)void.
     */
    static final MethodHandle TS_PACK_PROCESS_RESULT_FREE;
    /**
     * Type (MemorySegment)MemorySegment. It uses the full fallback chain and is required, unlike
     * the nullable TO_JSON handles.
     */
    static final MethodHandle TS_PACK_PROCESS_CONFIG_FROM_JSON;
    /**
     * Type (MemorySegment)void.
     */
    static final MethodHandle TS_PACK_PROCESS_CONFIG_FREE;
    /**
     * Type (MemorySegment)MemorySegment, the same shape and lookup as the process-config handle.
     */
    static final MethodHandle TS_PACK_PACK_CONFIG_FROM_JSON;
    /**
     * Type (MemorySegment)void.
     */
    static final MethodHandle TS_PACK_PACK_CONFIG_FREE;
    /**
     * Type (MemorySegment)MemorySegment. It is null when the exact name is missing from LIB.
     */
    static final MethodHandle TS_PACK_BYTE_RANGE_TO_JSON;
    /**
     * Type (MemorySegment)void.
     */
    static final MethodHandle TS_PACK_BYTE_RANGE_FREE;
    /**
     * Type (MemorySegment)MemorySegment. It is null when the exact name is missing from LIB.
     */
    static final MethodHandle TS_PACK_POINT_TO_JSON;
    /**
     * Type (MemorySegment)void.
     */
    static final MethodHandle TS_PACK_POINT_FREE;
    /**
     * Type (MemorySegment)void.
     */
    static final MethodHandle TS_PACK_TREE_FREE;
    /**
     * Type (MemorySegment)void.
     */
    static final MethodHandle TS_PACK_NODE_FREE;
    /**
     * Type (MemorySegment)void.
     */
    static final MethodHandle TS_PACK_TREE_CURSOR_FREE;
    /**
     * Type (MemorySegment)void.
     */
    static final MethodHandle TS_PACK_LANGUAGE_REGISTRY_FREE;
    /**
     * Type (MemorySegment)void. It is the last handle assigned in the second static block.
     */
    static final MethodHandle TS_PACK_DOWNLOAD_MANAGER_FREE;

    static {
        // ---- TsPack::ts_pack_detect_language_from_extension ----
        TS_PACK_DETECT_LANGUAGE_FROM_EXTENSION = LINKER.downcallHandle(
            LIB.find("ts_pack_detect_language_from_extension").or(() -> LIB.find("_ts_pack_detect_language_from_extension")).or(() -> LINKER.defaultLookup().find("ts_pack_detect_language_from_extension")).or(() -> LINKER.defaultLookup().find("_ts_pack_detect_language_from_extension"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_detect_language_from_extension (tried: ts_pack_detect_language_from_extension, _ts_pack_detect_language_from_extension). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_detect_language_from_extension_len ----
        TS_PACK_DETECT_LANGUAGE_FROM_EXTENSION_LEN = LINKER.downcallHandle(
            LIB.find("ts_pack_detect_language_from_extension_len").or(() -> LIB.find("_ts_pack_detect_language_from_extension_len")).or(() -> LINKER.defaultLookup().find("ts_pack_detect_language_from_extension_len")).or(() -> LINKER.defaultLookup().find("_ts_pack_detect_language_from_extension_len")).orElseThrow(),
            FunctionDescriptor.of(
                ValueLayout.JAVA_LONG,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_detect_language_from_path ----
        TS_PACK_DETECT_LANGUAGE_FROM_PATH = LINKER.downcallHandle(
            LIB.find("ts_pack_detect_language_from_path").or(() -> LIB.find("_ts_pack_detect_language_from_path")).or(() -> LINKER.defaultLookup().find("ts_pack_detect_language_from_path")).or(() -> LINKER.defaultLookup().find("_ts_pack_detect_language_from_path"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_detect_language_from_path (tried: ts_pack_detect_language_from_path, _ts_pack_detect_language_from_path). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_detect_language_from_path_len ----
        TS_PACK_DETECT_LANGUAGE_FROM_PATH_LEN = LINKER.downcallHandle(
            LIB.find("ts_pack_detect_language_from_path_len").or(() -> LIB.find("_ts_pack_detect_language_from_path_len")).or(() -> LINKER.defaultLookup().find("ts_pack_detect_language_from_path_len")).or(() -> LINKER.defaultLookup().find("_ts_pack_detect_language_from_path_len")).orElseThrow(),
            FunctionDescriptor.of(
                ValueLayout.JAVA_LONG,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_detect_language_from_content ----
        TS_PACK_DETECT_LANGUAGE_FROM_CONTENT = LINKER.downcallHandle(
            LIB.find("ts_pack_detect_language_from_content").or(() -> LIB.find("_ts_pack_detect_language_from_content")).or(() -> LINKER.defaultLookup().find("ts_pack_detect_language_from_content")).or(() -> LINKER.defaultLookup().find("_ts_pack_detect_language_from_content"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_detect_language_from_content (tried: ts_pack_detect_language_from_content, _ts_pack_detect_language_from_content). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_detect_language_from_content_len ----
        TS_PACK_DETECT_LANGUAGE_FROM_CONTENT_LEN = LINKER.downcallHandle(
            LIB.find("ts_pack_detect_language_from_content_len").or(() -> LIB.find("_ts_pack_detect_language_from_content_len")).or(() -> LINKER.defaultLookup().find("ts_pack_detect_language_from_content_len")).or(() -> LINKER.defaultLookup().find("_ts_pack_detect_language_from_content_len")).orElseThrow(),
            FunctionDescriptor.of(
                ValueLayout.JAVA_LONG,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_get_highlights_query ----
        TS_PACK_GET_HIGHLIGHTS_QUERY = LINKER.downcallHandle(
            LIB.find("ts_pack_get_highlights_query").or(() -> LIB.find("_ts_pack_get_highlights_query")).or(() -> LINKER.defaultLookup().find("ts_pack_get_highlights_query")).or(() -> LINKER.defaultLookup().find("_ts_pack_get_highlights_query"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_get_highlights_query (tried: ts_pack_get_highlights_query, _ts_pack_get_highlights_query). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_get_highlights_query_len ----
        TS_PACK_GET_HIGHLIGHTS_QUERY_LEN = LINKER.downcallHandle(
            LIB.find("ts_pack_get_highlights_query_len").or(() -> LIB.find("_ts_pack_get_highlights_query_len")).or(() -> LINKER.defaultLookup().find("ts_pack_get_highlights_query_len")).or(() -> LINKER.defaultLookup().find("_ts_pack_get_highlights_query_len")).orElseThrow(),
            FunctionDescriptor.of(
                ValueLayout.JAVA_LONG,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_get_injections_query ----
        TS_PACK_GET_INJECTIONS_QUERY = LINKER.downcallHandle(
            LIB.find("ts_pack_get_injections_query").or(() -> LIB.find("_ts_pack_get_injections_query")).or(() -> LINKER.defaultLookup().find("ts_pack_get_injections_query")).or(() -> LINKER.defaultLookup().find("_ts_pack_get_injections_query"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_get_injections_query (tried: ts_pack_get_injections_query, _ts_pack_get_injections_query). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_get_injections_query_len ----
        TS_PACK_GET_INJECTIONS_QUERY_LEN = LINKER.downcallHandle(
            LIB.find("ts_pack_get_injections_query_len").or(() -> LIB.find("_ts_pack_get_injections_query_len")).or(() -> LINKER.defaultLookup().find("ts_pack_get_injections_query_len")).or(() -> LINKER.defaultLookup().find("_ts_pack_get_injections_query_len")).orElseThrow(),
            FunctionDescriptor.of(
                ValueLayout.JAVA_LONG,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_get_locals_query ----
        TS_PACK_GET_LOCALS_QUERY = LINKER.downcallHandle(
            LIB.find("ts_pack_get_locals_query").or(() -> LIB.find("_ts_pack_get_locals_query")).or(() -> LINKER.defaultLookup().find("ts_pack_get_locals_query")).or(() -> LINKER.defaultLookup().find("_ts_pack_get_locals_query"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_get_locals_query (tried: ts_pack_get_locals_query, _ts_pack_get_locals_query). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_get_locals_query_len ----
        TS_PACK_GET_LOCALS_QUERY_LEN = LINKER.downcallHandle(
            LIB.find("ts_pack_get_locals_query_len").or(() -> LIB.find("_ts_pack_get_locals_query_len")).or(() -> LINKER.defaultLookup().find("ts_pack_get_locals_query_len")).or(() -> LINKER.defaultLookup().find("_ts_pack_get_locals_query_len")).orElseThrow(),
            FunctionDescriptor.of(
                ValueLayout.JAVA_LONG,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_find_references ----
        TS_PACK_FIND_REFERENCES = LINKER.downcallHandle(
            LIB.find("ts_pack_find_references").or(() -> LIB.find("_ts_pack_find_references")).or(() -> LINKER.defaultLookup().find("ts_pack_find_references")).or(() -> LINKER.defaultLookup().find("_ts_pack_find_references"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_find_references (tried: ts_pack_find_references, _ts_pack_find_references). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_get_tags_query ----
        TS_PACK_GET_TAGS_QUERY = LINKER.downcallHandle(
            LIB.find("ts_pack_get_tags_query").or(() -> LIB.find("_ts_pack_get_tags_query")).or(() -> LINKER.defaultLookup().find("ts_pack_get_tags_query")).or(() -> LINKER.defaultLookup().find("_ts_pack_get_tags_query"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_get_tags_query (tried: ts_pack_get_tags_query, _ts_pack_get_tags_query). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_get_tags_query_len ----
        TS_PACK_GET_TAGS_QUERY_LEN = LINKER.downcallHandle(
            LIB.find("ts_pack_get_tags_query_len").or(() -> LIB.find("_ts_pack_get_tags_query_len")).or(() -> LINKER.defaultLookup().find("ts_pack_get_tags_query_len")).or(() -> LINKER.defaultLookup().find("_ts_pack_get_tags_query_len")).orElseThrow(),
            FunctionDescriptor.of(
                ValueLayout.JAVA_LONG,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_get_language ----
        TS_PACK_GET_LANGUAGE = LINKER.downcallHandle(
            LIB.find("ts_pack_get_language").or(() -> LIB.find("_ts_pack_get_language")).or(() -> LINKER.defaultLookup().find("ts_pack_get_language")).or(() -> LINKER.defaultLookup().find("_ts_pack_get_language"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_get_language (tried: ts_pack_get_language, _ts_pack_get_language). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_get_parser ----
        TS_PACK_GET_PARSER = LINKER.downcallHandle(
            LIB.find("ts_pack_get_parser").or(() -> LIB.find("_ts_pack_get_parser")).or(() -> LINKER.defaultLookup().find("ts_pack_get_parser")).or(() -> LINKER.defaultLookup().find("_ts_pack_get_parser"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_get_parser (tried: ts_pack_get_parser, _ts_pack_get_parser). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_detect_language ----
        TS_PACK_DETECT_LANGUAGE = LINKER.downcallHandle(
            LIB.find("ts_pack_detect_language").or(() -> LIB.find("_ts_pack_detect_language")).or(() -> LINKER.defaultLookup().find("ts_pack_detect_language")).or(() -> LINKER.defaultLookup().find("_ts_pack_detect_language"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_detect_language (tried: ts_pack_detect_language, _ts_pack_detect_language). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_detect_language_len ----
        TS_PACK_DETECT_LANGUAGE_LEN = LINKER.downcallHandle(
            LIB.find("ts_pack_detect_language_len").or(() -> LIB.find("_ts_pack_detect_language_len")).or(() -> LINKER.defaultLookup().find("ts_pack_detect_language_len")).or(() -> LINKER.defaultLookup().find("_ts_pack_detect_language_len")).orElseThrow(),
            FunctionDescriptor.of(
                ValueLayout.JAVA_LONG,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_available_languages ----
        TS_PACK_AVAILABLE_LANGUAGES = LINKER.downcallHandle(
            LIB.find("ts_pack_available_languages").or(() -> LIB.find("_ts_pack_available_languages")).or(() -> LINKER.defaultLookup().find("ts_pack_available_languages")).or(() -> LINKER.defaultLookup().find("_ts_pack_available_languages"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_available_languages (tried: ts_pack_available_languages, _ts_pack_available_languages). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_has_language ----
        TS_PACK_HAS_LANGUAGE = LINKER.downcallHandle(
            LIB.find("ts_pack_has_language").or(() -> LIB.find("_ts_pack_has_language")).or(() -> LINKER.defaultLookup().find("ts_pack_has_language")).or(() -> LINKER.defaultLookup().find("_ts_pack_has_language"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_has_language (tried: ts_pack_has_language, _ts_pack_has_language). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_language_count ----
        TS_PACK_LANGUAGE_COUNT = LINKER.downcallHandle(
            LIB.find("ts_pack_language_count").or(() -> LIB.find("_ts_pack_language_count")).or(() -> LINKER.defaultLookup().find("ts_pack_language_count")).or(() -> LINKER.defaultLookup().find("_ts_pack_language_count"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_language_count (tried: ts_pack_language_count, _ts_pack_language_count). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.JAVA_LONG
            )
        );

        // ---- TsPack::ts_pack_process ----
        TS_PACK_PROCESS = LINKER.downcallHandle(
            LIB.find("ts_pack_process").or(() -> LIB.find("_ts_pack_process")).or(() -> LINKER.defaultLookup().find("ts_pack_process")).or(() -> LINKER.defaultLookup().find("_ts_pack_process"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_process (tried: ts_pack_process, _ts_pack_process). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_init ----
        TS_PACK_INIT = LINKER.downcallHandle(
            LIB.find("ts_pack_init").or(() -> LIB.find("_ts_pack_init")).or(() -> LINKER.defaultLookup().find("ts_pack_init")).or(() -> LINKER.defaultLookup().find("_ts_pack_init"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_init (tried: ts_pack_init, _ts_pack_init). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.ofVoid(
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_configure ----
        TS_PACK_CONFIGURE = LINKER.downcallHandle(
            LIB.find("ts_pack_configure").or(() -> LIB.find("_ts_pack_configure")).or(() -> LINKER.defaultLookup().find("ts_pack_configure")).or(() -> LINKER.defaultLookup().find("_ts_pack_configure"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_configure (tried: ts_pack_configure, _ts_pack_configure). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.ofVoid(
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_download ----
        TS_PACK_DOWNLOAD = LINKER.downcallHandle(
            LIB.find("ts_pack_download").or(() -> LIB.find("_ts_pack_download")).or(() -> LINKER.defaultLookup().find("ts_pack_download")).or(() -> LINKER.defaultLookup().find("_ts_pack_download"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_download (tried: ts_pack_download, _ts_pack_download). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.JAVA_LONG,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_download_all ----
        TS_PACK_DOWNLOAD_ALL = LINKER.downcallHandle(
            LIB.find("ts_pack_download_all").or(() -> LIB.find("_ts_pack_download_all")).or(() -> LINKER.defaultLookup().find("ts_pack_download_all")).or(() -> LINKER.defaultLookup().find("_ts_pack_download_all"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_download_all (tried: ts_pack_download_all, _ts_pack_download_all). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.JAVA_LONG
            )
        );

        // ---- TsPack::ts_pack_download_group ----
        TS_PACK_DOWNLOAD_GROUP = LINKER.downcallHandle(
            LIB.find("ts_pack_download_group").or(() -> LIB.find("_ts_pack_download_group")).or(() -> LINKER.defaultLookup().find("ts_pack_download_group")).or(() -> LINKER.defaultLookup().find("_ts_pack_download_group"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_download_group (tried: ts_pack_download_group, _ts_pack_download_group). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.JAVA_LONG,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_manifest_languages ----
        TS_PACK_MANIFEST_LANGUAGES = LINKER.downcallHandle(
            LIB.find("ts_pack_manifest_languages").or(() -> LIB.find("_ts_pack_manifest_languages")).or(() -> LINKER.defaultLookup().find("ts_pack_manifest_languages")).or(() -> LINKER.defaultLookup().find("_ts_pack_manifest_languages"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_manifest_languages (tried: ts_pack_manifest_languages, _ts_pack_manifest_languages). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_downloaded_languages ----
        TS_PACK_DOWNLOADED_LANGUAGES = LINKER.downcallHandle(
            LIB.find("ts_pack_downloaded_languages").or(() -> LIB.find("_ts_pack_downloaded_languages")).or(() -> LINKER.defaultLookup().find("ts_pack_downloaded_languages")).or(() -> LINKER.defaultLookup().find("_ts_pack_downloaded_languages"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_downloaded_languages (tried: ts_pack_downloaded_languages, _ts_pack_downloaded_languages). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_clean_cache ----
        TS_PACK_CLEAN_CACHE = LINKER.downcallHandle(
            LIB.find("ts_pack_clean_cache").or(() -> LIB.find("_ts_pack_clean_cache")).or(() -> LINKER.defaultLookup().find("ts_pack_clean_cache")).or(() -> LINKER.defaultLookup().find("_ts_pack_clean_cache"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_clean_cache (tried: ts_pack_clean_cache, _ts_pack_clean_cache). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.ofVoid(
            )
        );

        // ---- TsPack::ts_pack_cache_dir ----
        TS_PACK_CACHE_DIR = LINKER.downcallHandle(
            LIB.find("ts_pack_cache_dir").or(() -> LIB.find("_ts_pack_cache_dir")).or(() -> LINKER.defaultLookup().find("ts_pack_cache_dir")).or(() -> LINKER.defaultLookup().find("_ts_pack_cache_dir"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_cache_dir (tried: ts_pack_cache_dir, _ts_pack_cache_dir). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_cache_dir_len ----
        TS_PACK_CACHE_DIR_LEN = LINKER.downcallHandle(
            LIB.find("ts_pack_cache_dir_len").or(() -> LIB.find("_ts_pack_cache_dir_len")).or(() -> LINKER.defaultLookup().find("ts_pack_cache_dir_len")).or(() -> LINKER.defaultLookup().find("_ts_pack_cache_dir_len")).orElseThrow(),
            FunctionDescriptor.of(
                ValueLayout.JAVA_LONG
            )
        );

        // ---- TsPack::ts_pack_free_string ----
        TS_PACK_FREE_STRING = LINKER.downcallHandle(
            LIB.find("ts_pack_free_string").or(() -> LIB.find("_ts_pack_free_string")).or(() -> LINKER.defaultLookup().find("ts_pack_free_string")).or(() -> LINKER.defaultLookup().find("_ts_pack_free_string")).orElseThrow(),
            FunctionDescriptor.ofVoid(
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_free_bytes ----
        TS_PACK_FREE_BYTES = LINKER.downcallHandle(
            LIB.find("ts_pack_free_bytes").or(() -> LIB.find("_ts_pack_free_bytes")).or(() -> LINKER.defaultLookup().find("ts_pack_free_bytes")).or(() -> LINKER.defaultLookup().find("_ts_pack_free_bytes")).orElseThrow(),
            FunctionDescriptor.ofVoid(
                ValueLayout.ADDRESS,
                ValueLayout.JAVA_LONG,
                ValueLayout.JAVA_LONG
            )
        );

        // ---- TsPack::ts_pack_parser_new ----
        TS_PACK_PARSER_NEW = LINKER.downcallHandle(
            LIB.find("ts_pack_parser_new").or(() -> LIB.find("_ts_pack_parser_new")).or(() -> LINKER.defaultLookup().find("ts_pack_parser_new")).or(() -> LINKER.defaultLookup().find("_ts_pack_parser_new"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_parser_new (tried: ts_pack_parser_new, _ts_pack_parser_new). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_parser_set_language ----
        TS_PACK_PARSER_SET_LANGUAGE = LINKER.downcallHandle(
            LIB.find("ts_pack_parser_set_language").or(() -> LIB.find("_ts_pack_parser_set_language")).or(() -> LINKER.defaultLookup().find("ts_pack_parser_set_language")).or(() -> LINKER.defaultLookup().find("_ts_pack_parser_set_language"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_parser_set_language (tried: ts_pack_parser_set_language, _ts_pack_parser_set_language). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.ofVoid(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_parser_parse ----
        TS_PACK_PARSER_PARSE = LINKER.downcallHandle(
            LIB.find("ts_pack_parser_parse").or(() -> LIB.find("_ts_pack_parser_parse")).or(() -> LINKER.defaultLookup().find("ts_pack_parser_parse")).or(() -> LINKER.defaultLookup().find("_ts_pack_parser_parse"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_parser_parse (tried: ts_pack_parser_parse, _ts_pack_parser_parse). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_parser_parse_bytes ----
        TS_PACK_PARSER_PARSE_BYTES = LINKER.downcallHandle(
            LIB.find("ts_pack_parser_parse_bytes").or(() -> LIB.find("_ts_pack_parser_parse_bytes")).or(() -> LINKER.defaultLookup().find("ts_pack_parser_parse_bytes")).or(() -> LINKER.defaultLookup().find("_ts_pack_parser_parse_bytes"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_parser_parse_bytes (tried: ts_pack_parser_parse_bytes, _ts_pack_parser_parse_bytes). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.JAVA_LONG
            )
        );

        // ---- TsPack::ts_pack_parser_reset ----
        TS_PACK_PARSER_RESET = LINKER.downcallHandle(
            LIB.find("ts_pack_parser_reset").or(() -> LIB.find("_ts_pack_parser_reset")).or(() -> LINKER.defaultLookup().find("ts_pack_parser_reset")).or(() -> LINKER.defaultLookup().find("_ts_pack_parser_reset"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_parser_reset (tried: ts_pack_parser_reset, _ts_pack_parser_reset). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.ofVoid(
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_tree_root_node ----
        TS_PACK_TREE_ROOT_NODE = LINKER.downcallHandle(
            LIB.find("ts_pack_tree_root_node").or(() -> LIB.find("_ts_pack_tree_root_node")).or(() -> LINKER.defaultLookup().find("ts_pack_tree_root_node")).or(() -> LINKER.defaultLookup().find("_ts_pack_tree_root_node"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_tree_root_node (tried: ts_pack_tree_root_node, _ts_pack_tree_root_node). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_tree_walk ----
        TS_PACK_TREE_WALK = LINKER.downcallHandle(
            LIB.find("ts_pack_tree_walk").or(() -> LIB.find("_ts_pack_tree_walk")).or(() -> LINKER.defaultLookup().find("ts_pack_tree_walk")).or(() -> LINKER.defaultLookup().find("_ts_pack_tree_walk"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_tree_walk (tried: ts_pack_tree_walk, _ts_pack_tree_walk). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_node_clone ----
        TS_PACK_NODE_CLONE = LINKER.downcallHandle(
            LIB.find("ts_pack_node_clone").or(() -> LIB.find("_ts_pack_node_clone")).or(() -> LINKER.defaultLookup().find("ts_pack_node_clone")).or(() -> LINKER.defaultLookup().find("_ts_pack_node_clone"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_node_clone (tried: ts_pack_node_clone, _ts_pack_node_clone). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_node_kind ----
        TS_PACK_NODE_KIND = LINKER.downcallHandle(
            LIB.find("ts_pack_node_kind").or(() -> LIB.find("_ts_pack_node_kind")).or(() -> LINKER.defaultLookup().find("ts_pack_node_kind")).or(() -> LINKER.defaultLookup().find("_ts_pack_node_kind"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_node_kind (tried: ts_pack_node_kind, _ts_pack_node_kind). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_node_kind_id ----
        TS_PACK_NODE_KIND_ID = LINKER.downcallHandle(
            LIB.find("ts_pack_node_kind_id").or(() -> LIB.find("_ts_pack_node_kind_id")).or(() -> LINKER.defaultLookup().find("ts_pack_node_kind_id")).or(() -> LINKER.defaultLookup().find("_ts_pack_node_kind_id"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_node_kind_id (tried: ts_pack_node_kind_id, _ts_pack_node_kind_id). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.JAVA_SHORT,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_node_start_byte ----
        TS_PACK_NODE_START_BYTE = LINKER.downcallHandle(
            LIB.find("ts_pack_node_start_byte").or(() -> LIB.find("_ts_pack_node_start_byte")).or(() -> LINKER.defaultLookup().find("ts_pack_node_start_byte")).or(() -> LINKER.defaultLookup().find("_ts_pack_node_start_byte"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_node_start_byte (tried: ts_pack_node_start_byte, _ts_pack_node_start_byte). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.JAVA_LONG,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_node_end_byte ----
        TS_PACK_NODE_END_BYTE = LINKER.downcallHandle(
            LIB.find("ts_pack_node_end_byte").or(() -> LIB.find("_ts_pack_node_end_byte")).or(() -> LINKER.defaultLookup().find("ts_pack_node_end_byte")).or(() -> LINKER.defaultLookup().find("_ts_pack_node_end_byte"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_node_end_byte (tried: ts_pack_node_end_byte, _ts_pack_node_end_byte). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.JAVA_LONG,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_node_byte_range ----
        TS_PACK_NODE_BYTE_RANGE = LINKER.downcallHandle(
            LIB.find("ts_pack_node_byte_range").or(() -> LIB.find("_ts_pack_node_byte_range")).or(() -> LINKER.defaultLookup().find("ts_pack_node_byte_range")).or(() -> LINKER.defaultLookup().find("_ts_pack_node_byte_range"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_node_byte_range (tried: ts_pack_node_byte_range, _ts_pack_node_byte_range). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_node_start_position ----
        TS_PACK_NODE_START_POSITION = LINKER.downcallHandle(
            LIB.find("ts_pack_node_start_position").or(() -> LIB.find("_ts_pack_node_start_position")).or(() -> LINKER.defaultLookup().find("ts_pack_node_start_position")).or(() -> LINKER.defaultLookup().find("_ts_pack_node_start_position"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_node_start_position (tried: ts_pack_node_start_position, _ts_pack_node_start_position). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_node_end_position ----
        TS_PACK_NODE_END_POSITION = LINKER.downcallHandle(
            LIB.find("ts_pack_node_end_position").or(() -> LIB.find("_ts_pack_node_end_position")).or(() -> LINKER.defaultLookup().find("ts_pack_node_end_position")).or(() -> LINKER.defaultLookup().find("_ts_pack_node_end_position"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_node_end_position (tried: ts_pack_node_end_position, _ts_pack_node_end_position). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_node_is_named ----
        TS_PACK_NODE_IS_NAMED = LINKER.downcallHandle(
            LIB.find("ts_pack_node_is_named").or(() -> LIB.find("_ts_pack_node_is_named")).or(() -> LINKER.defaultLookup().find("ts_pack_node_is_named")).or(() -> LINKER.defaultLookup().find("_ts_pack_node_is_named"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_node_is_named (tried: ts_pack_node_is_named, _ts_pack_node_is_named). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_node_is_error ----
        TS_PACK_NODE_IS_ERROR = LINKER.downcallHandle(
            LIB.find("ts_pack_node_is_error").or(() -> LIB.find("_ts_pack_node_is_error")).or(() -> LINKER.defaultLookup().find("ts_pack_node_is_error")).or(() -> LINKER.defaultLookup().find("_ts_pack_node_is_error"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_node_is_error (tried: ts_pack_node_is_error, _ts_pack_node_is_error). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_node_is_missing ----
        TS_PACK_NODE_IS_MISSING = LINKER.downcallHandle(
            LIB.find("ts_pack_node_is_missing").or(() -> LIB.find("_ts_pack_node_is_missing")).or(() -> LINKER.defaultLookup().find("ts_pack_node_is_missing")).or(() -> LINKER.defaultLookup().find("_ts_pack_node_is_missing"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_node_is_missing (tried: ts_pack_node_is_missing, _ts_pack_node_is_missing). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_node_is_extra ----
        TS_PACK_NODE_IS_EXTRA = LINKER.downcallHandle(
            LIB.find("ts_pack_node_is_extra").or(() -> LIB.find("_ts_pack_node_is_extra")).or(() -> LINKER.defaultLookup().find("ts_pack_node_is_extra")).or(() -> LINKER.defaultLookup().find("_ts_pack_node_is_extra"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_node_is_extra (tried: ts_pack_node_is_extra, _ts_pack_node_is_extra). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_node_has_error ----
        TS_PACK_NODE_HAS_ERROR = LINKER.downcallHandle(
            LIB.find("ts_pack_node_has_error").or(() -> LIB.find("_ts_pack_node_has_error")).or(() -> LINKER.defaultLookup().find("ts_pack_node_has_error")).or(() -> LINKER.defaultLookup().find("_ts_pack_node_has_error"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_node_has_error (tried: ts_pack_node_has_error, _ts_pack_node_has_error). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_node_parent ----
        TS_PACK_NODE_PARENT = LINKER.downcallHandle(
            LIB.find("ts_pack_node_parent").or(() -> LIB.find("_ts_pack_node_parent")).or(() -> LINKER.defaultLookup().find("ts_pack_node_parent")).or(() -> LINKER.defaultLookup().find("_ts_pack_node_parent"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_node_parent (tried: ts_pack_node_parent, _ts_pack_node_parent). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_node_child ----
        TS_PACK_NODE_CHILD = LINKER.downcallHandle(
            LIB.find("ts_pack_node_child").or(() -> LIB.find("_ts_pack_node_child")).or(() -> LINKER.defaultLookup().find("ts_pack_node_child")).or(() -> LINKER.defaultLookup().find("_ts_pack_node_child"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_node_child (tried: ts_pack_node_child, _ts_pack_node_child). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.JAVA_INT
            )
        );

        // ---- TsPack::ts_pack_node_child_count ----
        TS_PACK_NODE_CHILD_COUNT = LINKER.downcallHandle(
            LIB.find("ts_pack_node_child_count").or(() -> LIB.find("_ts_pack_node_child_count")).or(() -> LINKER.defaultLookup().find("ts_pack_node_child_count")).or(() -> LINKER.defaultLookup().find("_ts_pack_node_child_count"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_node_child_count (tried: ts_pack_node_child_count, _ts_pack_node_child_count). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.JAVA_LONG,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_node_named_child ----
        TS_PACK_NODE_NAMED_CHILD = LINKER.downcallHandle(
            LIB.find("ts_pack_node_named_child").or(() -> LIB.find("_ts_pack_node_named_child")).or(() -> LINKER.defaultLookup().find("ts_pack_node_named_child")).or(() -> LINKER.defaultLookup().find("_ts_pack_node_named_child"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_node_named_child (tried: ts_pack_node_named_child, _ts_pack_node_named_child). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.JAVA_INT
            )
        );

        // ---- TsPack::ts_pack_node_named_child_count ----
        TS_PACK_NODE_NAMED_CHILD_COUNT = LINKER.downcallHandle(
            LIB.find("ts_pack_node_named_child_count").or(() -> LIB.find("_ts_pack_node_named_child_count")).or(() -> LINKER.defaultLookup().find("ts_pack_node_named_child_count")).or(() -> LINKER.defaultLookup().find("_ts_pack_node_named_child_count"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_node_named_child_count (tried: ts_pack_node_named_child_count, _ts_pack_node_named_child_count). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.JAVA_LONG,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_node_child_by_field_name ----
        TS_PACK_NODE_CHILD_BY_FIELD_NAME = LINKER.downcallHandle(
            LIB.find("ts_pack_node_child_by_field_name").or(() -> LIB.find("_ts_pack_node_child_by_field_name")).or(() -> LINKER.defaultLookup().find("ts_pack_node_child_by_field_name")).or(() -> LINKER.defaultLookup().find("_ts_pack_node_child_by_field_name"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_node_child_by_field_name (tried: ts_pack_node_child_by_field_name, _ts_pack_node_child_by_field_name). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_node_to_sexp ----
        TS_PACK_NODE_TO_SEXP = LINKER.downcallHandle(
            LIB.find("ts_pack_node_to_sexp").or(() -> LIB.find("_ts_pack_node_to_sexp")).or(() -> LINKER.defaultLookup().find("ts_pack_node_to_sexp")).or(() -> LINKER.defaultLookup().find("_ts_pack_node_to_sexp"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_node_to_sexp (tried: ts_pack_node_to_sexp, _ts_pack_node_to_sexp). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_node_walk ----
        TS_PACK_NODE_WALK = LINKER.downcallHandle(
            LIB.find("ts_pack_node_walk").or(() -> LIB.find("_ts_pack_node_walk")).or(() -> LINKER.defaultLookup().find("ts_pack_node_walk")).or(() -> LINKER.defaultLookup().find("_ts_pack_node_walk"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_node_walk (tried: ts_pack_node_walk, _ts_pack_node_walk). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_tree_cursor_node ----
        TS_PACK_TREE_CURSOR_NODE = LINKER.downcallHandle(
            LIB.find("ts_pack_tree_cursor_node").or(() -> LIB.find("_ts_pack_tree_cursor_node")).or(() -> LINKER.defaultLookup().find("ts_pack_tree_cursor_node")).or(() -> LINKER.defaultLookup().find("_ts_pack_tree_cursor_node"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_tree_cursor_node (tried: ts_pack_tree_cursor_node, _ts_pack_tree_cursor_node). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_tree_cursor_goto_first_child ----
        TS_PACK_TREE_CURSOR_GOTO_FIRST_CHILD = LINKER.downcallHandle(
            LIB.find("ts_pack_tree_cursor_goto_first_child").or(() -> LIB.find("_ts_pack_tree_cursor_goto_first_child")).or(() -> LINKER.defaultLookup().find("ts_pack_tree_cursor_goto_first_child")).or(() -> LINKER.defaultLookup().find("_ts_pack_tree_cursor_goto_first_child"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_tree_cursor_goto_first_child (tried: ts_pack_tree_cursor_goto_first_child, _ts_pack_tree_cursor_goto_first_child). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_tree_cursor_goto_parent ----
        TS_PACK_TREE_CURSOR_GOTO_PARENT = LINKER.downcallHandle(
            LIB.find("ts_pack_tree_cursor_goto_parent").or(() -> LIB.find("_ts_pack_tree_cursor_goto_parent")).or(() -> LINKER.defaultLookup().find("ts_pack_tree_cursor_goto_parent")).or(() -> LINKER.defaultLookup().find("_ts_pack_tree_cursor_goto_parent"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_tree_cursor_goto_parent (tried: ts_pack_tree_cursor_goto_parent, _ts_pack_tree_cursor_goto_parent). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_tree_cursor_goto_next_sibling ----
        TS_PACK_TREE_CURSOR_GOTO_NEXT_SIBLING = LINKER.downcallHandle(
            LIB.find("ts_pack_tree_cursor_goto_next_sibling").or(() -> LIB.find("_ts_pack_tree_cursor_goto_next_sibling")).or(() -> LINKER.defaultLookup().find("ts_pack_tree_cursor_goto_next_sibling")).or(() -> LINKER.defaultLookup().find("_ts_pack_tree_cursor_goto_next_sibling"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_tree_cursor_goto_next_sibling (tried: ts_pack_tree_cursor_goto_next_sibling, _ts_pack_tree_cursor_goto_next_sibling). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_tree_cursor_field_name ----
        TS_PACK_TREE_CURSOR_FIELD_NAME = LINKER.downcallHandle(
            LIB.find("ts_pack_tree_cursor_field_name").or(() -> LIB.find("_ts_pack_tree_cursor_field_name")).or(() -> LINKER.defaultLookup().find("ts_pack_tree_cursor_field_name")).or(() -> LINKER.defaultLookup().find("_ts_pack_tree_cursor_field_name"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_tree_cursor_field_name (tried: ts_pack_tree_cursor_field_name, _ts_pack_tree_cursor_field_name). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_language_registry_new ----
        TS_PACK_LANGUAGE_REGISTRY_NEW = LINKER.downcallHandle(
            LIB.find("ts_pack_language_registry_new").or(() -> LIB.find("_ts_pack_language_registry_new")).or(() -> LINKER.defaultLookup().find("ts_pack_language_registry_new")).or(() -> LINKER.defaultLookup().find("_ts_pack_language_registry_new"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_language_registry_new (tried: ts_pack_language_registry_new, _ts_pack_language_registry_new). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_language_registry_get_language ----
        TS_PACK_LANGUAGE_REGISTRY_GET_LANGUAGE = LINKER.downcallHandle(
            LIB.find("ts_pack_language_registry_get_language").or(() -> LIB.find("_ts_pack_language_registry_get_language")).or(() -> LINKER.defaultLookup().find("ts_pack_language_registry_get_language")).or(() -> LINKER.defaultLookup().find("_ts_pack_language_registry_get_language"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_language_registry_get_language (tried: ts_pack_language_registry_get_language, _ts_pack_language_registry_get_language). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_language_registry_available_languages ----
        TS_PACK_LANGUAGE_REGISTRY_AVAILABLE_LANGUAGES = LINKER.downcallHandle(
            LIB.find("ts_pack_language_registry_available_languages").or(() -> LIB.find("_ts_pack_language_registry_available_languages")).or(() -> LINKER.defaultLookup().find("ts_pack_language_registry_available_languages")).or(() -> LINKER.defaultLookup().find("_ts_pack_language_registry_available_languages"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_language_registry_available_languages (tried: ts_pack_language_registry_available_languages, _ts_pack_language_registry_available_languages). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_language_registry_has_parser ----
        TS_PACK_LANGUAGE_REGISTRY_HAS_PARSER = LINKER.downcallHandle(
            LIB.find("ts_pack_language_registry_has_parser").or(() -> LIB.find("_ts_pack_language_registry_has_parser")).or(() -> LINKER.defaultLookup().find("ts_pack_language_registry_has_parser")).or(() -> LINKER.defaultLookup().find("_ts_pack_language_registry_has_parser"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_language_registry_has_parser (tried: ts_pack_language_registry_has_parser, _ts_pack_language_registry_has_parser). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_language_registry_has_language ----
        TS_PACK_LANGUAGE_REGISTRY_HAS_LANGUAGE = LINKER.downcallHandle(
            LIB.find("ts_pack_language_registry_has_language").or(() -> LIB.find("_ts_pack_language_registry_has_language")).or(() -> LINKER.defaultLookup().find("ts_pack_language_registry_has_language")).or(() -> LINKER.defaultLookup().find("_ts_pack_language_registry_has_language"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_language_registry_has_language (tried: ts_pack_language_registry_has_language, _ts_pack_language_registry_has_language). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_language_registry_language_count ----
        TS_PACK_LANGUAGE_REGISTRY_LANGUAGE_COUNT = LINKER.downcallHandle(
            LIB.find("ts_pack_language_registry_language_count").or(() -> LIB.find("_ts_pack_language_registry_language_count")).or(() -> LINKER.defaultLookup().find("ts_pack_language_registry_language_count")).or(() -> LINKER.defaultLookup().find("_ts_pack_language_registry_language_count"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_language_registry_language_count (tried: ts_pack_language_registry_language_count, _ts_pack_language_registry_language_count). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.JAVA_LONG,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_language_registry_process ----
        TS_PACK_LANGUAGE_REGISTRY_PROCESS = LINKER.downcallHandle(
            LIB.find("ts_pack_language_registry_process").or(() -> LIB.find("_ts_pack_language_registry_process")).or(() -> LINKER.defaultLookup().find("ts_pack_language_registry_process")).or(() -> LINKER.defaultLookup().find("_ts_pack_language_registry_process"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_language_registry_process (tried: ts_pack_language_registry_process, _ts_pack_language_registry_process). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_download_manager_new ----
        TS_PACK_DOWNLOAD_MANAGER_NEW = LINKER.downcallHandle(
            LIB.find("ts_pack_download_manager_new").or(() -> LIB.find("_ts_pack_download_manager_new")).or(() -> LINKER.defaultLookup().find("ts_pack_download_manager_new")).or(() -> LINKER.defaultLookup().find("_ts_pack_download_manager_new"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_download_manager_new (tried: ts_pack_download_manager_new, _ts_pack_download_manager_new). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_download_manager_installed_languages ----
        TS_PACK_DOWNLOAD_MANAGER_INSTALLED_LANGUAGES = LINKER.downcallHandle(
            LIB.find("ts_pack_download_manager_installed_languages").or(() -> LIB.find("_ts_pack_download_manager_installed_languages")).or(() -> LINKER.defaultLookup().find("ts_pack_download_manager_installed_languages")).or(() -> LINKER.defaultLookup().find("_ts_pack_download_manager_installed_languages"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_download_manager_installed_languages (tried: ts_pack_download_manager_installed_languages, _ts_pack_download_manager_installed_languages). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_download_manager_download_all_best_effort ----
        TS_PACK_DOWNLOAD_MANAGER_DOWNLOAD_ALL_BEST_EFFORT = LINKER.downcallHandle(
            LIB.find("ts_pack_download_manager_download_all_best_effort").or(() -> LIB.find("_ts_pack_download_manager_download_all_best_effort")).or(() -> LINKER.defaultLookup().find("ts_pack_download_manager_download_all_best_effort")).or(() -> LINKER.defaultLookup().find("_ts_pack_download_manager_download_all_best_effort"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_download_manager_download_all_best_effort (tried: ts_pack_download_manager_download_all_best_effort, _ts_pack_download_manager_download_all_best_effort). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.of(
                ValueLayout.JAVA_LONG,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_download_manager_clean_cache ----
        TS_PACK_DOWNLOAD_MANAGER_CLEAN_CACHE = LINKER.downcallHandle(
            LIB.find("ts_pack_download_manager_clean_cache").or(() -> LIB.find("_ts_pack_download_manager_clean_cache")).or(() -> LINKER.defaultLookup().find("ts_pack_download_manager_clean_cache")).or(() -> LINKER.defaultLookup().find("_ts_pack_download_manager_clean_cache"))
                    .orElseThrow(() -> new ExceptionInInitializerError(
                        "Native symbol not found: ts_pack_download_manager_clean_cache (tried: ts_pack_download_manager_clean_cache, _ts_pack_download_manager_clean_cache). Ensure the native library was compiled with this function exported. " +
                        "If this is an optional feature, check that all required features are enabled.")),
            FunctionDescriptor.ofVoid(
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_last_error_code ----
        TS_PACK_LAST_ERROR_CODE = LIB.find("ts_pack_last_error_code")
            .map(segment -> LINKER.downcallHandle(
                segment,
                FunctionDescriptor.of(
                    ValueLayout.JAVA_INT
                )
            ))
            .orElse(null);

        // ---- TsPack::ts_pack_last_error_context ----
        TS_PACK_LAST_ERROR_CONTEXT = LIB.find("ts_pack_last_error_context")
            .map(segment -> LINKER.downcallHandle(
                segment,
                FunctionDescriptor.of(
                    ValueLayout.ADDRESS
                )
            ))
            .orElse(null);

        // ---- TsPack::ts_pack_language_free ----
        TS_PACK_LANGUAGE_FREE = LINKER.downcallHandle(
            LIB.find("ts_pack_language_free").or(() -> LIB.find("_ts_pack_language_free")).or(() -> LINKER.defaultLookup().find("ts_pack_language_free")).or(() -> LINKER.defaultLookup().find("_ts_pack_language_free")).orElseThrow(),
            FunctionDescriptor.ofVoid(
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_parser_free ----
        TS_PACK_PARSER_FREE = LINKER.downcallHandle(
            LIB.find("ts_pack_parser_free").or(() -> LIB.find("_ts_pack_parser_free")).or(() -> LINKER.defaultLookup().find("ts_pack_parser_free")).or(() -> LINKER.defaultLookup().find("_ts_pack_parser_free")).orElseThrow(),
            FunctionDescriptor.ofVoid(
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_process_result_to_json ----
        TS_PACK_PROCESS_RESULT_TO_JSON = LIB.find("ts_pack_process_result_to_json")
            .map(segment -> LINKER.downcallHandle(
                segment,
                FunctionDescriptor.of(
                    ValueLayout.ADDRESS,
                    ValueLayout.ADDRESS
                )
            ))
            .orElse(null);

        // ---- TsPack::ts_pack_process_result_free ----
        TS_PACK_PROCESS_RESULT_FREE = LINKER.downcallHandle(
            LIB.find("ts_pack_process_result_free").or(() -> LIB.find("_ts_pack_process_result_free")).or(() -> LINKER.defaultLookup().find("ts_pack_process_result_free")).or(() -> LINKER.defaultLookup().find("_ts_pack_process_result_free")).orElseThrow(),
            FunctionDescriptor.ofVoid(
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_process_config_from_json ----
        TS_PACK_PROCESS_CONFIG_FROM_JSON = LINKER.downcallHandle(
            LIB.find("ts_pack_process_config_from_json").or(() -> LIB.find("_ts_pack_process_config_from_json")).or(() -> LINKER.defaultLookup().find("ts_pack_process_config_from_json")).or(() -> LINKER.defaultLookup().find("_ts_pack_process_config_from_json")).orElseThrow(),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_process_config_free ----
        TS_PACK_PROCESS_CONFIG_FREE = LINKER.downcallHandle(
            LIB.find("ts_pack_process_config_free").or(() -> LIB.find("_ts_pack_process_config_free")).or(() -> LINKER.defaultLookup().find("ts_pack_process_config_free")).or(() -> LINKER.defaultLookup().find("_ts_pack_process_config_free")).orElseThrow(),
            FunctionDescriptor.ofVoid(
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_pack_config_from_json ----
        TS_PACK_PACK_CONFIG_FROM_JSON = LINKER.downcallHandle(
            LIB.find("ts_pack_pack_config_from_json").or(() -> LIB.find("_ts_pack_pack_config_from_json")).or(() -> LINKER.defaultLookup().find("ts_pack_pack_config_from_json")).or(() -> LINKER.defaultLookup().find("_ts_pack_pack_config_from_json")).orElseThrow(),
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_pack_config_free ----
        TS_PACK_PACK_CONFIG_FREE = LINKER.downcallHandle(
            LIB.find("ts_pack_pack_config_free").or(() -> LIB.find("_ts_pack_pack_config_free")).or(() -> LINKER.defaultLookup().find("ts_pack_pack_config_free")).or(() -> LINKER.defaultLookup().find("_ts_pack_pack_config_free")).orElseThrow(),
            FunctionDescriptor.ofVoid(
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_byte_range_to_json ----
        TS_PACK_BYTE_RANGE_TO_JSON = LIB.find("ts_pack_byte_range_to_json")
            .map(segment -> LINKER.downcallHandle(
                segment,
                FunctionDescriptor.of(
                    ValueLayout.ADDRESS,
                    ValueLayout.ADDRESS
                )
            ))
            .orElse(null);

        // ---- TsPack::ts_pack_byte_range_free ----
        TS_PACK_BYTE_RANGE_FREE = LINKER.downcallHandle(
            LIB.find("ts_pack_byte_range_free").or(() -> LIB.find("_ts_pack_byte_range_free")).or(() -> LINKER.defaultLookup().find("ts_pack_byte_range_free")).or(() -> LINKER.defaultLookup().find("_ts_pack_byte_range_free")).orElseThrow(),
            FunctionDescriptor.ofVoid(
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_point_to_json ----
        TS_PACK_POINT_TO_JSON = LIB.find("ts_pack_point_to_json")
            .map(segment -> LINKER.downcallHandle(
                segment,
                FunctionDescriptor.of(
                    ValueLayout.ADDRESS,
                    ValueLayout.ADDRESS
                )
            ))
            .orElse(null);

        // ---- TsPack::ts_pack_point_free ----
        TS_PACK_POINT_FREE = LINKER.downcallHandle(
            LIB.find("ts_pack_point_free").or(() -> LIB.find("_ts_pack_point_free")).or(() -> LINKER.defaultLookup().find("ts_pack_point_free")).or(() -> LINKER.defaultLookup().find("_ts_pack_point_free")).orElseThrow(),
            FunctionDescriptor.ofVoid(
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_tree_free ----
        TS_PACK_TREE_FREE = LINKER.downcallHandle(
            LIB.find("ts_pack_tree_free").or(() -> LIB.find("_ts_pack_tree_free")).or(() -> LINKER.defaultLookup().find("ts_pack_tree_free")).or(() -> LINKER.defaultLookup().find("_ts_pack_tree_free")).orElseThrow(),
            FunctionDescriptor.ofVoid(
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_node_free ----
        TS_PACK_NODE_FREE = LINKER.downcallHandle(
            LIB.find("ts_pack_node_free").or(() -> LIB.find("_ts_pack_node_free")).or(() -> LINKER.defaultLookup().find("ts_pack_node_free")).or(() -> LINKER.defaultLookup().find("_ts_pack_node_free")).orElseThrow(),
            FunctionDescriptor.ofVoid(
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_tree_cursor_free ----
        TS_PACK_TREE_CURSOR_FREE = LINKER.downcallHandle(
            LIB.find("ts_pack_tree_cursor_free").or(() -> LIB.find("_ts_pack_tree_cursor_free")).or(() -> LINKER.defaultLookup().find("ts_pack_tree_cursor_free")).or(() -> LINKER.defaultLookup().find("_ts_pack_tree_cursor_free")).orElseThrow(),
            FunctionDescriptor.ofVoid(
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_language_registry_free ----
        TS_PACK_LANGUAGE_REGISTRY_FREE = LINKER.downcallHandle(
            LIB.find("ts_pack_language_registry_free").or(() -> LIB.find("_ts_pack_language_registry_free")).or(() -> LINKER.defaultLookup().find("ts_pack_language_registry_free")).or(() -> LINKER.defaultLookup().find("_ts_pack_language_registry_free")).orElseThrow(),
            FunctionDescriptor.ofVoid(
                ValueLayout.ADDRESS
            )
        );

        // ---- TsPack::ts_pack_download_manager_free ----
        TS_PACK_DOWNLOAD_MANAGER_FREE = LINKER.downcallHandle(
            LIB.find("ts_pack_download_manager_free").or(() -> LIB.find("_ts_pack_download_manager_free")).or(() -> LINKER.defaultLookup().find("ts_pack_download_manager_free")).or(() -> LINKER.defaultLookup().find("_ts_pack_download_manager_free")).orElseThrow(),
            FunctionDescriptor.ofVoid(
                ValueLayout.ADDRESS
            )
        );
    }

    /**
     * Load the native library using the resolution strategy:
     * <ol>
     *   <li>System property: {@code com.blockether.treesitterlanguagepack.native.path} (then {@code dev.belnetor.treesitterlanguagepack.native.path}, then env {@code TSLP_NATIVE_PATH})</li>
     *   <li>Bundled resources from JAR: {@code /natives/{os}-{arch}/}</li>
     *   <li>Fallback to {@code System.loadLibrary("ts_pack_core_ffi")} (system library path)</li>
     * </ol>
     *
     * @return the path to the native library file, or null if loaded from the system path and not found on java.library.path
     */
    private static Path loadNativeLibrary() {
        // Detect OS and architecture
        String os = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        // Locale.ROOT keeps lowercasing independent of the default locale, so tests such as
        // contains("win") behave the same on every machine.
        String arch = System.getProperty("os.arch", "").toLowerCase(java.util.Locale.ROOT);

        // Determine library extension and base name based on OS
        final String LIBRARY_EXTENSION;
        // Blank finals: each branch must assign both names exactly once, or the method does not
        // compile.
        final String LIBRARY_BASE_NAME;
        // "darwin" contains "win", so the macOS test must stay ahead of the Windows test; swapped,
        // a macOS host would look for a .dll.
        if (os.contains("mac") || os.contains("darwin")) {
            // Reached for os.name values such as "mac os x", where the extension and base name
            // combine to "libts_pack_core_ffi.dylib".
            LIBRARY_EXTENSION = ".dylib";
            // Unix-like platforms use the "lib" prefix; the Windows DLL name has none.
            LIBRARY_BASE_NAME = "libts_pack_core_ffi";
        } else if (os.contains("win")) {
            // Reached for names such as "windows 11", giving "ts_pack_core_ffi.dll".
            LIBRARY_EXTENSION = ".dll";
            LIBRARY_BASE_NAME = "ts_pack_core_ffi";
        } else {
            // Every os.name that matched neither test lands here, including "linux", "freebsd" and
            // the empty default, giving "libts_pack_core_ffi.so".
            LIBRARY_EXTENSION = ".so";
            LIBRARY_BASE_NAME = "libts_pack_core_ffi";
        }

        // 1) Load from explicit path if provided
        // Check the com.blockether property first, then dev.belnetor, then the environment
        String explicitPath = System.getProperty("com.blockether.treesitterlanguagepack.native.path");
        // An empty property counts as unset, so it does not hide the next property or
        // TSLP_NATIVE_PATH.
        if (explicitPath == null || explicitPath.isEmpty()) {
            // Read only when the first property is absent or empty, and the same empty-means-unset
            // rule applies to its own value.
            explicitPath = System.getProperty("dev.belnetor.treesitterlanguagepack.native.path");
        }
        if (explicitPath == null || explicitPath.isEmpty()) {
            // System.getenv returns null for an unset variable, which leaves explicitPath null and
            // skips the explicit-path step entirely.
            explicitPath = System.getenv("TSLP_NATIVE_PATH");
        }
        // A non-empty value here came from the first of the three sources that held one. For
        // example, a set property wins over TSLP_NATIVE_PATH even when both are present.
        if (explicitPath != null && !explicitPath.isEmpty()) {
            // Paths.get throws InvalidPathException for a string the file system cannot parse.
            // That runtime exception is not caught here, so it ends class initialization as
            // ExceptionInInitializerError.
            Path explicitLibPath = Paths.get(explicitPath);
            // A directory is accepted too; the platform file name is appended, for example
            // "/opt/tslp" becomes "/opt/tslp/libts_pack_core_ffi.so" on Linux.
            if (Files.isDirectory(explicitLibPath)) {
                // If a directory is provided, append the library filename
                explicitLibPath = explicitLibPath.resolve(LIBRARY_BASE_NAME + LIBRARY_EXTENSION);
            }
            // A path that does not exist, or whose existence cannot be determined, is skipped
            // without error and the bundled resources are tried instead.
            if (Files.exists(explicitLibPath)) {
                // A relative explicit path is resolved against the working directory, so
                // "lib/x.so" becomes "<cwd>/lib/x.so".
                Path absolutePath = explicitLibPath.toAbsolutePath();
                // System.load requires an absolute path. A failure here is not caught, so a broken
                // explicit library stops the search instead of falling through.
                System.load(absolutePath.toString());
                // The returned path drives the path-based symbol lookup in the static block above.
                return absolutePath;
            }
        }

        // 2) Try to load from bundled resources
        String rid = resolveNativesRid(os, arch);
        // For example "/natives/macos-arm64" on Apple silicon.
        String resourceDir = NATIVES_RESOURCE_ROOT + "/" + rid;
        // Null means the resource was not bundled or could not be extracted and loaded; either way
        // the next strategy runs.
        Path extractedPath = tryExtractAndLoadFromResources(resourceDir, LIBRARY_BASE_NAME, LIBRARY_EXTENSION);
        // Non-null only when the extracted copy loaded. The path then points into a temp directory
        // registered for deletion at exit.
        if (extractedPath != null) {
            // Returning here skips System.loadLibrary, so a same-named library on
            // java.library.path is not consulted.
            return extractedPath;
        }

        // 3) Fallback to system library path
        try {
            // The bare name is mapped to the platform file name, such as "libts_pack_core_ffi.so",
            // and searched for on java.library.path.
            System.loadLibrary("ts_pack_core_ffi");
            // Locate the loaded file on java.library.path. When the file cannot be located, the
            // result is null and the symbol lookup falls back to the class loader's lookup.
            return findLoadedLibraryPath(LIBRARY_BASE_NAME, LIBRARY_EXTENSION);
        } catch (UnsatisfiedLinkError e) {
            // Only this last strategy raises an error; failures in the resource strategy are
            // logged and skipped, so this message names the expected resource path and RID.
            String errorMsg = "Failed to load ts_pack_core_ffi native library. "
                + "Expected resource: " + resourceDir + "/" + LIBRARY_BASE_NAME + LIBRARY_EXTENSION
                + " (RID: " + rid + "). "
                + "Ensure the library is bundled in the JAR under natives/{os-arch}/, "
                + "or place it on the system library path (java.library.path).";
            // The new error's message carries both the expected bundle location and the JVM's own
            // reason, so one line shows where the library was looked for and why loading failed.
            UnsatisfiedLinkError newError = new UnsatisfiedLinkError(errorMsg + " Original error: " + e.getMessage());
            // Keeps the original UnsatisfiedLinkError and its stack trace as the cause.
            newError.initCause(e);
            // UnsatisfiedLinkError is an Error, so it leaves the static initializer as it is,
            // without being wrapped in ExceptionInInitializerError, and the class is then marked
            // as failed.
            throw newError;
        }
    }

    /**
     * Copies the bundled library to a fresh temp directory and loads it. Returns its absolute
     * path, or null when the resource is missing or any step fails, including a bundled file that
     * refuses to load. It never throws, so the caller can go on to System.loadLibrary.
     */
    private static Path tryExtractAndLoadFromResources(String resourceDir, String libBaseName, String libExtension) {
        // For example "/natives/linux-x86_64/libts_pack_core_ffi.so". resourceDir already starts
        // with a slash, so the lookup is absolute from the class path root.
        String resourcePath = resourceDir + "/" + libBaseName + libExtension;
        // Class.getResource goes through the class loader, so it finds the file whether the
        // classes come from a JAR or from a plain directory.
        URL resourceUrl = NativeLib.class.getResource(resourcePath);
        // This check runs before the lock is taken or a temp directory is created, so a platform
        // with no bundled library leaves nothing on disk.
        if (resourceUrl == null) {
            return null; // Resource not found, not an error
        }

        // The catch below covers I/O failures from creating the directory or copying, and an
        // UnsatisfiedLinkError from System.load inside the lock. The lock is released as either
        // one leaves the synchronized block.
        try {
            // The cache check, extraction and cache update happen under one lock, so two callers
            // cannot both extract and then overwrite each other's cache entry.
            synchronized (NATIVE_EXTRACT_LOCK) {
                // Check if already cached
                if (cachedExtractDir != null && resourcePath.equals(cachedExtractKey)) {
                    // The cache is reused only when the file is still on disk; if it was removed,
                    // the code below extracts a new copy.
                    Path cachedLib = cachedExtractDir.resolve(libBaseName + libExtension).toAbsolutePath();
                    // Files.exists is false both when the file is gone and when its existence
                    // cannot be checked. Either way execution falls through and a new copy is
                    // extracted.
                    if (Files.exists(cachedLib)) {
                        // Loading the same absolute path again from the same class loader does
                        // nothing further, so reusing the cached copy is cheap.
                        System.load(cachedLib.toString());
                        // The cache fields are left untouched on this path, since they already
                        // describe this copy.
                        return cachedLib;
                    }
                }

                // Extract to temp directory
                Path tempDir = Files.createTempDirectory("ts_pack_core_ffi_native");
                // deleteOnExit runs in reverse order of registration; the directory is registered
                // before the library file, so the file is removed first and the directory is empty
                // when its turn comes.
                tempDir.toFile().deleteOnExit();
                // The file keeps its platform name, for example "ts_pack_core_ffi.dll" on Windows,
                // inside a directory named with the "ts_pack_core_ffi_native" prefix plus a
                // generated suffix.
                Path extractedLib = tempDir.resolve(libBaseName + libExtension);

                // The resource is opened a second time; a null stream here is treated like a
                // missing resource.
                try (InputStream is = NativeLib.class.getResourceAsStream(resourcePath)) {
                    // Returning here leaves the new, empty directory to be removed at exit, and
                    // keeps the cache as it was.
                    if (is == null) {
                        return null;
                    }
                    // The directory is new, so REPLACE_EXISTING normally finds nothing to replace.
                    // The copy reads the stream to its end before the try closes it.
                    Files.copy(is, extractedLib, StandardCopyOption.REPLACE_EXISTING);
                }
                // Must be registered after the directory so that reverse-order deletion at exit
                // removes the file before its parent directory.
                extractedLib.toFile().deleteOnExit();

                // System.load accepts only absolute paths, so the path is made absolute before
                // loading and returning.
                Path absolutePath = extractedLib.toAbsolutePath();
                // The library is loaded before the cache fields are set, so the cache only ever
                // records a copy that loaded successfully.
                System.load(absolutePath.toString());

                // Cache for future loads
                cachedExtractKey = resourcePath;
                // Both fields change together while the lock is still held, so a reader under the
                // lock never sees the new key paired with a previous directory.
                cachedExtractDir = tempDir;

                // The same absolute path goes back to loadNativeLibrary and then to
                // SymbolLookup.libraryLookup in the static block.
                return absolutePath;
            }
        } catch (Exception | Error e) {
            // Extraction failed, fall through to next strategy
            System.err.println("[NativeLib] Failed to extract and load native library from resources: " + e.getMessage());
            // Returning null rather than rethrowing lets loadNativeLibrary try the system library
            // path next. Because Error is caught too, an UnsatisfiedLinkError from a bundled file
            // also ends up here.
            return null;
        }
    }

    /**
     * Extracts every regular file under a bundled resource directory into one temp directory and
     * returns that directory. Later calls with the same code source and resource directory reuse
     * it. It throws when nothing was extracted, and it reads and writes the same cache fields as
     * tryExtractAndLoadFromResources, under the same lock.
     */
    private static Path extractOrReuseNativeDirectory(String resourceDirName) throws Exception {
        // The code source location is the JAR file, or the class directory when running from
        // unpacked classes, from which NativeLib was loaded.
        URL location = NativeLib.class.getProtectionDomain().getCodeSource().getLocation();
        if (location == null) {
            // Without a location there is no archive or directory to read, so extraction stops
            // here with an exception to the caller.
            throw new IllegalStateException("Missing code source location for ts_pack_core_ffi JAR");
        }
        // Going through toURI decodes escapes such as %20, so a JAR under a directory whose name
        // contains spaces resolves to the real file.
        Path codeSourcePath = Path.of(location.toURI());
        // For example "/app/lib/pack.jar::/natives/linux-x86_64". This key always contains "::",
        // while the resource path stored by tryExtractAndLoadFromResources never does, so each
        // method reuses only an entry it wrote itself.
        String extractKey = codeSourcePath.toAbsolutePath() + "::" + resourceDirName;

        // The whole check, extract and record sequence runs under the lock shared with
        // tryExtractAndLoadFromResources, so a call to either method waits for the other.
        synchronized (NATIVE_EXTRACT_LOCK) {
            // A hit returns the cached directory without touching the file system again.
            if (cachedExtractDir != null && extractKey.equals(cachedExtractKey)) {
                return cachedExtractDir;
            }

            // Each cache miss creates a new directory, so two different resource directories
            // requested in turn get separate temp directories.
            Path extractDir = Files.createTempDirectory("ts_pack_core_ffi_native");
            // Registered before any extracted file, so at exit, when deletions run in reverse
            // order, the files are removed ahead of the directory.
            extractDir.toFile().deleteOnExit();

            // Passes the code source, which may be a JAR file or a directory, to the copier. The
            // destination already exists here, which extractNativeDirectory requires.
            List<Path> extracted = extractNativeDirectory(codeSourcePath, resourceDirName, extractDir);

            // An empty list means the prefix matched no file, for example a platform with no
            // bundled directory.
            if (extracted.isEmpty()) {
                throw new IllegalStateException("No native files extracted from resources dir: " + resourceDirName);
            }

            // The cache is recorded only after a non-empty extraction, so an empty or failed
            // attempt leaves any previous entry in place.
            cachedExtractKey = extractKey;
            cachedExtractDir = extractDir;
            return extractDir;
        }
    }

    /**
     * Copies every regular file under one resource directory into destinationDir, keeping
     * subpaths, and returns the destination paths in copy order. The source is read as an unpacked
     * class directory or as a JAR file, depending on whether the path is a directory. Every target
     * goes through safeResolve, and every copied file is registered for deletion at exit.
     */
    private static List<Path> extractNativeDirectory(Path codeSourcePathOrDir, String resourceDirName, Path destinationDir) throws Exception {
        // The destination must already exist as a directory. Neither branch creates it; they
        // create only subdirectories beneath it.
        if (!Files.exists(destinationDir) || !Files.isDirectory(destinationDir)) {
            throw new IllegalArgumentException("Destination directory does not exist: " + destinationDir);
        }

        // Resource paths start with "/" and JAR entry names do not, so "/natives/linux-x86_64"
        // becomes "natives/linux-x86_64".
        String prefix = resourceDirName.startsWith("/") ? resourceDirName.substring(1) : resourceDirName;
        // The trailing slash limits matches to whole directory names. "natives/linux-x86_64/" does
        // not match an entry under "natives/linux-x86_64-musl/", which a bare startsWith on
        // "natives/linux-x86_64" would.
        if (!prefix.endsWith("/")) {
            prefix = prefix + "/";
        }

        // A directory here is an unpacked class path root, as when classes run from a build output
        // directory instead of a JAR.
        if (Files.isDirectory(codeSourcePathOrDir)) {
            // Resolving the slash-terminated prefix gives the nested directory, for example
            // "<root>/natives/linux-x86_64".
            Path sourceRoot = codeSourcePathOrDir.resolve(prefix);
            if (!Files.exists(sourceRoot) || !Files.isDirectory(sourceRoot)) {
                // A missing source directory gives an empty list rather than an error; the caller
                // decides whether an empty result is a failure.
                return List.of();
            }
            return copyDirectory(sourceRoot, destinationDir);
        }

        List<Path> extractedFiles = new ArrayList<>();
        // JarFile opens the archive as a file, and try-with-resources closes it even when a copy
        // fails partway. Files already copied stay on disk and remain registered for deletion.
        try (JarFile jarFile = new JarFile(codeSourcePathOrDir.toFile())) {
            Enumeration<JarEntry> entries = jarFile.entries();
            // All entries are scanned in the archive's own order, since a JAR offers no listing
            // per directory.
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String entryName = entry.getName();

                // Directory entries are skipped. The directories a file needs are created by
                // createDirectories when that file is copied.
                if (!entryName.startsWith(prefix) || entry.isDirectory()) {
                    continue;
                }

                // For "natives/linux-x86_64/sub/a.so" the relative name is "sub/a.so".
                String relativeName = entryName.substring(prefix.length());
                // A relative name that normalizes outside destinationDir, such as "../x.so", makes
                // safeResolve throw SecurityException, which stops the whole extraction.
                Path destPath = safeResolve(destinationDir, relativeName);

                // Needed for nested entries such as "sub/a.so". For a top-level file the parent is
                // destinationDir itself, which already exists, so the call does nothing.
                Files.createDirectories(destPath.getParent());

                try (InputStream is = jarFile.getInputStream(entry)) {
                    // REPLACE_EXISTING lets a later entry with the same name overwrite an earlier
                    // one, and that path then appears in the list twice.
                    Files.copy(is, destPath, StandardCopyOption.REPLACE_EXISTING);
                }
                // Registered after the caller registered destinationDir, so at exit this file is
                // deleted before the directory.
                destPath.toFile().deleteOnExit();
                extractedFiles.add(destPath);
            }
        }

        // Empty when no entry matched the prefix.
        return extractedFiles;
    }

    /**
     * Copies every regular file found by a recursive walk of sourceDir to the same relative
     * position under destinationDir, and returns the copied destinations in walk order.
     */
    private static List<Path> copyDirectory(Path sourceDir, Path destinationDir) throws Exception {
        List<Path> copied = new ArrayList<>();
        // The stream from Files.walk holds open directory handles until it is closed, which the
        // try-with-resources guarantees. The walk yields sourceDir itself first, then its
        // descendants depth-first.
        try (var paths = Files.walk(sourceDir)) {
            // The cast turns the stream's iterator method into an Iterable for the for-each loop.
            // An I/O error during the walk surfaces as UncheckedIOException, which is not caught
            // here.
            for (Path src : (Iterable<Path>) paths::iterator) {
                // Skips directories, including sourceDir itself. Files.isDirectory follows
                // symbolic links, so a link to a directory is skipped as well.
                if (Files.isDirectory(src)) {
                    continue;
                }
                // For example "<root>/natives/linux-x86_64/sub/a.so" relative to the source gives
                // "sub/a.so".
                Path relative = sourceDir.relativize(src);
                // relative.toString uses the platform separator, which Path.resolve accepts on the
                // same file system.
                Path dest = safeResolve(destinationDir, relative.toString());
                Files.createDirectories(dest.getParent());
                // A target left over from an earlier copy is replaced, not treated as an error.
                Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
                dest.toFile().deleteOnExit();
                copied.add(dest);
            }
        }
        return copied;
    }

    /**
     * Resolves entryName under destinationDir and returns the normalized absolute result, or
     * throws SecurityException when that result falls outside destinationDir.
     */
    private static Path safeResolve(Path destinationDir, String entryName) throws Exception {
        // Both sides of the comparison use the same absolute, normalized form. A relative
        // destinationDir is first made absolute against the working directory.
        Path destRoot = destinationDir.toAbsolutePath().normalize();
        // normalize folds "." and "..", so "/tmp/d" with "a/../b.so" gives "/tmp/d/b.so" and with
        // "../x.so" gives "/tmp/x.so". An absolute entryName replaces destRoot entirely in
        // resolve.
        Path resolved = destRoot.resolve(entryName).normalize();
        // Path.startsWith compares whole name elements, not characters, so "/tmp/d2/x.so" does not
        // start with "/tmp/d". That result and "/tmp/x.so" are both rejected.
        if (!resolved.startsWith(destRoot)) {
            throw new SecurityException("Blocked extracting native file outside destination directory: " + entryName);
        }
        // The normalized path is returned, so callers write to the cleaned location rather than to
        // the raw entry name.
        return resolved;
    }

    /**
     * Maps the lowercased os.name and os.arch to a bundle directory name "{os}-{arch}". For
     * example "mac os x" with "aarch64" gives "macos-arm64", "linux" with "amd64" gives
     * "linux-x86_64", and "windows 11" with "amd64" gives "windows-x86_64".
     */
    private static String resolveNativesRid(String os, String arch) {
        // Same test as in loadNativeLibrary, so the bundle directory and the file extension agree
        // on the OS.
        boolean isMacOS = os.contains("mac") || os.contains("darwin");
        // True on macOS as well, because "darwin" contains "win"; it is only safe because isMacOS
        // is tested first below.
        boolean isWindows = os.contains("win");

        // Blank local; each branch below assigns it exactly once.
        String normalizedArch;
        // Apple silicon bundles are named "arm64" and other ARM64 bundles "aarch64", so the
        // resource directory names under /natives must follow the same split.
        if (arch.contains("aarch64") || arch.contains("arm64")) {
            // For example, "aarch64" gives "arm64" on macOS and "aarch64" on Linux. A Windows ARM
            // JVM also gets "aarch64", giving "windows-aarch64".
            normalizedArch = isMacOS ? "arm64" : "aarch64";
        } else if (arch.contains("x86_64") || arch.contains("amd64")) {
            // Both spellings of 64-bit x86 collapse to "x86_64". Neither ARM spelling contains
            // "x86_64" or "amd64", so testing ARM first changes no result.
            normalizedArch = "x86_64";
        } else {
            // Any other architecture keeps only [a-z0-9_]; for example "ppc64le" stays "ppc64le"
            // and gives "linux-ppc64le". The caller lowercases arch first, since uppercase letters
            // would be stripped here.
            normalizedArch = arch.replaceAll("[^a-z0-9_]+", "");
        }

        String osPart;
        if (isMacOS) {
            // Every macOS os.name, whether it contains "mac" or "darwin", maps to the single
            // directory name "macos".
            osPart = "macos";
        } else if (isWindows) {
            // Reached only when isMacOS is false, which keeps "darwin" from being classed as
            // Windows.
            osPart = "windows";
        } else {
            // Any OS that is neither macOS nor Windows is treated as Linux, matching the ".so"
            // choice in loadNativeLibrary.
            osPart = "linux";
        }

        // Joins the parts with a hyphen, for example "windows-x86_64". An empty os.arch strips to
        // nothing and gives "linux-" with nothing after the hyphen.
        return osPart + "-" + normalizedArch;
    }

    /**
     * Find the actual path of a loaded library by checking java.library.path.
     * The result is used for the symbol lookup of system-loaded libraries.
     */
    private static Path findLoadedLibraryPath(String libBaseName, String libExtension) {
        // For example "libts_pack_core_ffi.so" on Linux, the same name the other strategies use.
        String libName = libBaseName + libExtension;
        // The JVM normally sets java.library.path; the null check covers only its absence.
        String libPathProp = System.getProperty("java.library.path");
        if (libPathProp != null) {
            // Returns the first directory, in path order, that holds a file with the library's
            // name.
            for (String dir : libPathProp.split(File.pathSeparator)) {
                // An empty entry, from "::" or a leading separator, gives a bare relative name
                // that Files.exists checks against the working directory.
                Path candidate = Paths.get(dir, libName);
                // Files.exists follows symbolic links, so a dangling link counts as missing and
                // the search moves on to the next directory.
                if (Files.exists(candidate)) {
                    try {
                        // toRealPath resolves symbolic links, such as versioned shared-object
                        // links; if that fails, the unresolved absolute path is used.
                        return candidate.toRealPath();
                    } catch (IOException e) {
                        // toAbsolutePath does not touch the file system, so it cannot fail the way
                        // toRealPath did.
                        return candidate.toAbsolutePath();
                    }
                }
            }
        }
        // Null makes the caller fall back to the class loader's lookup.
        return null;
    }

}
