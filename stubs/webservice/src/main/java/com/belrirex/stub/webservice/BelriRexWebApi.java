/*
 * Stand-in for the BelriRex web API (api.belrirex.com / api2.belrirex.com) and the belrirex.com site's latest.json.
 * Answers are computed from data.json (accepted keys and plans, address ranges, bogon ranges, player flags) and
 * from its own state (per-key request counts, server ids handed out). Paths: see WebServices.
 */
package com.belrirex.stub.webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

final class BelriRexWebApi {

    private static final List<String> FLAGS =
            List.of("bogon", "mobile", "satellite", "crawler", "datacenter", "tor", "proxy", "vpn", "abuser");
    /** A lookup of the same address by the same key within this time is answered from the cache. */
    private static final long CACHE_MS = 10 * 60 * 1000;

    private record Range(byte[] network, int prefix, JsonObject entry) {
        boolean contains(byte[] address) {
            if (address.length != network.length) {
                return false;
            }
            for (int bit = 0; bit < prefix; bit++) {
                int mask = 0x80 >> (bit % 8);
                if ((address[bit / 8] & mask) != (network[bit / 8] & mask)) {
                    return false;
                }
            }
            return true;
        }
    }

    private record Answer(int status, String body) { }

    /** Request counts of one key. */
    private static final class Usage {
        long total, cached, todayTotal, todayCached;
        LocalDate day = LocalDate.now(ZoneOffset.UTC);
        final Map<String, Long> cachedAt = new HashMap<>();

        synchronized void rollDay() {
            LocalDate now = LocalDate.now(ZoneOffset.UTC);
            if (!now.equals(day)) {
                day = now;
                todayTotal = 0;
                todayCached = 0;
            }
        }

        synchronized void record(String ip) {
            rollDay();
            long now = System.currentTimeMillis();
            Long since = cachedAt.get(ip);
            // A hit leaves cachedAt unchanged, so the window runs from the last uncached lookup.
            // Lookups at 0, 9 and 11 minutes give miss, hit, miss.
            boolean hit = since != null && now - since < CACHE_MS;
            if (!hit) {
                cachedAt.put(ip, now);
            }
            total++;
            todayTotal++;
            if (hit) {
                cached++;
                todayCached++;
            }
        }
    }

    private final JsonObject data;
    private final JsonObject keys;
    private final List<Range> ranges = new ArrayList<>();
    private final List<Range> bogons = new ArrayList<>();
    private final Map<String, Usage> usage = new ConcurrentHashMap<>();
    private final AtomicInteger nextServerId = new AtomicInteger();
    private final AtomicInteger requests = new AtomicInteger();
    private final Queue<Answer> injected = new ConcurrentLinkedQueue<>();

    BelriRexWebApi(JsonObject data) {
        this.data = data;
        this.keys = data.getAsJsonObject("keys");
        for (JsonElement range : data.getAsJsonArray("ranges")) {
            ranges.add(range(range.getAsJsonObject().get("cidr").getAsString(), range.getAsJsonObject()));
        }
        for (JsonElement cidr : data.getAsJsonArray("bogon_ranges")) {
            bogons.add(range(cidr.getAsString(), null));
        }
    }

    private static Range range(String cidr, JsonObject entry) {
        String[] parts = cidr.split("/");
        InetAddress network = literal(parts[0]);
        if (network == null) {
            throw new IllegalArgumentException("Bad range " + cidr);
        }
        int bits = network.getAddress().length * 8;
        return new Range(network.getAddress(), parts.length > 1 ? Integer.parseInt(parts[1]) : bits, entry);
    }

    /** The address a literal names, without any name lookup; null when it is no IPv4/IPv6 literal. */
    private static InetAddress literal(String text) {
        if (text.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            for (String part : text.split("\\.")) {
                if (Integer.parseInt(part) > 255) {
                    return null;
                }
            }
        } else if (!text.contains(":") || !text.matches("[0-9A-Fa-f:.]+")) {
            return null;
        }
        try {
            return InetAddress.getByName(text);
        } catch (IOException e) {
            return null;
        }
    }

    Set<String> keys() {
        return keys.keySet();
    }

    void failNext(int status, String body) {
        injected.add(new Answer(status, body));
    }

    int requestCount() {
        return requests.get();
    }

