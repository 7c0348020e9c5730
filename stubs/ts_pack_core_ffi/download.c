/*
 * Stand-in for the native core (libts_pack_core_ffi), which can't be had: the parser cache and
 * downloads. The remote parser host is stood in for by a local folder, TS_PACK_REMOTE_DIR,
 * holding manifest.json and one parser library per language; downloading copies a library into
 * the cache folder (PackConfig.cache_dir, else TS_PACK_CACHE_DIR, else under ~/.cache).
 */
#define _GNU_SOURCE
#include "ts_pack.h"

#include <dirent.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static char *configured_cache_dir;
static int auto_download;

const char *tsp_cache_dir(void) {
    static char fallback[4096];
    const char *env = getenv("TS_PACK_CACHE_DIR");
    if (configured_cache_dir) return configured_cache_dir;
    if (env && *env) return env;
    const char *xdg = getenv("XDG_CACHE_HOME"), *home = getenv("HOME");
    if (xdg && *xdg) snprintf(fallback, sizeof fallback, "%s/ts_pack/parsers", xdg);
    else snprintf(fallback, sizeof fallback, "%s/.cache/ts_pack/parsers", home ? home : ".");
    return fallback;
}

int tsp_auto_download(void) { return auto_download; }

void tsp_library_path(char *out, size_t size, const char *dir, const char *name) {
    snprintf(out, size, "%s/libtree-sitter-%s.so", dir, name);
}

static int make_dirs(const char *path) {
    char buf[4096];
    snprintf(buf, sizeof buf, "%s", path);
    for (char *p = buf + 1; *p; p++) {
        if (*p != '/') continue;
        *p = 0;
        if (mkdir(buf, 0755) != 0 && errno != EEXIST) return -1;
        *p = '/';
    }
    return mkdir(buf, 0755) != 0 && errno != EEXIST ? -1 : 0;
}

static void apply(const cJSON *config) {
    const cJSON *dir = cJSON_GetObjectItemCaseSensitive(config, "cache_dir");
    const cJSON *download = cJSON_GetObjectItemCaseSensitive(config, "auto_download");
    if (cJSON_IsString(dir)) {
        free(configured_cache_dir);
        configured_cache_dir = strdup(dir->valuestring);
    }
    if (cJSON_IsBool(download)) auto_download = cJSON_IsTrue(download);
}

void ts_pack_init(const cJSON *config) {
    tsp_clear_error();
    apply(config);
    if (make_dirs(tsp_cache_dir()) != 0)
        tsp_set_error(TSP_IO, "cannot create cache folder %s: %s", tsp_cache_dir(), strerror(errno));
}

void ts_pack_configure(const cJSON *config) {
    tsp_clear_error();
    apply(config);
}

char *ts_pack_cache_dir(void) {
    tsp_clear_error();
    return tsp_strdup(tsp_cache_dir());
}

size_t ts_pack_cache_dir_len(void) { return strlen(tsp_cache_dir()); }

/* ---- the manifest ---- */

static cJSON *read_manifest(void) {
    const char *remote = getenv("TS_PACK_REMOTE_DIR");
    if (!remote || !*remote) {
        tsp_set_error(TSP_IO, "TS_PACK_REMOTE_DIR is not set");
        return NULL;
    }
    char path[4096];
    snprintf(path, sizeof path, "%s/manifest.json", remote);
    size_t len;
    char *text = tsp_read_file(path, &len);
    if (!text) {
        tsp_set_error(TSP_IO, "cannot read %s: %s", path, strerror(errno));
        return NULL;
    }
    cJSON *manifest = cJSON_Parse(text);
    free(text);
    if (!cJSON_IsObject(cJSON_GetObjectItemCaseSensitive(manifest, "languages"))) {
        cJSON_Delete(manifest);
        tsp_set_error(TSP_IO, "%s is not a manifest", path);
        return NULL;
    }
    return manifest;
}

static const cJSON *manifest_entries(const cJSON *manifest) {
    return cJSON_GetObjectItemCaseSensitive(manifest, "languages");
}

static int by_name(const void *a, const void *b) {
    return strcmp(*(char *const *)a, *(char *const *)b);
}

