/*
 * Stand-in for the native core (libts_pack_core_ffi), which can't be had: errors, strings,
 * language detection, queries, the language list, getLanguage/getParser and the registry.
 */
#define _GNU_SOURCE
#include "ts_pack.h"

#include <ctype.h>
#include <dlfcn.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>

const TSLanguage *tree_sitter_python(void);
const TSLanguage *tree_sitter_javascript(void);
const TSLanguage *tree_sitter_json(void);

static const TspLanguage LANGUAGES[] = {
    {"bash", {"shell", "sh"}, {"sh", "bash"}, {"sh", "bash"}, NULL},
    {"c", {0}, {"c", "h"}, {0}, NULL},
    {"javascript", {"js", "jsx"}, {"js", "mjs", "cjs", "jsx"}, {0}, tree_sitter_javascript},
    {"json", {0}, {"json"}, {0}, tree_sitter_json},
    {"python", {"py"}, {"py", "pyi", "pyw"}, {"python"}, tree_sitter_python},
};
#define LANGUAGE_COUNT (sizeof LANGUAGES / sizeof LANGUAGES[0])

/* ---- errors and strings ---- */

static __thread int last_code;
static __thread char last_context[1024];

void tsp_clear_error(void) {
    last_code = 0;
    last_context[0] = 0;
}

void tsp_set_error(int code, const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    vsnprintf(last_context, sizeof last_context, fmt, args);
    va_end(args);
    last_code = code;
}

int ts_pack_last_error_code(void) { return last_code; }

const char *ts_pack_last_error_context(void) { return last_context; }

char *tsp_strdup(const char *text) { return text ? strdup(text) : NULL; }

/* The whole file as a NUL-terminated heap string (its length in len), or NULL. */
char *tsp_read_file(const char *path, size_t *len) {
    FILE *file = fopen(path, "rb");
    if (!file) return NULL;
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    rewind(file);
    char *text = size >= 0 ? malloc((size_t)size + 1) : NULL;
    *len = text ? fread(text, 1, (size_t)size, file) : 0;
    if (text) text[*len] = 0;
    fclose(file);
    return text;
}

void ts_pack_free_string(char *text) { free(text); }

void ts_pack_free_bytes(uint8_t *bytes, size_t len, size_t cap) {
    (void)len;
    (void)cap;
    free(bytes);
}

/* Clears the error and sets code 1 when a required string is missing or empty. */
static int required(const char *arg, const char *what) {
    tsp_clear_error();
    if (arg && *arg) return 1;
    tsp_set_error(TSP_INVALID, "%s must not be empty", what);
    return 0;
}

/* ---- detection ---- */

const TspLanguage *tsp_find_language(const char *name) {
    if (!name) return NULL;
    for (size_t i = 0; i < LANGUAGE_COUNT; i++) {
        if (strcasecmp(LANGUAGES[i].name, name) == 0) return &LANGUAGES[i];
        for (int a = 0; a < 3 && LANGUAGES[i].aliases[a]; a++)
            if (strcasecmp(LANGUAGES[i].aliases[a], name) == 0) return &LANGUAGES[i];
    }
    return NULL;
}

/* The language a required name stands for; else NULL with code 1 (empty) or 3 (unknown). */
static const TspLanguage *known_language(const char *name, const char *what) {
    if (!required(name, what)) return NULL;
    const TspLanguage *lang = tsp_find_language(name);
    if (!lang) tsp_set_error(TSP_NOT_FOUND, "language not found: %s", name);
    return lang;
}

static const char *by_extension(const char *ext) {
    for (size_t i = 0; i < LANGUAGE_COUNT; i++)
        for (int e = 0; e < 5 && LANGUAGES[i].extensions[e]; e++)
            if (strcasecmp(LANGUAGES[i].extensions[e], ext) == 0) return LANGUAGES[i].name;
    return NULL;
}

const char *tsp_detect_path(const char *path) {
    const char *base = strrchr(path, '/');
    base = base ? base + 1 : path;
    const char *dot = strrchr(base, '.');
    return dot ? by_extension(dot + 1) : NULL;
}

/* The interpreter on a "#!" first line: /usr/bin/env skipped, flags dropped, version digits
 * stripped (python3.11 is python). */
