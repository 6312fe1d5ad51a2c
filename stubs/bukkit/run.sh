#!/usr/bin/env bash
# Starts the Bukkit plugin (001_belrirex, com.belrirex) in the Bukkit stand-in server (console on this terminal), with
# the web-service stand-in in the background (it serves port 443, so run as root; one already listening there is used).
# Usage: stubs/bukkit/run.sh [server-folder]   (default run/bukkit). A new folder gets plugins/BelriRex/config.yml with
# the stand-in's test key and its webhook receiver (http://127.0.0.1:8089/webhook) switched on.
set -euo pipefail
cd "$(dirname "$0")/../.."
DIR="${1:-run/bukkit}"
mvn -q -pl stubs/webservice,001_belrirex -am install -DskipTests
mvn -q -pl 001_belrirex dependency:build-classpath -Dmdep.outputFile=target/bukkit-run.classpath
source stubs/webservice/background.sh
if [ ! -e "$DIR/plugins/BelriRex/config.yml" ]; then
    mkdir -p "$DIR/plugins/BelriRex"
    printf 'apiKey: "belrirex-test-key"\ndiscord:\n  enabled: true\n  webhookUrl: "http://127.0.0.1:8089/webhook"\n' > "$DIR/plugins/BelriRex/config.yml"
fi
java $WEB_FLAGS -cp "001_belrirex/target/classes:$(cat 001_belrirex/target/bukkit-run.classpath)" org.bukkit.standin.StandInServer "$DIR"
