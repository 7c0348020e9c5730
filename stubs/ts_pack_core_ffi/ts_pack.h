/*
 * Stand-in for the native core (libts_pack_core_ffi), which can't be had: shared declarations of
 * the small C replacement. It hands parsing to the tree-sitter runtime and JSON to cJSON.
 */
#ifndef TS_PACK_H
#define TS_PACK_H

#include <stddef.h>
#include <stdint.h>
#include <cjson/cJSON.h>
#include <tree_sitter/api.h>

/* Error codes: 1 invalid input, 2 a JSON argument that cannot be read, 3 unknown language,
 * 4 I/O or download failure. */
enum { TSP_INVALID = 1, TSP_CONVERSION = 2, TSP_NOT_FOUND = 3, TSP_IO = 4 };

typedef struct {
    const char *name;
    const char *aliases[3];
    const char *extensions[5];
    const char *interpreters[3];
    const TSLanguage *(*compiled)(void); /* NULL for a language served by download */
} TspLanguage;

typedef struct {
    const char *language;
    const char *kind;
    const char *text;
} TspQuery;

extern const TspQuery tsp_queries[]; /* written by build.sh; ends with a NULL language */

/* core.c */
void tsp_clear_error(void);
void tsp_set_error(int code, const char *fmt, ...);
char *tsp_strdup(const char *text);
char *tsp_read_file(const char *path, size_t *len);
const TspLanguage *tsp_find_language(const char *name);  /* by name or alias; NULL if unknown */
const char *tsp_detect_path(const char *path);            /* canonical name or NULL */
const TSLanguage *tsp_load_language(const char *name);    /* sets the error on failure */
const char *tsp_query(const char *language, const char *kind);
cJSON *tsp_available_languages(void);                     /* sorted JSON array of names */
char *tsp_print_and_delete(cJSON *json);                  /* printed unformatted, then deleted */

/* download.c */
const char *tsp_cache_dir(void);
int tsp_auto_download(void);
void tsp_library_path(char *out, size_t size, const char *dir, const char *name);
long tsp_download_names(const char *const *names, int count); /* -1 on error */

/* process.c */
cJSON *ts_pack_process(const char *source, const cJSON *config);

/* parse.c */
cJSON *tsp_span(TSNode node); /* a Span object: start/end byte, line and column */

#endif
