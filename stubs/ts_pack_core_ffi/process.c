/*
 * Stand-in for the native core (libts_pack_core_ffi), which can't be had: process, the code
 * intelligence of one source. Metrics always; structure and symbols from the grammar's tags query;
 * imports, exports, comments, docstrings, diagnostics, chunks and a JSON file's data tree by flag.
 */
#define _GNU_SOURCE
#include "ts_pack.h"

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* What one walk over the tree gathers. A list is NULL when its flag is off. */
typedef struct {
    const char *source;
    int python;
    char *in_comment; /* one flag per source byte */
    double nodes, errors, depth;
    cJSON *imports, *exports, *comments, *docstrings, *diagnostics;
} Job;

/* A @definition.* capture of the tags query. */
typedef struct {
    TSNode node, name;
    char kind[32]; /* the capture's suffix: class, function, constant... */
    int parent;    /* index of the enclosing structure item, or -1 */
} Def;

/* ---- nodes and text ---- */

static int is(TSNode node, const char *type) { return !ts_node_is_null(node) && strcmp(ts_node_type(node), type) == 0; }

/* The field's child, or the null node (also for a null node). */
static TSNode field(TSNode node, const char *name) {
    return ts_node_is_null(node) ? node : ts_node_child_by_field_name(node, name, (uint32_t)strlen(name));
}

static cJSON *slice(const char *source, uint32_t start, uint32_t end) {
    char *text = strndup(source + start, end - start);
    cJSON *item = cJSON_CreateString(text);
    free(text);
    return item;
}

static cJSON *text_of(const char *source, TSNode node) {
    return slice(source, ts_node_start_byte(node), ts_node_end_byte(node));
}

static cJSON *trimmed(const char *source, uint32_t start, uint32_t end) {
    while (start < end && isspace((unsigned char)source[start])) start++;
    while (end > start && isspace((unsigned char)source[end - 1])) end--;
    return slice(source, start, end);
}

/* A string literal's range without its quotes: between its first and last child (the quote
 * tokens), or without the first and last byte of a quoted leaf such as <stdio.h>. */
static void unquote(const char *source, TSNode node, uint32_t *start, uint32_t *end) {
    uint32_t count = ts_node_child_count(node);
    *start = ts_node_start_byte(node);
    *end = ts_node_end_byte(node);
    if (count >= 2) {
        *start = ts_node_end_byte(ts_node_child(node, 0));
        *end = ts_node_start_byte(ts_node_child(node, count - 1));
    } else if (*end - *start >= 2 && strchr("\"'`<", source[*start])) {
        (*start)++;
        (*end)--;
    }
}

static cJSON *unquoted(const char *source, TSNode node) {
    uint32_t start, end;
    unquote(source, node, &start, &end);
    return slice(source, start, end);
}

/* The string that opens a Python body (a module or a block), or the null node. */
static TSNode opening_string(TSNode body) {
    TSNode first = ts_node_is_null(body) ? body : ts_node_named_child(body, 0);
    TSNode string = is(first, "expression_statement") ? ts_node_named_child(first, 0) : (TSNode){0};
    return is(string, "string") ? string : (TSNode){0};
}

static cJSON *docstring_text(const char *source, TSNode string) {
    uint32_t start, end;
    unquote(source, string, &start, &end);
    return trimmed(source, start, end);
}

/* The span from the start of first to the end of last. */
static cJSON *range_span(TSNode first, TSNode last) {
    static const char *const ends[] = {"end_byte", "end_line", "end_column"};
    cJSON *span = tsp_span(first), *end = tsp_span(last);
    for (int i = 0; i < 3; i++) cJSON_ReplaceItemInObject(span, ends[i], cJSON_DetachItemFromObject(end, ends[i]));
    cJSON_Delete(end);
    return span;
}

/* Appends {key: text, "span": span} to list. */
static void add_text(cJSON *list, const char *key, cJSON *text, cJSON *span) {
    cJSON *item = cJSON_CreateObject();
    cJSON_AddItemToObject(item, key, text);
    cJSON_AddItemToObject(item, "span", span);
    cJSON_AddItemToArray(list, item);
}

/* ---- imports and exports ---- */

