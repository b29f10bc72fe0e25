#!/usr/bin/env bash
# Builds everything (tests skipped), lays the sample server stubs/server/ into run/ (git-ignored) unless it is
# there already, puts the plugin jar in run/plugins/, and starts the stand-in server on it. Console lines are
# read from standard input (see README.md); `rm -rf run` starts again from the sample.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -DskipTests package
[ -d run ] || cp -r stubs/server run
cp plugin/target/LichdenTalk.jar run/plugins/
exec java -jar stubs/target/lichdentalk-stubs-1.0.0-server.jar run
