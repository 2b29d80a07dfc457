#!/bin/bash
# Builds src/main/assets/offlineMap1443-v2.zip from streets.osm and checks it the way the app reads it.
# Needs python3, a JDK 9+ (the --add-opens flags let GraphHopper 0.3 unmap its files) and the jars
# below in the local Maven repository (M2).
set -e
cd "$(dirname "$0")"
M2=${M2:-$HOME/.m2/repository}
CP=$M2/com/graphhopper/graphhopper/0.3/graphhopper-0.3.jar:$M2/net/sf/trove4j/trove4j/3.0.3/trove4j-3.0.3.jar
CP=$CP:$M2/org/slf4j/slf4j-api/1.7.7/slf4j-api-1.7.7.jar:$M2/org/slf4j/slf4j-log4j12/1.7.7/slf4j-log4j12-1.7.7.jar
CP=$CP:$M2/log4j/log4j/1.2.17/log4j-1.2.17.jar:$M2/com/google/protobuf/protobuf-java/2.5.0/protobuf-java-2.5.0.jar
CP=$CP:$M2/org/openstreetmap/osmosis/osmosis-osm-binary/0.43.1/osmosis-osm-binary-0.43.1.jar
CP=$CP:$M2/org/mapsforge/mapsforge-core/0.5.0/mapsforge-core-0.5.0.jar
CP=$CP:$M2/org/mapsforge/mapsforge-map-reader/0.5.0/mapsforge-map-reader-0.5.0.jar
JAVA="java --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/jdk.internal.ref=ALL-UNNAMED"
NAME=offlineMap1443
OUT=$PWD/../../assets/$NAME-v2.zip
W=$(mktemp -d /tmp/offlinemapXXXXXX)  # no '.' in the path, see CheckOfflineMap
trap 'rm -rf "$W"' EXIT

mkdir -p "$W/classes" "$W/build/mobotex/$NAME-gh" "$W/device/mobotex"
javac -d "$W/classes" -cp "$CP" ImportGraph.java CheckOfflineMap.java
B=$W/build/mobotex
python3 make_map.py streets.osm "$B/$NAME-gh/$NAME.map"
# Foot mode loads mobotex/<name>-gh/<name>; car mode loads mobotex/<name>, which GraphHopper 0.3
# reads from mobotex/<name>-gh when that folder exists (it always does: it holds the .map).
$JAVA -cp "$W/classes:$CP" ImportGraph streets.osm "$B/$NAME-gh/$NAME" FOOT
$JAVA -cp "$W/classes:$CP" ImportGraph streets.osm "$W/car" CAR
mkdir "$B/$NAME"
cp "$W/car"/* "$B/$NAME-gh/"
cp "$W/car"/* "$B/$NAME/"
mkdir -p "$(dirname "$OUT")" && rm -f "$OUT"
(cd "$B" && zip -X -D -r -9 "$OUT" "$NAME-gh" "$NAME")

# As StartActivity does: copy to mobotex/<name>.zip, unzip beside it, delete the zip; then read it.
cp "$OUT" "$W/device/mobotex/$NAME.zip"
(cd "$W/device/mobotex" && unzip -q "$NAME.zip" && rm "$NAME.zip")
$JAVA -cp "$W/classes:$CP" CheckOfflineMap "$W/device"
ls -l "$OUT"
