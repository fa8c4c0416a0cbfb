#!/usr/bin/env bash
# The README's start command: builds everything (tests compiled, not run), then starts the app under Robolectric
# with the cloud and controller stand-ins, for a person to drive from the terminal (see run/AppRun.kt).
# `--fresh` starts the controller unprovisioned.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -ntp install -DskipTests </dev/null
mvn -B -q -ntp -pl app dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/run.classpath </dev/null
cd app
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:target/aapt-test-config:$(cat target/run.classpath)" si.caldetec.pergola.run.AppRun "$@"
