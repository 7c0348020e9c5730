#include "ts_pack.h"
char *ts_pack_find_references(const char *symbol, const char *root, const char *languages) { (void)symbol; (void)root; (void)languages; tsp_set_error(TSP_IO, "not yet"); return NULL; }
