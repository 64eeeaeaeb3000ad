#!/usr/bin/env bash
# Starts the runner (the host stand-in's start) on a script of host actions: bash run.sh <script>
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
last="$here/002_formplugin"
[ -f "$last/target/runner.classpath" ] || (cd "$here" && mvn -B -q install -DskipTests)
exec java -cp "$last/target/classes:$(cat "$last/target/runner.classpath")" host.Runner "$@"
