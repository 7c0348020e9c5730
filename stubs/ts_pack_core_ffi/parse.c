/*
 * Stand-in for the native core (libts_pack_core_ffi), which can't be had: parser, tree, node and
 * cursor calls, each mapped onto the tree-sitter runtime. Nodes, points, byte ranges and cursors
 * are heap copies freed by their *_free call.
 */
#define _GNU_SOURCE
#include "ts_pack.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    uint64_t start;
    uint64_t end;
} ByteRange;

static void *copy(const void *value, size_t size) {
    void *heap = malloc(size);
    memcpy(heap, value, size);
    return heap;
}

/* A heap copy of the node, or NULL (with no error) for the null node. */
static TSNode *node_copy(TSNode node) {
    tsp_clear_error();
    return ts_node_is_null(node) ? NULL : copy(&node, sizeof node);
}

static TSTreeCursor *cursor_at(TSNode node) {
    TSTreeCursor cursor = ts_tree_cursor_new(node);
    return copy(&cursor, sizeof cursor);
}

TSParser *ts_pack_parser_new(void) {
    tsp_clear_error();
    return ts_parser_new();
}

void ts_pack_parser_set_language(TSParser *parser, const TSLanguage *language) {
    tsp_clear_error();
    if (!ts_parser_set_language(parser, language))
        tsp_set_error(TSP_INVALID, "language ABI version %u is not supported", ts_language_abi_version(language));
}

TSTree *ts_pack_parser_parse_bytes(TSParser *parser, const char *bytes, size_t len) {
    tsp_clear_error();
    if (!ts_parser_language(parser)) {
        tsp_set_error(TSP_INVALID, "the parser has no language set");
        return NULL;
    }
    return ts_parser_parse_string(parser, NULL, bytes, (uint32_t)len);
}

TSTree *ts_pack_parser_parse(TSParser *parser, const char *source) {
    return ts_pack_parser_parse_bytes(parser, source, strlen(source));
}

void ts_pack_parser_reset(TSParser *parser) {
    tsp_clear_error();
    ts_parser_reset(parser);
}

void ts_pack_parser_free(TSParser *parser) { ts_parser_delete(parser); }

void ts_pack_tree_free(TSTree *tree) { ts_tree_delete(tree); }

TSNode *ts_pack_tree_root_node(const TSTree *tree) { return node_copy(ts_tree_root_node(tree)); }

TSTreeCursor *ts_pack_tree_walk(const TSTree *tree) {
    tsp_clear_error();
    return cursor_at(ts_tree_root_node(tree));
}

TSNode *ts_pack_node_clone(const TSNode *node) { return node_copy(*node); }

void ts_pack_node_free(TSNode *node) { free(node); }

char *ts_pack_node_kind(const TSNode *node) {
    tsp_clear_error();
    return tsp_strdup(ts_node_type(*node));
}

uint16_t ts_pack_node_kind_id(const TSNode *node) {
    tsp_clear_error();
    return ts_node_symbol(*node);
}

size_t ts_pack_node_start_byte(const TSNode *node) {
    tsp_clear_error();
    return ts_node_start_byte(*node);
}

size_t ts_pack_node_end_byte(const TSNode *node) {
    tsp_clear_error();
    return ts_node_end_byte(*node);
}

ByteRange *ts_pack_node_byte_range(const TSNode *node) {
    tsp_clear_error();
    ByteRange range = {ts_node_start_byte(*node), ts_node_end_byte(*node)};
    return copy(&range, sizeof range);
}

TSPoint *ts_pack_node_start_position(const TSNode *node) {
    tsp_clear_error();
    TSPoint point = ts_node_start_point(*node);
    return copy(&point, sizeof point);
}

TSPoint *ts_pack_node_end_position(const TSNode *node) {
    tsp_clear_error();
    TSPoint point = ts_node_end_point(*node);
    return copy(&point, sizeof point);
}

