#!/usr/bin/env bash
# Starts the Forge mod (002_forge) in the Forge stand-in server (console on this terminal), with the web-service
# stand-in in the background (it serves port 443, so run as root; one already listening there is used as it is).
# Usage: stubs/forge/run.sh [server-folder]   (default run/forge). A new folder gets config/belrirex.toml with the
# stand-in's test key and its webhook receiver (http://127.0.0.1:8089/webhook) switched on.
set -euo pipefail
cd "$(dirname "$0")/../.."
DIR="${1:-run/forge}"
mvn -q -pl stubs/webservice,002_forge -am install -DskipTests
mvn -q -pl 002_forge dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile=target/forge-run.classpath
source stubs/webservice/background.sh
if [ ! -e "$DIR/config/belrirex.toml" ]; then
    mkdir -p "$DIR/config"
    printf 'api-key = "belrirex-test-key"\ndiscord-webhook.enabled = true\ndiscord-webhook.url = "http://127.0.0.1:8089/webhook"\n' > "$DIR/config/belrirex.toml"
fi
java $WEB_FLAGS -cp "002_forge/target/classes:$(cat 002_forge/target/forge-run.classpath)" net.minecraft.server.dedicated.DedicatedServer "$DIR"
