/*
 * Stand-in for the web services the BelriRex product talks to, which cannot be reached here: the product's web API
 * (https://api.belrirex.com, https://api2.belrirex.com, https://belrirex.com/latest.json), Modrinth's API
 * (https://api.modrinth.com) and a Discord webhook receiver. Test/development tool only, never in a product jar.
 *
 * All HTTPS names are served on 127.0.0.1:443 with a self-signed certificate for those names. The product is not
 * changed: its JVM gets the flags printed by tlsFiles().jvmFlags(), i.e.
 *   -Djdk.net.hosts.file=<dir>/hosts                  (maps the names above and localhost to 127.0.0.1)
 *   -Djavax.net.ssl.trustStore=<dir>/truststore.jks   (holds the stand-in's certificate)
 *   -Djavax.net.ssl.trustStorePassword=changeit
 * <dir> is the parent of -Djavax.net.ssl.trustStore when that is set, else target/tls beside this module's classes
 * (stubs/webservice/target/tls). The build generates the files (keytool) at process-classes; start() generates
 * them when missing.
 *
 * Command line (from the repository root, after `mvn -q -pl stubs/webservice -am install -DskipTests`):
 *   java -jar stubs/webservice/target/stub-webservice-2.0.0.jar [--data DIR] [--webhook-port N]
 *   --data DIR: DIR/data.json replaces the built-in data (resources/webservice/data.json); DIR/modrinth holds the
 *     jars Modrinth serves (else a fresh temporary folder). --webhook-port: default 8089.
 *   (same as system properties webservice.data and webservice.webhook.port for start())
 *
 * In-process API for tests (one shared instance per JVM):
 *   start()                          starts everything (idempotent); stop() stops it (start() again starts afresh)
 *   webhookUrl() / webhookUrl(ch)    http://127.0.0.1:<port>/webhook[/ch] on the webhook receiver
 *   webhookBodies() / (ch)           bodies of the POSTs answered 204, in arrival order (all, or to webhookUrl(ch))
 *   awaitWebhooks(n, timeoutMs)      waits until at least n bodies arrived, returns all bodies
 *   clearWebhooks()                  forgets the recorded bodies
 *   failNextWebhook(status, secs)    the next webhook POST (queued, one per call) is answered status + Retry-After
 *   failNextApi(status, body)        the next request to api/api2.belrirex.com (queued, one per call) gets this answer
 *   apiRequestCount()                requests received by api/api2.belrirex.com since start
 *   modrinthDir(), addModrinthJar(fileName, bytes)  the jar folder; names belrirex-<loader>-<mcversion>-<version>.jar
 *   tlsFiles()                       key store, trust store, hosts file (and the JVM flags for product JVMs)
 *
 * Endpoints (key = an accepted API key from data.json "keys"; any other key: 403 {"error": ...}):
 *   api(2).belrirex.com  GET  /checkip/{ip}?key=     flags, location, company, asn of the range holding ip
 *                        GET  /stats?key=            plan, rate_limit, per-key request counts, api_version
 *                        GET  /health?key=           status, api_version, key_valid (403 for a refused key)
 *                        GET  /validate?key=         {"valid": true, "plan": ...}
 *                        POST /servers/register?key= {"name","ip","port","type"} -> {"server_id": n}
 *                        POST /players/track?key=    {"uuid","name","ip","server_id"} -> {"flags": [...], "active": b}
 *   belrirex.com         GET  /latest.json           {"bukkit-plugin": ..., "discord": ...}
 *   api.modrinth.com     GET  /v2/project/belrirex/version?loaders=[..]&game_versions=[..], GET /download/{file}
 */
