#!/usr/bin/env bash
# Builds once and fetches everything Maven needs, so that the runs after it can go offline inside a
# network namespace. Extra arguments go to Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false "$@"
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5
