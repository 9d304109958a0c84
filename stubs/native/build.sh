#!/usr/bin/env bash
# Builds the native engine stand-in (libredfinger, libredfinger2.0, libnetwork_test) with gcc for
# this machine (x86 or Arm) into the folder given: bash build.sh <outdir>. The pom runs it in the
# process-classes phase; a library is rebuilt only when one of its sources is newer than it.
set -euo pipefail
mkdir -p "${1:?usage: build.sh <outdir>}"
out="$(cd "$1" && pwd)"
cd "$(dirname "$0")"

jdk="${JAVA_HOME:-}"
if [ -z "$jdk" ] || [ ! -f "$jdk/include/jni.h" ]; then
    jdk="$(dirname "$(readlink -f "$(command -v javac)")")/.."
fi
if [ ! -f "$jdk/include/jni.h" ]; then
    echo "build.sh: no jni.h under \$JAVA_HOME or beside javac" >&2
    exit 1
fi
include=(-I "$jdk/include" -I "$jdk/include/linux")
cflags=(-std=gnu99 -O2 -fPIC -shared -Wall -Wno-unused-parameter)

# build <library> <sources...>
build() {
    local lib="$out/$1.so"
    shift
    local stale=0
    if [ ! -f "$lib" ]; then
        stale=1
    else
        for f in "$@" ./*.h build.sh; do
            if [ "$f" -nt "$lib" ]; then stale=1; fi
        done
    fi
    if [ "$stale" = 1 ]; then
        echo "build.sh: gcc -> $lib"
        gcc "${cflags[@]}" "${include[@]}" -o "$lib.tmp" "$@" -lpthread
        mv -f "$lib.tmp" "$lib"
    fi
}

build libredfinger redfinger.c
build libredfinger2.0 engine.c jsonlite.c netutil.c
build libnetwork_test network_test.c netutil.c