package com.belrirex.stub.webservice;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WebServices {

    public static final int HTTPS_PORT = 443;
    public static final int DEFAULT_WEBHOOK_PORT = 8089;
    public static final List<String> HOST_NAMES =
            List.of("api.belrirex.com", "api2.belrirex.com", "belrirex.com", "api.modrinth.com");
    static final String STORE_PASSWORD = "changeit";
    private static final String ALIAS = "belrirex-webservice-standin";

    private static WebServices running;

    private final ExecutorService executor;
    private final HttpsServer https;
    private final BelriRexWebApi api;
    private final Modrinth modrinth;
    private final WebhookReceiver webhooks;

    private WebServices(Path dataDir, int webhookPort) throws Exception {
        Path dataFile = dataDir == null ? null : dataDir.resolve("data.json");
        JsonObject data;
        try (InputStream in = dataFile != null && Files.exists(dataFile) ? Files.newInputStream(dataFile)
                : WebServices.class.getResourceAsStream("/webservice/data.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        Path jars = dataDir == null ? Files.createTempDirectory("modrinth") : dataDir.resolve("modrinth");
        Files.createDirectories(jars);
        this.api = new BelriRexWebApi(data);
        this.modrinth = new Modrinth(jars);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "webservice-standin");
            t.setDaemon(true);
            return t;
        });
        this.webhooks = new WebhookReceiver(webhookPort, executor);
        try {
            TlsFiles tls = tlsFiles();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(tls.keyStore())) {
                keyStore.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            this.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            https.createContext("/", this::route);
            https.setExecutor(executor);
            https.start();
        } catch (Exception e) {
            webhooks.stop();
            executor.shutdownNow();
            throw e;
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            switch (host.toLowerCase()) {
                case "api.belrirex.com", "api2.belrirex.com" -> api.handleApi(exchange);
                case "belrirex.com" -> api.handleSite(exchange);
                case "api.modrinth.com" -> modrinth.handle(exchange);
                default -> send(exchange, 404, error("Unknown host " + host));
            }
        } catch (Exception e) {
            System.out.println("[webservice] " + exchange.getRequestURI() + " failed: " + e);
            send(exchange, 500, error("Internal error: " + e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    // ---- in-process API -------------------------------------------------------------------------------------

    /** Starts the stand-in once per JVM; later calls return while it runs. */
    public static synchronized void start() {
        if (running != null) {
            return;
        }
        String data = System.getProperty("webservice.data");
        int port = Integer.getInteger("webservice.webhook.port", DEFAULT_WEBHOOK_PORT);
        try {
            running = new WebServices(data == null ? null : Path.of(data), port);
        } catch (Exception e) {
            throw new IllegalStateException("Web-service stand-in could not start (port 443 needs root): " + e, e);
        }
    }

    public static synchronized void stop() {
        if (running != null) {
            running.https.stop(0);
            running.webhooks.stop();
            running.executor.shutdownNow();
            running = null;
        }
    }

    private static synchronized WebServices get() {
        if (running == null) {
            throw new IllegalStateException("WebServices.start() was not called");
        }
        return running;
    }

    public static String webhookUrl() {
        return get().webhooks.url("");
    }

    public static String webhookUrl(String channel) {
        return get().webhooks.url("/" + channel);
    }

    public static List<String> webhookBodies() {
        return get().webhooks.bodies(null);
    }

    public static List<String> webhookBodies(String channel) {
        return get().webhooks.bodies("/webhook/" + channel);
    }

    public static List<String> awaitWebhooks(int count, long timeoutMs) throws InterruptedException {
        return get().webhooks.await(count, timeoutMs);
    }

    public static void clearWebhooks() {
        get().webhooks.clear();
    }

    public static void failNextWebhook(int status, int retryAfterSeconds) {
        get().webhooks.failNext(status, retryAfterSeconds);
    }

    public static void failNextApi(int status, String body) {
        get().api.failNext(status, body);
    }

    public static int apiRequestCount() {
        return get().api.requestCount();
    }

    public static Path modrinthDir() {
        return get().modrinth.dir();
    }

    public static Path addModrinthJar(String fileName, byte[] content) throws IOException {
        return Files.write(modrinthDir().resolve(fileName), content);
    }

    // ---- certificate, trust store, hosts file ---------------------------------------------------------------

    public record TlsFiles(Path keyStore, Path trustStore, Path hosts) {
        public String jvmFlags() {
            return "-Djdk.net.hosts.file=" + hosts + " -Djavax.net.ssl.trustStore=" + trustStore
                    + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD;
        }
    }

    /** The key store, trust store and hosts file, generated with keytool when missing. */
    public static synchronized TlsFiles tlsFiles() throws Exception {
        String trustProperty = System.getProperty("javax.net.ssl.trustStore");
        Path trust = (trustProperty != null ? Path.of(trustProperty) : Path.of(WebServices.class
                .getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().resolve("tls/truststore.jks"))
                .toAbsolutePath();
        String hostsProperty = System.getProperty("jdk.net.hosts.file");
        Path hosts = hostsProperty != null ? Path.of(hostsProperty).toAbsolutePath() : trust.resolveSibling("hosts");
        Path keyStorePath = trust.resolveSibling("keystore.p12");
        Files.createDirectories(trust.getParent());
        if (!Files.exists(keyStorePath) || !Files.exists(trust)) {
            Files.deleteIfExists(keyStorePath);
            Files.deleteIfExists(trust);
            StringBuilder names = new StringBuilder("ip:127.0.0.1");
            HOST_NAMES.forEach(name -> names.append(",dns:").append(name));
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOST_NAMES.get(0) + ", O=BelriRex web-service stand-in", "-ext", "SAN=" + names,
                    "-keystore", keyStorePath.toString(), "-storetype", "PKCS12",
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keyStorePath)) {
                keyStore.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyStore trustStore = KeyStore.getInstance("JKS");
            trustStore.load(null, null);
            trustStore.setCertificateEntry(ALIAS, keyStore.getCertificate(ALIAS));
            try (OutputStream out = Files.newOutputStream(trust)) {
                trustStore.store(out, STORE_PASSWORD.toCharArray());
            }
        }
        StringBuilder lines = new StringBuilder("# Written by the web-service stand-in (stubs/webservice)\n127.0.0.1 localhost\n");
        HOST_NAMES.forEach(name -> lines.append("127.0.0.1 ").append(name).append('\n'));
        if (!Files.exists(hosts) || !Files.readString(hosts).contentEquals(lines)) {
            Files.writeString(hosts, lines);
        }
        return new TlsFiles(keyStorePath, trust, hosts);
    }

    // ---- helpers shared by the handlers ---------------------------------------------------------------------

    static JsonObject error(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", message);
        return json;
    }

    static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    // ---- command line ---------------------------------------------------------------------------------------

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--data" -> System.setProperty("webservice.data", args[++i]);
                case "--webhook-port" -> System.setProperty("webservice.webhook.port", args[++i]);
                case "--tls-only" -> {
                    System.out.println("[webservice] TLS files ready; product JVM flags: " + tlsFiles().jvmFlags());
                    return;
                }
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]
                        + " (use --data DIR, --webhook-port N, --tls-only)");
            }
        }
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(WebServices::stop));
        WebServices services = get();
        System.out.println("[webservice] HTTPS on 127.0.0.1:" + HTTPS_PORT + " for " + String.join(", ", HOST_NAMES));
        System.out.println("[webservice] accepted API keys: " + String.join(", ", services.api.keys()));
        System.out.println("[webservice] Modrinth jars from " + services.modrinth.dir());
        System.out.println("[webservice] webhook receiver: " + webhookUrl());
        System.out.println("[webservice] product JVM flags: " + tlsFiles().jvmFlags());
    }
}
