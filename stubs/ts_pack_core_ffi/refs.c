/*
 * Stand-in for the native core (libts_pack_core_ffi), which can't be had: findReferences. Every
 * file under the root whose detected language is among the wanted ones is parsed, and each
 * identifier leaf whose text is the symbol is a hit, in path then position order.
 */
#define _GNU_SOURCE
#include "ts_pack.h"

#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

typedef struct {
    const char *symbol;
    cJSON *wanted; /* names of the languages searched */
    cJSON *hits;
} Search;

static int is_wanted(const Search *search, const char *language) {
    const cJSON *name;
    cJSON_ArrayForEach(name, search->wanted) if (strcmp(name->valuestring, language) == 0) return 1;
    return 0;
}

static void collect_hits(const Search *search, const char *path, const char *source, TSNode node) {
    uint32_t count = ts_node_child_count(node);
    if (count == 0) {
        uint32_t start = ts_node_start_byte(node), end = ts_node_end_byte(node);
        if (strstr(ts_node_type(node), "identifier") && end - start == strlen(search->symbol)
            && memcmp(source + start, search->symbol, end - start) == 0) {
            cJSON *hit = cJSON_CreateObject();
            cJSON_AddStringToObject(hit, "path", path);
            cJSON_AddItemToObject(hit, "span", tsp_span(node));
            cJSON_AddItemToArray(search->hits, hit);
        }
    }
    for (uint32_t i = 0; i < count; i++) collect_hits(search, path, source, ts_node_child(node, i));
}

static void search_file(const Search *search, const char *path) {
    const char *language = tsp_detect_path(path);
    if (!language || !is_wanted(search, language)) return;
    const TSLanguage *grammar = tsp_load_language(language);
    size_t len;
    char *source = grammar ? tsp_read_file(path, &len) : NULL;
    if (!source) return;
    TSParser *parser = ts_parser_new();
    ts_parser_set_language(parser, grammar);
    TSTree *tree = ts_parser_parse_string(parser, NULL, source, (uint32_t)len);
    collect_hits(search, path, source, ts_tree_root_node(tree));
    ts_tree_delete(tree);
    ts_parser_delete(parser);
    free(source);
}

static int by_name(const struct dirent **a, const struct dirent **b) {
    return strcmp((*a)->d_name, (*b)->d_name);
}

static void search_folder(const Search *search, const char *folder) {
    struct dirent **entries;
    int count = scandir(folder, &entries, NULL, by_name);
    for (int i = 0; i < count; i++) {
        const char *name = entries[i]->d_name;
        char path[4096];
        struct stat info;
        snprintf(path, sizeof path, "%s/%s", folder, name);
        if (strcmp(name, ".") != 0 && strcmp(name, "..") != 0 && stat(path, &info) == 0) {
            if (S_ISDIR(info.st_mode)) search_folder(search, path);
            else if (S_ISREG(info.st_mode)) search_file(search, path);
        }
        free(entries[i]);
    }
    if (count >= 0) free(entries);
}

char *ts_pack_find_references(const char *symbol, const char *root, const char *languages) {
    tsp_clear_error();
    struct stat info;
    if (!symbol || !*symbol || !root || stat(root, &info) != 0 || !S_ISDIR(info.st_mode)) {
        tsp_set_error(TSP_INVALID, "need a symbol and a project folder, got %s", root ? root : "(null)");
        return NULL;
    }
    cJSON *asked = languages ? cJSON_Parse(languages) : NULL;
    Search search = {symbol, cJSON_CreateArray(), cJSON_CreateArray()};
    char *json = NULL;
    if (!cJSON_IsArray(asked)) {
        tsp_set_error(TSP_CONVERSION, "languages are not a JSON array: %s", languages ? languages : "(null)");
    } else {
        const cJSON *name;
        cJSON_ArrayForEach(name, asked) {
            const TspLanguage *lang = tsp_find_language(cJSON_GetStringValue(name));
            if (lang) cJSON_AddItemToArray(search.wanted, cJSON_CreateString(lang->name));
        }
        if (cJSON_GetArraySize(asked) == 0) {
            cJSON_Delete(search.wanted);
            search.wanted = tsp_available_languages();
        }
        search_folder(&search, root);
        tsp_clear_error(); /* a language that cannot be loaded is skipped */
        json = cJSON_PrintUnformatted(search.hits);
    }
    cJSON_Delete(asked);
    cJSON_Delete(search.wanted);
    cJSON_Delete(search.hits);
    return json;
}
