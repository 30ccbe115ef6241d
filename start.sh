#!/usr/bin/env bash
# Starts RetroReddit as its users run it: the stand-in site from stubs/ on a loopback port, then
# MicroEmulator's phone window on the built MIDlet jar (through stubs/SoftKeys.java, which adds the
# soft keys of full-screen screens), with every request of the app sent to the stand-in. Settings
# and saved images stay under target/phone. The stand-in stops with the window.
set -euo pipefail
cd "$(dirname "$0")"
PORT="${PORT:-8088}"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/RetroSite.java "$PORT" &
SITE=$!
trap 'kill $SITE 2>/dev/null' EXIT
# wait until the stand-in answers
for _ in $(seq 100); do (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break; sleep 0.2; done
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -Duser.home="$PWD/target/phone" \
    -cp "$(cat target/classpath.txt)" stubs/SoftKeys.java --rms file \
    --impl org.microemu.cldc.file.FileSystem --appclasspath target/retroreddit-3.1.0.jar RetroReddit
