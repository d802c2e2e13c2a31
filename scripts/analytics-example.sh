#!/usr/bin/env bash
# Runs the README's analytics example: starts the replacement analytics server on 127.0.0.1:8380
# (stubs/servers/analytics/AnalyticsServer.java), runs src/test/java/mitavo/analytics/AnalyticsExample.java
# under Robolectric against it, then stops the server, which prints what it received. Maven fetches
# what it needs first; the rest runs offline in a network namespace of its own. Extra arguments go
# to Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ -z "${ANALYTICS_EXAMPLE_NETNS:-}" ]; then
  bash scripts/fetch-deps.sh "$@"
  exec env ANALYTICS_EXAMPLE_NETNS=1 bash scripts/in-netns.sh bash "$0" "$@"
fi
java stubs/servers/analytics/AnalyticsServer.java 8380 &
server=$!
trap 'kill "$server" 2>/dev/null; wait "$server" || true' EXIT
for i in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/8380) 2>/dev/null && break; sleep 0.2; done
mvn -o -B -q -Dstyle.color=never test -Dtest=AnalyticsExample -Dsurefire.failIfNoSpecifiedTests=false "$@" 2>&1 \
  | { grep -v 'Robolectric\] WARN' || true; }
