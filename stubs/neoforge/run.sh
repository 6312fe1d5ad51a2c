#!/usr/bin/env bash
# Starts the NeoForge mod (001_belrirex, com.belrirex.neoforge) in the NeoForge stand-in server (console on this
# terminal), with the web-service stand-in in the background (it serves port 443, so run as root; one already
# listening there is used as it is).
# Usage: stubs/neoforge/run.sh [server-folder]   (default run/neoforge). A new folder gets config/belrirex.toml with
# the stand-in's test key and its webhook receiver (http://127.0.0.1:8089/webhook) switched on. The mod jar goes into
# the folder's mods/ (unless the one there is newer than the mod's sources, e.g. put there by the auto-updater; the
# build itself is packaged anew at every start); the web-service stand-in serves Modrinth jars from
# run/webservice/modrinth.
set -euo pipefail
cd "$(dirname "$0")/../.."
DIR="${1:-run/neoforge}"
mvn -q -pl stubs/webservice,001_belrirex -am install -Dmaven.test.skip=true
mvn -q -pl 001_belrirex dependency:build-classpath -Dmdep.outputFile=target/neoforge-run.classpath
source stubs/webservice/background.sh
if [ ! -e "$DIR/config/belrirex.toml" ]; then
    mkdir -p "$DIR/config"
    printf 'api-key = "belrirex-test-key"\ndiscord-webhook.enabled = true\ndiscord-webhook.url = "http://127.0.0.1:8089/webhook"\n' > "$DIR/config/belrirex.toml"
fi
mkdir -p "$DIR/mods"
if [ ! -e "$DIR/mods/belrirex-2.0.0.jar" ] || [ -n "$(find 001_belrirex/src/main -newer "$DIR/mods/belrirex-2.0.0.jar" -print -quit)" ]; then
    cp 001_belrirex/target/belrirex-2.0.0.jar "$DIR/mods/"
fi
java $WEB_FLAGS -cp "$(cat 001_belrirex/target/neoforge-run.classpath)" net.minecraft.server.Main "$DIR"
