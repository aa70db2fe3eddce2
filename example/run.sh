#!/usr/bin/env bash
# Starts the example: the Traccar and geocoder stand-ins on 127.0.0.1 and the example host with the
# plugin, which runs for the given seconds (default 120). It copies example/gotak_settings.txt to
# the plugin's settings file first.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test-compile
mkdir -p /sdcard/atak/tools/trackers
cp example/gotak_settings.txt /sdcard/atak/tools/trackers/gotak_settings.txt
CP=target/classes:$HOME/.m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar
java -cp "$CP" standin.TraccarServer 8082 example/traccar.json example-token &
java -cp "$CP" standin.GeocoderServer 8090 example/places.txt &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.dravitra.plugin.example.ExampleHost \
    -Dexec.args="${1:-120}" -Dhost.cot.receivePort=4242 -Dhost.cot.sendPort=4243