static const char *by_shebang(const char *content) {
    if (strncmp(content, "#!", 2) != 0) return NULL;
    char line[256];
    size_t n = strcspn(content + 2, "\r\n");
    if (n >= sizeof line) n = sizeof line - 1;
    memcpy(line, content + 2, n);
    line[n] = 0;
    char *save = NULL, *word = strtok_r(line, " \t", &save);
    while (word) {
        const char *base = strrchr(word, '/');
        base = base ? base + 1 : word;
        if (word[0] != '-' && strcmp(base, "env") != 0) {
            char interpreter[64];
            snprintf(interpreter, sizeof interpreter, "%s", base);
            size_t len = strlen(interpreter);
            while (len > 0 && (isdigit((unsigned char)interpreter[len - 1]) || interpreter[len - 1] == '.'))
                interpreter[--len] = 0;
            for (size_t i = 0; i < LANGUAGE_COUNT; i++)
                for (int k = 0; k < 3 && LANGUAGES[i].interpreters[k]; k++)
                    if (strcmp(LANGUAGES[i].interpreters[k], interpreter) == 0) return LANGUAGES[i].name;
            return NULL;
        }
        word = strtok_r(NULL, " \t", &save);
    }
    return NULL;
}

char *ts_pack_detect_language_from_extension(const char *ext) {
    return required(ext, "extension") ? tsp_strdup(by_extension(ext[0] == '.' ? ext + 1 : ext)) : NULL;
}

char *ts_pack_detect_language_from_path(const char *path) {
    return required(path, "path") ? tsp_strdup(tsp_detect_path(path)) : NULL;
}

char *ts_pack_detect_language_from_content(const char *content) {
    tsp_clear_error();
    if (!content) {
        tsp_set_error(TSP_INVALID, "content must not be null");
        return NULL;
    }
    return tsp_strdup(by_shebang(content));
}

char *ts_pack_detect_language(const char *text) {
    if (!required(text, "path")) return NULL;
    const char *name = tsp_detect_path(text);
    return tsp_strdup(name ? name : by_shebang(text));
}

/* X_len(arg): the byte length of what X(arg) returns. */
#define LEN_OF(fn)                                    \
    size_t fn##_len(const char *arg) {                \
        char *text = fn(arg);                         \
        size_t len = text ? strlen(text) : 0;         \
        free(text);                                   \
        return len;                                   \
    }
LEN_OF(ts_pack_detect_language_from_extension)
LEN_OF(ts_pack_detect_language_from_path)
LEN_OF(ts_pack_detect_language_from_content)
LEN_OF(ts_pack_detect_language)

/* ---- queries ---- */

const char *tsp_query(const char *language, const char *kind) {
    for (const TspQuery *q = tsp_queries; q->language; q++)
        if (strcmp(q->language, language) == 0 && strcmp(q->kind, kind) == 0) return q->text;
    return NULL;
}

static char *get_query(const char *language, const char *kind) {
    const TspLanguage *lang = known_language(language, "language");
    return lang ? tsp_strdup(tsp_query(lang->name, kind)) : NULL;
}

char *ts_pack_get_highlights_query(const char *language) { return get_query(language, "highlights"); }
char *ts_pack_get_injections_query(const char *language) { return get_query(language, "injections"); }
char *ts_pack_get_locals_query(const char *language) { return get_query(language, "locals"); }
char *ts_pack_get_tags_query(const char *language) { return get_query(language, "tags"); }
LEN_OF(ts_pack_get_highlights_query)
LEN_OF(ts_pack_get_injections_query)
LEN_OF(ts_pack_get_locals_query)
LEN_OF(ts_pack_get_tags_query)

/* ---- languages ---- */

static int is_cached(const TspLanguage *lang) {
    char path[4096];
    tsp_library_path(path, sizeof path, tsp_cache_dir(), lang->name);
    return access(path, R_OK) == 0;
}

static int is_available(const TspLanguage *lang) { return lang->compiled || is_cached(lang); }

cJSON *tsp_available_languages(void) {
    cJSON *list = cJSON_CreateArray();
    for (size_t i = 0; i < LANGUAGE_COUNT; i++) /* the table is sorted by name */
        if (is_available(&LANGUAGES[i])) cJSON_AddItemToArray(list, cJSON_CreateString(LANGUAGES[i].name));
    return list;
}

char *tsp_print_and_delete(cJSON *json) {
    char *text = cJSON_PrintUnformatted(json);
    cJSON_Delete(json);
    return text;
}

