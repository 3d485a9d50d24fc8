#!/usr/bin/env bash
# Stand-in for Elasticsearch's own start command (bin/elasticsearch): starts one real Elasticsearch
# 8.19.21 node (server jars from Maven Central, laid out by `mvn package` in target/es) with the
# transport-netty4 module for HTTP and this plugin installed from target/encryption-at-rest-*.zip.
# The node binds 127.0.0.1 (HTTP on 9200 unless -Ehttp.port=... says otherwise) and keeps its data in
# $ES_HOME (default target/node). Node settings are given as -Ekey=value.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
zip=$(ls "$root"/target/encryption-at-rest-*.zip 2>/dev/null | head -n 1 || true)
if [ -z "$zip" ] || [ ! -d "$root/target/es/lib" ]; then
    echo "No plugin zip or server jars in $root/target: run 'mvn package -DskipTests' first" >&2
    exit 1
fi
exec java ${ES_JAVA_OPTS:--Xms1g -Xmx1g} --module-path "$root/target/es/lib" --add-modules ALL-MODULE-PATH \
    "$root/stubs/EsNode.java" "${ES_HOME:-$root/target/node}" "$root/target/es/transport-netty4" "$zip" "$@"