/* Sorted copy of the given names as a JSON array, printed. */
static char *sorted_list(const char **names, int count) {
    qsort(names, count, sizeof *names, by_name);
    cJSON *list = cJSON_CreateArray();
    for (int i = 0; i < count; i++) cJSON_AddItemToArray(list, cJSON_CreateString(names[i]));
    return tsp_print_and_delete(list);
}

static int copy_file(const char *from, const char *to) {
    FILE *in = fopen(from, "rb");
    if (!in) return -1;
    char tmp[4200];
    snprintf(tmp, sizeof tmp, "%s.part", to);
    FILE *out = fopen(tmp, "wb");
    if (!out) {
        fclose(in);
        return -1;
    }
    char buf[65536];
    size_t n;
    int failed = 0;
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) failed |= fwrite(buf, 1, n, out) != n;
    failed |= ferror(in);
    fclose(in);
    failed |= fclose(out) != 0;
    if (failed || rename(tmp, to) != 0) {
        unlink(tmp);
        return -1;
    }
    return 0;
}

/* Copies each named manifest language not yet cached; the number copied, or -1 with the error set. */
long tsp_download_names(const char *const *names, int count) {
    cJSON *manifest = read_manifest();
    if (!manifest) return -1;
    long copied = 0;
    for (int i = 0; i < count && copied >= 0; i++) {
        const TspLanguage *lang = tsp_find_language(names[i]);
        if (!lang || !cJSON_HasObjectItem(manifest_entries(manifest), lang->name)) {
            tsp_set_error(TSP_NOT_FOUND, "language %s is not in the manifest", names[i]);
            copied = -1;
            break;
        }
        char from[4096], to[4096];
        tsp_library_path(to, sizeof to, tsp_cache_dir(), lang->name);
        if (access(to, R_OK) == 0) continue;
        tsp_library_path(from, sizeof from, getenv("TS_PACK_REMOTE_DIR"), lang->name);
        if (make_dirs(tsp_cache_dir()) != 0 || copy_file(from, to) != 0) {
            tsp_set_error(TSP_IO, "cannot download %s from %s to %s: %s", lang->name, from, to, strerror(errno));
            copied = -1;
        } else {
            copied++;
        }
    }
    cJSON_Delete(manifest);
    return copied;
}

/* The names of the manifest languages, filtered by group when one is given. */
static int manifest_names(const cJSON *manifest, const char *group, const char **names, int max) {
    int count = 0;
    const cJSON *entry;
    cJSON_ArrayForEach(entry, manifest_entries(manifest)) {
        const cJSON *entry_group = cJSON_GetObjectItemCaseSensitive(entry, "group");
        if (count < max && (!group || (cJSON_IsString(entry_group) && strcmp(entry_group->valuestring, group) == 0)))
            names[count++] = entry->string;
    }
    return count;
}

size_t ts_pack_download(const char *names_json) {
    tsp_clear_error();
    cJSON *list = names_json ? cJSON_Parse(names_json) : NULL;
    if (!cJSON_IsArray(list)) {
        cJSON_Delete(list);
        tsp_set_error(TSP_CONVERSION, "names are not a JSON array: %s", names_json ? names_json : "(null)");
        return 0;
    }
    int size = cJSON_GetArraySize(list), count = 0;
    const char **names = calloc((size_t)size + 1, sizeof *names);
    const cJSON *item;
    cJSON_ArrayForEach(item, list) if (cJSON_IsString(item)) names[count++] = item->valuestring;
    long copied = -1;
    if (count == size) copied = tsp_download_names(names, count);
    else tsp_set_error(TSP_CONVERSION, "names must be strings: %s", names_json);
    free(names);
    cJSON_Delete(list);
    return copied < 0 ? 0 : (size_t)copied;
}

static size_t download_group(const char *group) {
    cJSON *manifest = read_manifest();
    if (!manifest) return 0;
    const char *names[64];
    int count = manifest_names(manifest, group, names, 64);
    long copied = 0;
    if (group && count == 0) tsp_set_error(TSP_INVALID, "unknown group: %s", group);
    else copied = tsp_download_names(names, count);
    cJSON_Delete(manifest);
    return copied < 0 ? 0 : (size_t)copied;
}