static void add_import(Job *job, TSNode node, cJSON *source, cJSON *items, cJSON *alias, int wildcard) {
    cJSON *info = cJSON_CreateObject();
    cJSON_AddItemToObject(info, "source", source);
    cJSON_AddItemToObject(info, "items", items ? items : cJSON_CreateArray());
    if (alias) cJSON_AddItemToObject(info, "alias", alias);
    cJSON_AddBoolToObject(info, "is_wildcard", wildcard);
    cJSON_AddItemToObject(info, "span", tsp_span(node));
    cJSON_AddItemToArray(job->imports, info);
}

/* Python: `import a.b as c, d` gives one import per module. */
static void python_import(Job *job, TSNode node) {
    for (uint32_t i = 0; i < ts_node_named_child_count(node); i++) {
        TSNode name = ts_node_named_child(node, i);
        if (is(name, "aliased_import"))
            add_import(job, node, text_of(job->source, field(name, "name")), NULL, text_of(job->source, field(name, "alias")), 0);
        else if (is(name, "dotted_name"))
            add_import(job, node, text_of(job->source, name), NULL, NULL, 0);
    }
}

/* Python: `from x import a, b` or `from x import *`. */
static void python_from_import(Job *job, TSNode node) {
    TSNode module = field(node, "module_name");
    cJSON *items = cJSON_CreateArray();
    int wildcard = 0;
    for (uint32_t i = 0; i < ts_node_named_child_count(node); i++) {
        TSNode name = ts_node_named_child(node, i);
        wildcard |= is(name, "wildcard_import");
        if (is(name, "aliased_import")) name = field(name, "name");
        if (is(name, "dotted_name") && !ts_node_eq(name, module))
            cJSON_AddItemToArray(items, text_of(job->source, name));
    }
    add_import(job, node, text_of(job->source, module), items, NULL, wildcard);
}

/* JavaScript: `import d, {a as b} from "m"` or `import * as n from "m"`. */
static void javascript_import(Job *job, TSNode node) {
    TSNode clause = ts_node_named_child(node, 0);
    cJSON *items = cJSON_CreateArray(), *alias = NULL;
    for (uint32_t i = 0; is(clause, "import_clause") && i < ts_node_named_child_count(clause); i++) {
        TSNode part = ts_node_named_child(clause, i);
        if (is(part, "identifier")) cJSON_AddItemToArray(items, text_of(job->source, part));
        if (is(part, "namespace_import")) alias = text_of(job->source, ts_node_named_child(part, 0));
        for (uint32_t k = 0; is(part, "named_imports") && k < ts_node_named_child_count(part); k++)
            cJSON_AddItemToArray(items, text_of(job->source, field(ts_node_named_child(part, k), "name")));
    }
    add_import(job, node, unquoted(job->source, field(node, "source")), items, alias, alias != NULL);
}

static void add_imports(Job *job, TSNode node) {
    if (is(node, "import_statement") && ts_node_is_null(field(node, "source")))
        python_import(job, node);
    else if (is(node, "import_statement"))
        javascript_import(job, node);
    else if (is(node, "import_from_statement"))
        python_from_import(job, node);
    else if (is(node, "preproc_include"))
        add_import(job, node, unquoted(job->source, field(node, "path")), NULL, NULL, 0);
}

static void add_export(Job *job, TSNode node, cJSON *name, const char *kind) {
    cJSON *info = cJSON_CreateObject();
    cJSON_AddItemToObject(info, "name", name);
    cJSON_AddStringToObject(info, "kind", kind);
    cJSON_AddItemToObject(info, "span", tsp_span(node));
    cJSON_AddItemToArray(job->exports, info);
}

static int has_token(TSNode node, const char *token) {
    for (uint32_t i = 0; i < ts_node_child_count(node); i++)
        if (!ts_node_is_named(ts_node_child(node, i)) && is(ts_node_child(node, i), token)) return 1;
    return 0;
}

/* JavaScript export_statement: a default export is named after its declaration (else "default"),
 * a declaration exports its names, a clause its specifiers (reexports with a source), and
 * `export * from` is a reexport named "*" (or the namespace of `export * as ns from`). */
