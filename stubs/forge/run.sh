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
TLS=stubs/webservice/target/tls
if ! (echo > /dev/tcp/127.0.0.1/443) 2>/dev/null; then
    java -jar stubs/webservice/target/stub-webservice-2.0.0.jar > "${TMPDIR:-/tmp}/belrirex-webservice.log" 2>&1 &
    WEB=$!
    trap 'kill $WEB' EXIT
    for _ in $(seq 50); do (echo > /dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.2; done
fi
if [ ! -e "$DIR/config/belrirex.toml" ]; then
    mkdir -p "$DIR/config"
    printf 'api-key = "belrirex-test-key"\ndiscord-webhook.enabled = true\ndiscord-webhook.url = "http://127.0.0.1:8089/webhook"\n' > "$DIR/config/belrirex.toml"
fi
java -Djdk.net.hosts.file=$TLS/hosts -Djavax.net.ssl.trustStore=$TLS/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "002_forge/target/classes:$(cat 002_forge/target/forge-run.classpath)" net.minecraft.server.dedicated.DedicatedServer "$DIR"
