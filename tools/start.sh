#!/usr/bin/env bash
# The start: builds the app, launches MainActivity under Robolectric and prints what the first
# screen shows.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -Dstyle.color=never test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false 2>&1 \
  | sed -e 's/\x1b\[[0-9;]*m//g' -n -e '/=== first screen ===/,$p'