#define NODE_FLAG(name, test)                   \
    int ts_pack_node_##name(const TSNode *node) { \
        tsp_clear_error();                        \
        return test(*node);                       \
    }
NODE_FLAG(is_named, ts_node_is_named)
NODE_FLAG(is_error, ts_node_is_error)
NODE_FLAG(is_missing, ts_node_is_missing)
NODE_FLAG(is_extra, ts_node_is_extra)
NODE_FLAG(has_error, ts_node_has_error)

TSNode *ts_pack_node_parent(const TSNode *node) { return node_copy(ts_node_parent(*node)); }

TSNode *ts_pack_node_child(const TSNode *node, int index) {
    return index < 0 ? node_copy((TSNode){0}) : node_copy(ts_node_child(*node, (uint32_t)index));
}

size_t ts_pack_node_child_count(const TSNode *node) {
    tsp_clear_error();
    return ts_node_child_count(*node);
}

TSNode *ts_pack_node_named_child(const TSNode *node, int index) {
    return index < 0 ? node_copy((TSNode){0}) : node_copy(ts_node_named_child(*node, (uint32_t)index));
}

size_t ts_pack_node_named_child_count(const TSNode *node) {
    tsp_clear_error();
    return ts_node_named_child_count(*node);
}

TSNode *ts_pack_node_child_by_field_name(const TSNode *node, const char *name) {
    return node_copy(ts_node_child_by_field_name(*node, name, (uint32_t)strlen(name)));
}

char *ts_pack_node_to_sexp(const TSNode *node) {
    tsp_clear_error();
    return ts_node_string(*node); /* malloc'd by the runtime's default allocator */
}

TSTreeCursor *ts_pack_node_walk(const TSNode *node) {
    tsp_clear_error();
    return cursor_at(*node);
}

TSNode *ts_pack_tree_cursor_node(const TSTreeCursor *cursor) {
    return node_copy(ts_tree_cursor_current_node(cursor));
}

#define CURSOR_MOVE(name)                                  \
    int ts_pack_tree_cursor_##name(TSTreeCursor *cursor) { \
        tsp_clear_error();                                 \
        return ts_tree_cursor_##name(cursor);              \
    }
CURSOR_MOVE(goto_first_child)
CURSOR_MOVE(goto_parent)
CURSOR_MOVE(goto_next_sibling)

char *ts_pack_tree_cursor_field_name(const TSTreeCursor *cursor) {
    tsp_clear_error();
    return tsp_strdup(ts_tree_cursor_current_field_name(cursor));
}

void ts_pack_tree_cursor_free(TSTreeCursor *cursor) {
    if (!cursor) return;
    ts_tree_cursor_delete(cursor);
    free(cursor);
}

char *ts_pack_byte_range_to_json(const ByteRange *range) {
    tsp_clear_error();
    char *json = malloc(64);
    snprintf(json, 64, "{\"start\":%llu,\"end\":%llu}", (unsigned long long)range->start,
             (unsigned long long)range->end);
    return json;
}

void ts_pack_byte_range_free(ByteRange *range) { free(range); }

char *ts_pack_point_to_json(const TSPoint *point) {
    tsp_clear_error();
    char *json = malloc(64);
    snprintf(json, 64, "{\"row\":%u,\"column\":%u}", point->row, point->column);
    return json;
}

void ts_pack_point_free(TSPoint *point) { free(point); }

cJSON *tsp_span(TSNode node) {
    TSPoint start = ts_node_start_point(node), end = ts_node_end_point(node);
    cJSON *span = cJSON_CreateObject();
    cJSON_AddNumberToObject(span, "start_byte", ts_node_start_byte(node));
    cJSON_AddNumberToObject(span, "end_byte", ts_node_end_byte(node));
    cJSON_AddNumberToObject(span, "start_line", start.row);
    cJSON_AddNumberToObject(span, "start_column", start.column);
    cJSON_AddNumberToObject(span, "end_line", end.row);
    cJSON_AddNumberToObject(span, "end_column", end.column);
    return span;
}