size_t ts_pack_download_all(void) {
    tsp_clear_error();
    return download_group(NULL);
}

size_t ts_pack_download_group(const char *name) {
    tsp_clear_error();
    if (!name || !*name) {
        tsp_set_error(TSP_INVALID, "group must not be empty");
        return 0;
    }
    return download_group(name);
}

char *ts_pack_manifest_languages(void) {
    tsp_clear_error();
    cJSON *manifest = read_manifest();
    if (!manifest) return NULL;
    const char *names[64];
    char *text = sorted_list(names, manifest_names(manifest, NULL, names, 64));
    cJSON_Delete(manifest);
    return text;
}

/* Calls visit with each cached language's name and library path. */
static void each_cached(void (*visit)(const char *name, const char *path, void *state), void *state) {
    DIR *dir = opendir(tsp_cache_dir());
    if (!dir) return;
    struct dirent *entry;
    while ((entry = readdir(dir))) {
        size_t len = strlen(entry->d_name);
        if (strncmp(entry->d_name, "libtree-sitter-", 15) != 0 || len < 19 || strcmp(entry->d_name + len - 3, ".so") != 0)
            continue;
        char name[256], path[4096];
        snprintf(name, sizeof name, "%.*s", (int)(len - 18), entry->d_name + 15);
        snprintf(path, sizeof path, "%s/%s", tsp_cache_dir(), entry->d_name);
        visit(name, path, state);
    }
    closedir(dir);
}

typedef struct {
    char names[64][256];
    const char *pointers[64];
    int count;
} NameList;

static void collect(const char *name, const char *path, void *state) {
    (void)path;
    NameList *list = state;
    if (list->count == 64) return;
    snprintf(list->names[list->count], 256, "%s", name);
    list->pointers[list->count] = list->names[list->count];
    list->count++;
}

char *ts_pack_downloaded_languages(void) {
    tsp_clear_error();
    NameList list = {.count = 0};
    each_cached(collect, &list);
    return sorted_list(list.pointers, list.count);
}

static void remove_library(const char *name, const char *path, void *state) {
    (void)name;
    if (unlink(path) != 0) tsp_set_error(TSP_IO, "cannot remove %s: %s", path, strerror(errno));
    (void)state;
}

void ts_pack_clean_cache(void) {
    tsp_clear_error();
    each_cached(remove_library, NULL);
}

/* ---- download manager: created for a version ---- */

typedef struct {
    char *version;
} DownloadManager;

DownloadManager *ts_pack_download_manager_new(const char *version) {
    tsp_clear_error();
    if (!version) {
        tsp_set_error(TSP_INVALID, "version must not be null");
        return NULL;
    }
    DownloadManager *manager = malloc(sizeof *manager);
    manager->version = strdup(version);
    return manager;
}

void ts_pack_download_manager_free(DownloadManager *manager) {
    if (!manager) return;
    free(manager->version);
    free(manager);
}

char *ts_pack_download_manager_installed_languages(DownloadManager *manager) {
    (void)manager;
    return ts_pack_downloaded_languages();
}

/* Downloads every manifest language when the manifest is of the manager's version, skipping
 * failures; the number downloaded. */
size_t ts_pack_download_manager_download_all_best_effort(DownloadManager *manager) {
    tsp_clear_error();
    cJSON *manifest = read_manifest();
    const cJSON *version = cJSON_GetObjectItemCaseSensitive(manifest, "version");
    size_t copied = 0;
    if (cJSON_IsString(version) && strcmp(version->valuestring, manager->version) == 0) {
        const char *names[64];
        int count = manifest_names(manifest, NULL, names, 64);
        for (int i = 0; i < count; i++) {
            long one = tsp_download_names(&names[i], 1);
            if (one > 0) copied += one;
        }
    }
    cJSON_Delete(manifest);
    tsp_clear_error();
    return copied;
}

void ts_pack_download_manager_clean_cache(DownloadManager *manager) {
    (void)manager;
    ts_pack_clean_cache();
}