char *ts_pack_available_languages(void) {
    tsp_clear_error();
    return tsp_print_and_delete(tsp_available_languages());
}

int ts_pack_has_language(const char *name) {
    tsp_clear_error();
    const TspLanguage *lang = tsp_find_language(name);
    return lang && is_available(lang);
}

size_t ts_pack_language_count(void) {
    tsp_clear_error();
    cJSON *list = tsp_available_languages();
    size_t count = cJSON_GetArraySize(list);
    cJSON_Delete(list);
    return count;
}

/* Compiled in; else from the cache; else downloaded first when auto_download is on. */
const TSLanguage *tsp_load_language(const char *name) {
    const TspLanguage *lang = known_language(name, "language name");
    if (!lang) return NULL;
    if (lang->compiled) return lang->compiled();
    if (!is_cached(lang)) {
        if (!tsp_auto_download()) {
            tsp_set_error(TSP_NOT_FOUND, "language %s is not downloaded and auto_download is off", lang->name);
            return NULL;
        }
        if (tsp_download_names(&lang->name, 1) < 0) return NULL;
    }
    char path[4096], symbol[64];
    tsp_library_path(path, sizeof path, tsp_cache_dir(), lang->name);
    void *library = dlopen(path, RTLD_NOW | RTLD_LOCAL);
    snprintf(symbol, sizeof symbol, "tree_sitter_%s", lang->name);
    const TSLanguage *(*entry)(void) = library ? (const TSLanguage *(*)(void))dlsym(library, symbol) : NULL;
    if (!entry) {
        tsp_set_error(TSP_IO, "cannot load %s: %s", path, dlerror());
        return NULL;
    }
    return entry();
}

const TSLanguage *ts_pack_get_language(const char *name) { return tsp_load_language(name); }

TSParser *ts_pack_get_parser(const char *name) {
    const TSLanguage *language = tsp_load_language(name);
    if (!language) return NULL;
    TSParser *parser = ts_parser_new();
    ts_parser_set_language(parser, language);
    return parser;
}

void ts_pack_language_free(const TSLanguage *language) { ts_language_delete(language); }

/* ---- configs: kept as parsed JSON ---- */

static cJSON *config_from_json(const char *json) {
    tsp_clear_error();
    cJSON *config = json ? cJSON_Parse(json) : NULL;
    if (!cJSON_IsObject(config)) {
        cJSON_Delete(config);
        tsp_set_error(TSP_CONVERSION, "config is not a JSON object: %s", json ? json : "(null)");
        return NULL;
    }
    return config;
}

cJSON *ts_pack_process_config_from_json(const char *json) { return config_from_json(json); }
void ts_pack_process_config_free(cJSON *config) { cJSON_Delete(config); }
cJSON *ts_pack_pack_config_from_json(const char *json) { return config_from_json(json); }
void ts_pack_pack_config_free(cJSON *config) { cJSON_Delete(config); }

/* ---- registry: records the languages its getLanguage loaded ---- */

typedef struct {
    int loaded[LANGUAGE_COUNT];
} Registry;

Registry *ts_pack_language_registry_new(void) {
    tsp_clear_error();
    return calloc(1, sizeof(Registry));
}

void ts_pack_language_registry_free(Registry *registry) { free(registry); }

const TSLanguage *ts_pack_language_registry_get_language(Registry *registry, const char *name) {
    const TSLanguage *language = tsp_load_language(name);
    if (language) registry->loaded[tsp_find_language(name) - LANGUAGES] = 1;
    return language;
}

int ts_pack_language_registry_has_parser(Registry *registry, const char *name) {
    tsp_clear_error();
    const TspLanguage *lang = tsp_find_language(name);
    return lang && registry->loaded[lang - LANGUAGES];
}

char *ts_pack_language_registry_available_languages(Registry *registry) {
    (void)registry;
    return ts_pack_available_languages();
}

int ts_pack_language_registry_has_language(Registry *registry, const char *name) {
    (void)registry;
    return ts_pack_has_language(name);
}

size_t ts_pack_language_registry_language_count(Registry *registry) {
    (void)registry;
    return ts_pack_language_count();
}

cJSON *ts_pack_language_registry_process(Registry *registry, const char *source, const cJSON *config) {
    (void)registry;
    return ts_pack_process(source, config);
}