    void handleSite(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().equals("/latest.json")) {
            WebServices.send(exchange, 200, data.getAsJsonObject("latest"));
        } else {
            WebServices.send(exchange, 404, WebServices.error("Not found"));
        }
    }

    void handleApi(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        Answer answer = injected.poll();
        if (answer != null) {
            WebServices.send(exchange, answer.status(), answer.body());
            return;
        }
        String path = exchange.getRequestURI().getRawPath();
        String key = WebServices.query(exchange).get("key");
        JsonObject account = key != null && keys.has(key) ? keys.getAsJsonObject(key) : null;
        boolean post = exchange.getRequestMethod().equals("POST");

        if (path.equals("/health")) {
            JsonObject health = account == null ? WebServices.error("Invalid API key") : new JsonObject();
            health.addProperty("status", "ok");
            health.addProperty("api_version", data.get("api_version").getAsString());
            health.addProperty("key_valid", account != null);
            WebServices.send(exchange, account == null ? 403 : 200, health);
        } else if (account == null) {
            WebServices.send(exchange, 403, WebServices.error(key == null ? "API key required" : "Invalid API key"));
        } else if (path.startsWith("/checkip/")) {
            checkIp(exchange, key, URLDecoder.decode(path.substring("/checkip/".length()), StandardCharsets.UTF_8));
        } else if (path.equals("/stats")) {
            WebServices.send(exchange, 200, statistics(key, account));
        } else if (path.equals("/validate")) {
            JsonObject valid = new JsonObject();
            valid.addProperty("valid", true);
            valid.addProperty("plan", account.get("plan").getAsString());
            WebServices.send(exchange, 200, valid);
        } else if (path.equals("/servers/register") && post) {
            registerServer(exchange);
        } else if (path.equals("/players/track") && post) {
            trackPlayer(exchange);
        } else {
            WebServices.send(exchange, 404, WebServices.error("Not found: " + exchange.getRequestMethod() + " " + path));
        }
    }

    private void checkIp(HttpExchange exchange, String key, String ip) throws IOException {
        InetAddress address = literal(ip);
        if (address == null) {
            WebServices.send(exchange, 400, WebServices.error("Invalid IP address: " + ip));
            return;
        }
        usage.computeIfAbsent(key, k -> new Usage()).record(address.getHostAddress());
        byte[] bytes = address.getAddress();
        JsonObject answer = new JsonObject();
        answer.addProperty("ip", ip);
        for (String flag : FLAGS) {
            answer.addProperty("is_" + flag, false);
        }
        if (bogons.stream().anyMatch(range -> range.contains(bytes))) {
            answer.addProperty("is_bogon", true);
        } else {
            Range match = null;
            for (Range range : ranges) {
                // The longest prefix wins, and on equal prefixes the first listed range stays. An
                // address inside both a /8 and a /16 entry gets the /16 entry.
                if (range.contains(bytes) && (match == null || range.prefix() > match.prefix())) {
                    match = range;
                }
            }
            if (match != null) {
                JsonObject entry = match.entry();
                for (JsonElement flag : entry.getAsJsonArray("flags")) {
                    answer.addProperty("is_" + flag.getAsString(), true);
                }
                JsonObject company = entry.getAsJsonObject("company").deepCopy();
                double score = company.get("abuser_score").getAsDouble();
                // The score becomes text with four decimals and a band. For example, 0.05 gives
                // "0.0500 (High)" and 0.0005 gives "0.0005 (Very Low)".
                company.addProperty("abuser_score", String.format(Locale.ROOT, "%.4f (%s)", score, score >= 0.1
                        ? "Very High" : score >= 0.03 ? "High" : score >= 0.01 ? "Elevated" : score >= 0.001 ? "Low" : "Very Low"));
                answer.add("company", company);
                answer.add("asn", entry.get("asn").deepCopy());
                answer.add("location", entry.get("location").deepCopy());
            }
        }
        WebServices.send(exchange, 200, answer);
    }

    private JsonObject statistics(String key, JsonObject account) {
        Usage counts = usage.computeIfAbsent(key, k -> new Usage());
        JsonObject stats = new JsonObject();
        synchronized (counts) {
            counts.rollDay();
            stats.addProperty("plan", account.get("plan").getAsString());
            stats.addProperty("rate_limit", account.get("rate_limit").getAsInt());
            stats.addProperty("today_total_requests", counts.todayTotal);
            stats.addProperty("today_cached_hits", counts.todayCached);
            stats.addProperty("total_requests", counts.total);
            stats.addProperty("total_cached_hits", counts.cached);
        }
        stats.addProperty("api_version", data.get("api_version").getAsString());
        return stats;
    }

    /** The request body as a JSON object; null (after answering 400) when it is none. */
    private static JsonObject jsonBody(HttpExchange exchange) throws IOException {
        try {
            return JsonParser.parseString(WebServices.body(exchange)).getAsJsonObject();
        } catch (RuntimeException e) {
            WebServices.send(exchange, 400, WebServices.error("Body must be a JSON object"));
            return null;
        }
    }

    private void registerServer(HttpExchange exchange) throws IOException {
        JsonObject server = jsonBody(exchange);
        if (server == null) {
            return;
        }
        if (!server.has("name") || server.get("name").getAsString().isBlank()) {
            WebServices.send(exchange, 400, WebServices.error("Server name required"));
            return;
        }
        int id = nextServerId.incrementAndGet();
        System.out.println("[webservice] server #" + id + " registered: " + server);
        JsonObject answer = new JsonObject();
        answer.addProperty("server_id", id);
        WebServices.send(exchange, 200, answer);
    }

    private void trackPlayer(HttpExchange exchange) throws IOException {
        JsonObject player = jsonBody(exchange);
        if (player == null) {
            return;
        }
        String uuid = player.has("uuid") ? player.get("uuid").getAsString() : "";
        String name = player.has("name") ? player.get("name").getAsString() : "";
        JsonObject players = data.getAsJsonObject("players");
        JsonObject known = players.has(uuid) ? players.getAsJsonObject(uuid)
                : players.has(name.toLowerCase(Locale.ROOT)) ? players.getAsJsonObject(name.toLowerCase(Locale.ROOT)) : null;
        JsonArray flags = known != null && known.has("flags") ? known.getAsJsonArray("flags").deepCopy() : new JsonArray();
        boolean active = known == null || !known.has("active") || known.get("active").getAsBoolean();
        JsonObject answer = new JsonObject();
        answer.add("flags", flags);
        answer.addProperty("active", active);
        System.out.println("[webservice] player " + name + " (" + uuid + ") tracked on server #"
                + (player.has("server_id") ? player.get("server_id").getAsInt() : 0) + ": " + answer);
        WebServices.send(exchange, 200, answer);
    }
}
