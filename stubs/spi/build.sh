#!/bin/bash
# Builds the MCP2515 stand-in libspi_interface.so (local runs and tests only) from mcp2515.c into
# target/stub-native/ (or $1) when it is missing or older than its source; prints the directory.
set -e
S=$(cd "$(dirname "$0")" && pwd); OUT=${1:-$S/../../target/stub-native}
mkdir -p "$OUT"; OUT=$(cd "$OUT" && pwd)
if [[ ! $OUT/libspi_interface.so -nt $S/mcp2515.c ]]; then
  JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac || command -v java)")")")}
  gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" -o "$OUT/libspi_interface.so" "$S/mcp2515.c" -lpthread
fi
echo "$OUT"