static void add_exports(Job *job, TSNode node) {
    TSNode declaration = field(node, "declaration"), name = field(declaration, "name");
    if (has_token(node, "default")) {
        add_export(job, node, ts_node_is_null(name) ? cJSON_CreateString("default") : text_of(job->source, name), "default");
        return;
    }
    if (!ts_node_is_null(declaration)) {
        if (!ts_node_is_null(name)) add_export(job, node, text_of(job->source, name), "named");
        for (uint32_t i = 0; ts_node_is_null(name) && i < ts_node_named_child_count(declaration); i++)
            if (is(ts_node_named_child(declaration, i), "variable_declarator"))
                add_export(job, node, text_of(job->source, field(ts_node_named_child(declaration, i), "name")), "named");
        return;
    }
    const char *kind = ts_node_is_null(field(node, "source")) ? "named" : "reexport";
    int listed = 0;
    for (uint32_t i = 0; i < ts_node_named_child_count(node); i++) {
        TSNode part = ts_node_named_child(node, i);
        listed |= is(part, "export_clause") || is(part, "namespace_export");
        if (is(part, "namespace_export")) add_export(job, node, text_of(job->source, ts_node_named_child(part, 0)), kind);
        for (uint32_t k = 0; is(part, "export_clause") && k < ts_node_named_child_count(part); k++) {
            TSNode specifier = ts_node_named_child(part, k), alias = field(specifier, "alias");
            add_export(job, node, text_of(job->source, ts_node_is_null(alias) ? field(specifier, "name") : alias), kind);
        }
    }
    if (!listed && !strcmp(kind, "reexport")) add_export(job, node, cJSON_CreateString("*"), kind);
}

/* ---- the walk: metrics, imports, exports, comments, docstrings, diagnostics ---- */

static void visit(Job *job, TSNode node, uint32_t depth) {
    const char *type = ts_node_type(node);
    uint32_t start = ts_node_start_byte(node), end = ts_node_end_byte(node);
    job->nodes++;
    if (depth > job->depth) job->depth = depth;
    if (ts_node_is_error(node) || ts_node_is_missing(node)) {
        job->errors++;
        char message[128] = "syntax error";
        if (ts_node_is_missing(node)) snprintf(message, sizeof message, "missing %s", type);
        if (job->diagnostics) add_text(job->diagnostics, "message", cJSON_CreateString(message), tsp_span(node));
    }
    if (!strcmp(type, "comment")) {
        memset(job->in_comment + start, 1, end - start);
        if (job->comments) add_text(job->comments, "text", text_of(job->source, node), tsp_span(node));
        if (job->docstrings && !job->python && !strncmp(job->source + start, "/**", 3))
            add_text(job->docstrings, "text", text_of(job->source, node), tsp_span(node));
    }
    if (job->docstrings && job->python && (is(node, "class_definition") || is(node, "function_definition") || is(node, "module"))) {
        TSNode string = opening_string(is(node, "module") ? node : field(node, "body"));
        if (!ts_node_is_null(string)) add_text(job->docstrings, "text", docstring_text(job->source, string), tsp_span(string));
    }
    if (job->imports) add_imports(job, node);
    if (job->exports && !strcmp(type, "export_statement")) add_exports(job, node);
}

/* Visits every node in order; the root's depth is 1. */
static void walk(Job *job, TSNode root) {
    TSTreeCursor cursor = ts_tree_cursor_new(root);
    for (;;) {
        visit(job, ts_tree_cursor_current_node(&cursor), ts_tree_cursor_current_depth(&cursor) + 1);
        if (ts_tree_cursor_goto_first_child(&cursor)) continue;
        while (!ts_tree_cursor_goto_next_sibling(&cursor)) {
            if (!ts_tree_cursor_goto_parent(&cursor)) {
                ts_tree_cursor_delete(&cursor);
                return;
            }
        }
    }
}

/* A line is blank when it holds only whitespace, a comment line when all else on it is comment,
 * and a code line otherwise. */
