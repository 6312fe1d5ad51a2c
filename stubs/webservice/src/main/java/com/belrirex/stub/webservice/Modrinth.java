/*
 * Stand-in for Modrinth's API v2 (api.modrinth.com): the version listing of project "belrirex" and the download
 * of its files. Versions are the jars in a folder, named belrirex-<loader>-<game version>-<version>.jar (an optional
 * <jar name>.txt beside one is its changelog); sha1 and size are computed from the bytes, the publication date is the
 * jar's modification time and the download URL points at this stand-in.
 */
package com.belrirex.stub.webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

final class Modrinth {

    private static final String PROJECT = "belrirex";

    private final Path dir;

    Modrinth(Path dir) {
        this.dir = dir.toAbsolutePath().normalize();
    }

    Path dir() {
        return dir;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        if (path.equals("/v2/project/" + PROJECT + "/version")) {
            WebServices.send(exchange, 200, versions(WebServices.query(exchange)));
        } else if (path.startsWith("/download/")) {
            Path file = dir.resolve(URLDecoder.decode(path.substring("/download/".length()), StandardCharsets.UTF_8));
            if (!file.normalize().startsWith(dir) || !Files.isRegularFile(file)) {
                WebServices.send(exchange, 404, WebServices.error("not_found"));
                return;
            }
            byte[] bytes = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
        } else {
            JsonObject error = WebServices.error("not_found");
            error.addProperty("description", "the requested route does not exist");
            WebServices.send(exchange, 404, error);
        }
    }

    private JsonArray versions(Map<String, String> query) throws IOException {
        List<String> loaders = filter(query.get("loaders"));
        List<String> gameVersions = filter(query.get("game_versions"));
        JsonArray answer = new JsonArray();
        List<Path> jars;
        try (Stream<Path> files = Files.list(dir)) {
            jars = files.filter(f -> f.getFileName().toString().matches(PROJECT + "-[^-]+-[^-]+-.+\\.jar")).toList();
        }
        for (Path jar : jars) {
            String name = jar.getFileName().toString();
            String[] parts = name.substring(PROJECT.length() + 1, name.length() - ".jar".length()).split("-", 3);
            if ((loaders != null && !loaders.contains(parts[0])) || (gameVersions != null && !gameVersions.contains(parts[1]))) {
                continue;
            }
            byte[] bytes = Files.readAllBytes(jar);
            JsonObject hashes = new JsonObject();
            // Only a sha1 hash is listed, and the file has no filename field, whereas Modrinth
            // lists sha1 and sha512 hashes and gives each file's filename.
            hashes.addProperty("sha1", sha1(bytes));
            JsonObject file = new JsonObject();
            file.add("hashes", hashes);
            // Modrinth serves files from its CDN host, but this URL names the API host's /download
            // route, which the handle method answers with the jar's bytes.
            file.addProperty("url", "https://api.modrinth.com/download/" + URLEncoder.encode(name, StandardCharsets.UTF_8));
            file.addProperty("primary", true);
            file.addProperty("size", bytes.length);
            JsonArray files = new JsonArray();
            files.add(file);
            Path changelog = jar.resolveSibling(name + ".txt");
            // Each version carries only version_number, changelog, date_published and files,
            // whereas Modrinth's versions also have fields such as id, name, game_versions,
            // loaders, version_type and dependencies.
            JsonObject version = new JsonObject();
            version.addProperty("version_number", parts[2]);
            version.addProperty("changelog", Files.exists(changelog) ? Files.readString(changelog) : "");
            version.addProperty("date_published", Files.getLastModifiedTime(jar).toInstant().toString());
            version.add("files", files);
            answer.add(version);
        }
        return answer;
    }

    /** A filter given as a JSON array of strings, as Modrinth takes it; null when absent. */
    private static List<String> filter(String json) {
        if (json == null || json.isBlank()) {
            return null;
        }
        List<String> values = new ArrayList<>();
        JsonParser.parseString(json).getAsJsonArray().forEach(value -> values.add(value.getAsString()));
        return values;
    }

    private static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
