#!/usr/bin/env bash
# Build step (called by Maven before the tests): compiles the stand-in engine libraries
# stubs/cip_fdpm/cip_fdpm.c and stubs/gojni/gojni.c (stand-ins for libcip_fdpm and libgojni, not the
# engines) with gcc into target/native/, for java.library.path, and the stand-in of stubs/boot with
# javac into target/boot/, for the boot class path. $1: a JDK home (Maven passes ${java.home}).
set -euo pipefail
cd "$(dirname "$0")/.."
jdk=""
for d in "${1:-}" "${JAVA_HOME:-}" "$(dirname "$(dirname "$(readlink -f "$(command -v javac || command -v java)")")")"; do
    if [ -n "$d" ] && [ -f "$d/include/jni.h" ]; then jdk="$d"; break; fi
done
if [ -z "$jdk" ]; then echo "build-native.sh: no JDK with include/jni.h found (set JAVA_HOME)" >&2; exit 1; fi
mkdir -p target/native
for lib in cip_fdpm gojni; do
    gcc -O2 -Wall -fPIC -shared -pthread -I"$jdk/include" -I"$jdk/include/linux" \
        -o "target/native/lib$lib.so" "stubs/$lib/$lib.c"
done
"$jdk/bin/javac" -nowarn -Xlint:-removal -d target/boot $(find stubs/boot -name '*.java')