static void add_metrics(cJSON *metrics, const Job *job, size_t length) {
    double lines[3] = {0}; /* code, comment, blank */
    for (size_t start = 0, end; start < length; start = end + 1) {
        int code = 0, comment = 0;
        for (end = start; end < length && job->source[end] != '\n'; end++) {
            if (isspace((unsigned char)job->source[end])) continue;
            if (job->in_comment[end]) comment = 1;
            else code = 1;
        }
        lines[code ? 0 : comment ? 1 : 2]++;
    }
    cJSON_AddNumberToObject(metrics, "total_lines", lines[0] + lines[1] + lines[2]);
    cJSON_AddNumberToObject(metrics, "code_lines", lines[0]);
    cJSON_AddNumberToObject(metrics, "comment_lines", lines[1]);
    cJSON_AddNumberToObject(metrics, "blank_lines", lines[2]);
    cJSON_AddNumberToObject(metrics, "total_bytes", (double)length);
    cJSON_AddNumberToObject(metrics, "node_count", job->nodes);
    cJSON_AddNumberToObject(metrics, "error_count", job->errors);
    cJSON_AddNumberToObject(metrics, "max_depth", job->depth);
}

/* ---- structure and symbols from the tags query ---- */

static int known(const Def *defs, size_t count, const Def *def) {
    for (size_t i = 0; i < count; i++)
        if (ts_node_eq(defs[i].node, def->node) && !strcmp(defs[i].kind, def->kind)) return 1;
    return 0;
}

static int by_position(const void *a, const void *b) {
    TSNode x = ((const Def *)a)->node, y = ((const Def *)b)->node;
    if (ts_node_start_byte(x) != ts_node_start_byte(y)) return ts_node_start_byte(x) < ts_node_start_byte(y) ? -1 : 1;
    return ts_node_end_byte(x) > ts_node_end_byte(y) ? -1 : ts_node_end_byte(x) < ts_node_end_byte(y);
}

/* Constants and variables are symbols, not structure items. */
static int structural(const Def *def) { return strcmp(def->kind, "constant") && strcmp(def->kind, "variable"); }

/* The definitions in source order, each with its enclosing structure item; the query's
 * predicates are not evaluated. */
static Def *definitions(const TspLanguage *lang, TSNode root, size_t *count) {
    const char *text = tsp_query(lang->name, "tags");
    uint32_t offset;
    TSQueryError error;
    TSQuery *query = text ? ts_query_new(ts_node_language(root), text, (uint32_t)strlen(text), &offset, &error) : NULL;
    *count = 0;
    if (!query) return NULL;
    TSQueryCursor *cursor = ts_query_cursor_new();
    ts_query_cursor_exec(cursor, query, root);
    Def *defs = NULL;
    TSQueryMatch match;
    while (ts_query_cursor_next_match(cursor, &match)) {
        Def def = {.parent = -1};
        for (uint16_t i = 0; i < match.capture_count; i++) {
            uint32_t len;
            const char *name = ts_query_capture_name_for_id(query, match.captures[i].index, &len);
            if (len > 11 && !strncmp(name, "definition.", 11)) {
                def.node = match.captures[i].node;
                snprintf(def.kind, sizeof def.kind, "%.*s", (int)(len - 11), name + 11);
            } else if (len == 4 && !strncmp(name, "name", 4)) {
                def.name = match.captures[i].node;
            }
        }
        if (ts_node_is_null(def.node) || ts_node_is_null(def.name) || known(defs, *count, &def)) continue;
        defs = realloc(defs, (*count + 1) * sizeof *defs);
        defs[(*count)++] = def;
    }
    ts_query_cursor_delete(cursor);
    ts_query_delete(query);
    if (defs) qsort(defs, *count, sizeof *defs, by_position);
    /* Sorted by start, outer first: the nearest earlier structure item that ends no sooner encloses. */
    for (size_t i = 0; i < *count; i++)
        for (size_t j = i; j-- > 0 && defs[i].parent < 0;)
            if (structural(&defs[j]) && ts_node_end_byte(defs[i].node) <= ts_node_end_byte(defs[j].node)) defs[i].parent = (int)j;
    return defs;
}

static const char *pick(const char *kind, const char *const *names) {
    for (; *names; names++)
        if (!strcmp(kind, *names)) return *names;
    return "other";
}

static const char *structure_kind(const Def *defs, const Def *def) {
    static const char *const names[] = {"function", "method", "class", "struct", "interface", "enum",
                                        "module", "trait", "impl", "namespace", NULL};
    if (!strcmp(def->kind, "function") && def->parent >= 0 && !strcmp(defs[def->parent].kind, "class")) return "method";
    return pick(def->kind, names);
}

