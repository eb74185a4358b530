#!/usr/bin/env bash
# The start: builds the app, launches MainActivity under Robolectric and prints what the first
# screen shows.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false 2>&1 \
  | sed -n '/=== first screen ===/,$p'
