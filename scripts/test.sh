#!/usr/bin/env bash
# Builds and runs every test: dependencies are fetched first, then the tests run offline inside a
# network namespace of their own.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/fetch-deps.sh
bash scripts/in-netns.sh mvn -o -B test "$@"