static const char *symbol_kind(const Def *def) {
    static const char *const names[] = {"variable", "constant", "function", "class", "type", "interface",
                                        "enum", "module", NULL};
    return pick(strcmp(def->kind, "method") ? def->kind : "function", names);
}

/* The docstring of a Python class or function, or the null node. */
static TSNode doc_of(const Job *job, const Def *def) {
    return job->python ? opening_string(field(def->node, "body")) : (TSNode){0};
}

static cJSON *structure_item(const Job *job, const Def *defs, size_t count, size_t index) {
    const Def *def = &defs[index];
    TSNode body = field(def->node, "body"), doc = doc_of(job, def), decorated = ts_node_parent(def->node);
    cJSON *item = cJSON_CreateObject();
    cJSON_AddStringToObject(item, "kind", structure_kind(defs, def));
    cJSON_AddItemToObject(item, "name", text_of(job->source, def->name));
    cJSON_AddItemToObject(item, "span", tsp_span(def->node));
    cJSON *children = cJSON_AddArrayToObject(item, "children");
    for (size_t k = index + 1; k < count; k++)
        if (defs[k].parent == (int)index) cJSON_AddItemToArray(children, structure_item(job, defs, count, k));
    cJSON *decorators = cJSON_AddArrayToObject(item, "decorators");
    for (uint32_t i = 0; is(decorated, "decorated_definition") && i < ts_node_named_child_count(decorated); i++)
        if (is(ts_node_named_child(decorated, i), "decorator"))
            cJSON_AddItemToArray(decorators, text_of(job->source, ts_node_named_child(decorated, i)));
    if (!ts_node_is_null(doc)) cJSON_AddItemToObject(item, "doc_comment", docstring_text(job->source, doc));
    if (!ts_node_is_null(body)) {
        cJSON_AddItemToObject(item, "signature", trimmed(job->source, ts_node_start_byte(def->node), ts_node_start_byte(body)));
        cJSON_AddItemToObject(item, "body_span", tsp_span(body));
    }
    return item;
}

static void add_definitions(cJSON *result, const Job *job, const TspLanguage *lang, TSNode root, int structure, int symbols) {
    size_t count;
    Def *defs = definitions(lang, root, &count);
    cJSON *items = structure ? cJSON_AddArrayToObject(result, "structure") : NULL;
    cJSON *list = symbols ? cJSON_AddArrayToObject(result, "symbols") : NULL;
    for (size_t i = 0; i < count; i++) {
        if (items && structural(&defs[i]) && defs[i].parent < 0) cJSON_AddItemToArray(items, structure_item(job, defs, count, i));
        if (!list) continue;
        TSNode doc = doc_of(job, &defs[i]);
        cJSON *symbol = cJSON_CreateObject();
        cJSON_AddItemToObject(symbol, "name", text_of(job->source, defs[i].name));
        cJSON_AddStringToObject(symbol, "kind", symbol_kind(&defs[i]));
        cJSON_AddItemToObject(symbol, "span", tsp_span(defs[i].node));
        if (!ts_node_is_null(doc)) cJSON_AddItemToObject(symbol, "doc", docstring_text(job->source, doc));
        cJSON_AddItemToArray(list, symbol);
    }
    free(defs);
}

/* ---- chunks and data ---- */

/* Consecutive top-level nodes, grouped while first start to last end stays within max bytes. */
static cJSON *chunks(const char *source, TSNode root, double max) {
    cJSON *list = cJSON_CreateArray();
    uint32_t count = ts_node_child_count(root);
    for (uint32_t i = 0; i < count;) {
        TSNode first = ts_node_child(root, i), last = first;
        uint32_t start = ts_node_start_byte(first);
        while (++i < count && ts_node_end_byte(ts_node_child(root, i)) - start <= max) last = ts_node_child(root, i);
        add_text(list, "content", slice(source, start, ts_node_end_byte(last)), range_span(first, last));
    }
    return list;
}

