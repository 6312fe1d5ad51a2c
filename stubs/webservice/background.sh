# Sourced by the start scripts of the host stand-ins (from the repository root): starts the web-service stand-in in the
# background unless something already listens on 127.0.0.1:443 (it serves port 443, so run as root), stops it when the
# script exits, and sets WEB_FLAGS to the JVM flags a product JVM needs to reach it. Modrinth jars are served from
# run/webservice/modrinth.
TLS=stubs/webservice/target/tls
WEB_FLAGS="-Djdk.net.hosts.file=$TLS/hosts -Djavax.net.ssl.trustStore=$TLS/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit"
if ! (echo > /dev/tcp/127.0.0.1/443) 2>/dev/null; then
    java -jar stubs/webservice/target/stub-webservice-2.0.0.jar --data run/webservice > "${TMPDIR:-/tmp}/belrirex-webservice.log" 2>&1 &
    WEB=$!
    trap 'kill $WEB' EXIT
    for _ in $(seq 50); do (echo > /dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.2; done
fi
