#!/usr/bin/env bash
# Builds the jars, puts the mod, the cursedfate stand-in and the addon stand-in into run/mods/,
# and starts the stand-in game in run/, running each argument as a chat command of the player.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q package -DskipTests
mkdir -p run/mods
rm -f run/mods/*.jar
cp mod/target/innatebalance-1.0.0.jar stubs/cursedfate/target/cursedfate-stub.jar \
   stubs/addon/target/frostcalm-addon.jar run/mods/
cd run
exec java -jar ../stubs/game/target/minecraft-stub.jar "$@"
