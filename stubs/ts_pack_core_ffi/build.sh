#!/usr/bin/env bash
# Builds the stand-in for the native core (libts_pack_core_ffi.so) into build/: the real core
# can't be had, so this small C replacement hands the work on to the tree-sitter runtime and
# grammars fetched from npm (never committed). It also writes build/remote/, the local folder that
# stands in for the remote parser host (TS_PACK_REMOTE_DIR): manifest.json plus the c and bash
# parser libraries.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out="$here/build"
mkdir -p "$out/npm" "$out/obj" "$out/remote"

fetch() { # package version
    [ -d "$out/npm/$1" ] && return
    (cd "$out/npm" && npm pack --silent --ignore-scripts "$1@$2" >/dev/null \
        && mkdir -p "$1" && tar xzf "$1-$2.tgz" -C "$1" --strip-components=1 && rm "$1-$2.tgz")
}
fetch tree-sitter 0.25.1
fetch tree-sitter-python 0.25.0
fetch tree-sitter-javascript 0.25.0
fetch tree-sitter-json 0.24.8
fetch tree-sitter-c 0.24.1
fetch tree-sitter-bash 0.25.1

ts="$out/npm/tree-sitter/vendor/tree-sitter/lib"
cflags=(-O2 -fPIC -std=gnu11 -I"$ts/include")

compile() { # object source [flags...]
    [ -f "$out/obj/$1" ] || gcc "${cflags[@]}" "${@:3}" -c "$2" -o "$out/obj/$1"
}
compile runtime.o "$ts/src/lib.c" -I"$ts/src"
objects=("$out/obj/runtime.o")
for lang in python javascript json c bash; do
    src="$out/npm/tree-sitter-$lang/src"
    compile "$lang-parser.o" "$src/parser.c" -I"$src"
    lang_objects=("$out/obj/$lang-parser.o")
    if [ -f "$src/scanner.c" ]; then
        compile "$lang-scanner.o" "$src/scanner.c" -I"$src"
        lang_objects+=("$out/obj/$lang-scanner.o")
    fi
    case $lang in
        c|bash) gcc -shared -o "$out/remote/libtree-sitter-$lang.so" "${lang_objects[@]}" ;;
        *) objects+=("${lang_objects[@]}") ;;
    esac
done
cat > "$out/remote/manifest.json" <<JSON
{"version": "1.0.0", "languages": {"bash": {"group": "scripting"}, "c": {"group": "systems"}}}
JSON

# The grammar packages' query files, embedded as NUL-terminated strings.
{
    echo '#include "ts_pack.h"'
    table=""
    for lang in python javascript json c bash; do
        for kind in highlights injections locals tags; do
            file="$out/npm/tree-sitter-$lang/queries/$kind.scm"
            [ -f "$file" ] || continue
            sym="tsp_query_${lang}_$kind"
            printf '__asm__(".section .rodata\\n.global %s\\n.hidden %s\\n%s:\\n.incbin \\"%s\\"\\n.byte 0\\n.previous");\n' \
                "$sym" "$sym" "$sym" "$file"
            echo "extern const char $sym[];"
            table+="    {\"$lang\", \"$kind\", $sym},"$'\n'
        done
    done
    echo "const TspQuery tsp_queries[] = {"
    printf '%s' "$table"
    echo "    {0, 0, 0}"
    echo "};"
} > "$out/queries.c"

gcc "${cflags[@]}" -Wall -shared -o "$out/libts_pack_core_ffi.so" -I"$here" \
    "$here"/*.c "$out/queries.c" "${objects[@]}" -lcjson -ldl
echo "built $out/libts_pack_core_ffi.so"
