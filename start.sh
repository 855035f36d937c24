#!/bin/sh
# Starts the program: the app on Robolectric as the TV, with the stand-in server. Remote keys are
# words on standard input (up, down, left, right, ok, back, menu, 0-9, "wait N"); screenshots go
# to target/screens. It runs until standard input closes. BUILD_DIR sets another build folder.
set -e
cd "$(dirname "$0")"
B="${BUILD_DIR:-$PWD/target}"
mvn -B -q -Dbuild.dir="$B" test-compile dependency:build-classpath -Dmdep.outputFile="$B/test-classpath.txt" </dev/null >&2
rm -rf "$B/screens"
# The test class path as surefire has it: AARs only through their classes.jar.
CP="$B/test-classes:$B/classes:$(tr ':' '\n' < "$B/test-classpath.txt" | grep -v '\.aar$' | paste -sd: -)"
for j in "$B"/aar/test/*.jar; do CP="$CP:$j"; done
# shellcheck disable=SC2046
exec java $(cat "$B/test-classes/tv.jvm") -Dtv.screens="$B/screens" -cp "$CP" org.junit.runner.JUnitCore ink.pengfei.lvguo.TvHost