/* A JSON value: objects, arrays and pairs have children (a pair its key too), scalars a value. */
static cJSON *data_node(const char *source, TSNode node) {
    cJSON *item = cJSON_CreateObject();
    TSNode key = field(node, "key");
    cJSON_AddStringToObject(item, "kind", ts_node_type(node));
    cJSON_AddItemToObject(item, "span", tsp_span(node));
    if (is(node, "pair")) cJSON_AddItemToObject(item, "key", unquoted(source, key));
    if (!is(node, "pair") && !is(node, "object") && !is(node, "array") && !is(node, "document")) {
        cJSON_AddItemToObject(item, "value", is(node, "string") ? unquoted(source, node) : text_of(source, node));
        return item;
    }
    cJSON *children = cJSON_AddArrayToObject(item, "children");
    for (uint32_t i = 0; i < ts_node_named_child_count(node); i++) {
        TSNode child = ts_node_named_child(node, i);
        if (!is(child, "comment") && !ts_node_eq(child, key)) cJSON_AddItemToArray(children, data_node(source, child));
    }
    return item;
}

/* The document's single value, or the document when it holds none or several. */
static TSNode data_root(TSNode document) {
    TSNode value = document;
    uint32_t values = 0;
    for (uint32_t i = 0; i < ts_node_named_child_count(document); i++) {
        TSNode child = ts_node_named_child(document, i);
        if (!is(child, "comment")) {
            value = child;
            values++;
        }
    }
    return values == 1 ? value : document;
}

/* ---- process ---- */

static int flag(const cJSON *config, const char *key, int fallback) {
    const cJSON *item = cJSON_GetObjectItemCaseSensitive(config, key);
    return cJSON_IsBool(item) ? cJSON_IsTrue(item) : fallback;
}

static cJSON *list_if(cJSON *result, const cJSON *config, const char *key, int fallback) {
    return flag(config, key, fallback) ? cJSON_AddArrayToObject(result, key) : NULL;
}

/* Data extraction applies to JSON, whose data tree then replaces structure. */
cJSON *ts_pack_process(const char *source, const cJSON *config) {
    tsp_clear_error();
    const cJSON *name = cJSON_GetObjectItemCaseSensitive(config, "language");
    if (!source || !cJSON_IsString(name) || !*name->valuestring) {
        tsp_set_error(TSP_INVALID, source ? "config language must not be empty" : "source must not be null");
        return NULL;
    }
    const TSLanguage *language = tsp_load_language(name->valuestring);
    if (!language) return NULL;
    const TspLanguage *lang = tsp_find_language(name->valuestring);
    TSParser *parser = ts_parser_new();
    if (!ts_parser_set_language(parser, language)) {
        ts_parser_delete(parser);
        tsp_set_error(TSP_INVALID, "language ABI version %u is not supported", ts_language_abi_version(language));
        return NULL;
    }
    size_t length = strlen(source);
    TSTree *tree = ts_parser_parse_string(parser, NULL, source, (uint32_t)length);
    ts_parser_delete(parser);
    TSNode root = ts_tree_root_node(tree);
    int data = flag(config, "data_extraction", 0) && !strcmp(lang->name, "json");

    cJSON *result = cJSON_CreateObject();
    cJSON_AddStringToObject(result, "language", lang->name);
    Job job = {.source = source, .python = !strcmp(lang->name, "python"), .in_comment = calloc(length + 1, 1)};
    job.imports = list_if(result, config, "imports", 1);
    job.exports = list_if(result, config, "exports", 1);
    job.comments = list_if(result, config, "comments", 0);
    job.docstrings = list_if(result, config, "docstrings", 0);
    job.diagnostics = list_if(result, config, "diagnostics", 0);
    walk(&job, root);
    add_metrics(cJSON_AddObjectToObject(result, "metrics"), &job, length);
    add_definitions(result, &job, lang, root, flag(config, "structure", 1) && !data, flag(config, "symbols", 0));
    const cJSON *max = cJSON_GetObjectItemCaseSensitive(config, "chunk_max_size");
    if (cJSON_IsNumber(max)) cJSON_AddItemToObject(result, "chunks", chunks(source, root, max->valuedouble));
    if (data) cJSON_AddItemToObject(result, "data", data_node(source, data_root(root)));
    free(job.in_comment);
    ts_tree_delete(tree);
    return result;
}

char *ts_pack_process_result_to_json(const cJSON *result) {
    tsp_clear_error();
    return cJSON_PrintUnformatted(result);
}

void ts_pack_process_result_free(cJSON *result) { cJSON_Delete(result); }
