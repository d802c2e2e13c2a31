#!/usr/bin/env bash
# Builds and runs every test: dependencies are fetched first, then the tests run offline inside a
# network namespace of their own.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5
bash scripts/in-netns.sh mvn -o -B test "$@"
