/*
 * Stand-in for the app's REST API server (the real one is not available here). It serves, at the root
 * path, the resources that the app's web/*Rest.kt classes call, from in-memory state loaded from a seed
 * JSON file (stubs/api/seed.json), and binds 127.0.0.1 only.
 *
 * In a test:  ApiServer api = new ApiServer(0, Path.of("stubs/api/seed.json")); api.start();
 *             System.setProperty("elnelor.api.url", "http://127.0.0.1:" + api.getPort()); ... api.stop();
 * By hand:    java -cp gson-2.11.0.jar:CLASSES br.com.elnelor.apistub.ApiServer 8080 stubs/api/seed.json
 *
 * Seed tokens, replaced in the seed text before parsing: {YEAR}, {YEAR-1} (a year number) and
 * {TODAY}, {TODAY+1}, {TODAY-30:dd/MM/yyyy} (a date, yyyy-MM-dd unless a pattern follows the colon).
 */
package br.com.elnelor.apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final DateTimeFormatter BR_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final Pattern TOKEN = Pattern.compile("\\{(TODAY|YEAR)([+-]\\d+)?(?::([^}]*))?\\}");

    /** Resources synced by lastUpdate, each with the fields that refer to another resource's record by id. */
    private static final Map<String, List<String>> SYNCED = Map.of(
            "fornecedor", List.of(), "tecnico", List.of(), "insumo", List.of(), "safra", List.of(),
            "meta", List.of(),
            "safra-fornecedor", List.of("fornecedor", "safra", "insumo"),
            "agendamento", List.of("fornecedor", "tecnico", "safra", "insumo"),
            "previsao", List.of("fornecedor", "safra", "insumo"));
    private static final List<String> PAGED = List.of("compras", "pagamentos", "adiantamentos");

    /** A stored record and its change time as a yyyyMMddHHmmss number. */
    private static class Rec {
        JsonObject obj;
        long changed;

        Rec(JsonObject obj, long changed) {
            this.obj = obj;
            this.changed = changed;
        }
    }

    private final int requestedPort;
    private final Path seedFile;
    private final Map<String, Map<Long, Rec>> tables = new HashMap<>();
    private final Map<String, JsonArray> paged = new HashMap<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private JsonArray users = new JsonArray();
    private long lastIssuedStamp;
    private HttpServer server;

    public ApiServer(int port, Path seedFile) {
        this.requestedPort = port;
        this.seedFile = seedFile;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: ApiServer PORT SEED_FILE");
            System.exit(2);
        }
        ApiServer api = new ApiServer(Integer.parseInt(args[0]), Path.of(args[1]));
        api.start();
        System.out.println("API stand-in listening on http://127.0.0.1:" + api.getPort());
    }

    public synchronized void start() throws IOException {
        loadSeed();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    // ---- seed ----

    private void loadSeed() throws IOException {
        String text = Files.readString(seedFile, StandardCharsets.UTF_8);
        Matcher m = TOKEN.matcher(text);
        StringBuilder sb = new StringBuilder();
        LocalDate today = LocalDate.now();
        while (m.find()) {
            int delta = m.group(2) == null ? 0 : Integer.parseInt(m.group(2).replace("+", ""));
            String value;
            if (m.group(1).equals("YEAR")) {
                value = String.valueOf(today.getYear() + delta);
            } else {
                String pattern = m.group(3) == null ? "yyyy-MM-dd" : m.group(3);
                value = today.plusDays(delta).format(DateTimeFormatter.ofPattern(pattern));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        JsonObject seed = JsonParser.parseString(sb.toString()).getAsJsonObject();

        tables.clear();
        paged.clear();
        sessions.clear();
        users = seed.has("users") ? seed.getAsJsonArray("users") : new JsonArray();
        // Seeded records count as changed a minute before start: after "0", before any timestamp handed out.
        long seeded = stampOf(LocalDateTime.now().minusMinutes(1));
        for (String res : SYNCED.keySet()) {
            Map<Long, Rec> table = new LinkedHashMap<>();
            if (seed.has(res)) {
                for (JsonElement e : seed.getAsJsonArray(res)) {
                    JsonObject o = e.getAsJsonObject();
                    table.put(o.get("id").getAsLong(), new Rec(o, seeded));
                }
            }
            tables.put(res, table);
        }
        for (String res : PAGED) {
            paged.put(res, seed.has(res) ? seed.getAsJsonArray(res) : new JsonArray());
        }
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String[] parts = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
            String res = parts[0];
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            boolean known = res.equals("timestamp") || res.equals("auth") || res.equals("geral")
                    || SYNCED.containsKey(res) || PAGED.contains(res);
            if (!known || (parts.length > 1 && !res.equals("geral")) || (res.equals("geral") && parts.length != 2)) {
                error(ex, 404, "not found: " + ex.getRequestURI().getPath());
                return;
            }
            boolean post = method.equals("POST") && (res.equals("agendamento") || res.equals("previsao"));
            if (!method.equals("GET") && !post) {
                error(ex, 405, "method not allowed: " + method);
                return;
            }
            if (res.equals("timestamp")) {
                lastIssuedStamp = stampOf(LocalDateTime.now());
                send(ex, 200, "text/plain", String.valueOf(lastIssuedStamp));
                return;
            }
            if (res.equals("auth")) {
                auth(ex);
                return;
            }
            String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
            if (token == null || !sessions.containsKey(token)) {
                error(ex, 401, "not logged in");
                return;
            }
            if (post) {
                postRecord(ex, res);
            } else if (res.equals("geral")) {
                totals(ex, parts[1]);
            } else if (PAGED.contains(res)) {
                page(ex, res, query);
            } else {
                changedSince(ex, res, query.get("lastUpdate"));
            }
        } catch (Exception e) {
            error(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void auth(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            for (JsonElement e : users) {
                JsonObject u = e.getAsJsonObject();
                if (colon > 0 && u.get("username").getAsString().equals(pair.substring(0, colon))
                        && u.get("password").getAsString().equals(pair.substring(colon + 1))) {
                    String token = UUID.randomUUID().toString();
                    sessions.put(token, u);
                    JsonObject out = new JsonObject();
                    out.addProperty("token", token);
                    out.addProperty("name", u.get("name").getAsString());
                    out.addProperty("tenant", u.get("tenant").getAsString());
                    out.addProperty("email", u.get("email").getAsString());
                    sendJson(ex, 200, out);
                    return;
                }
            }
        }
        error(ex, 401, "invalid username or password");
    }

    private void changedSince(HttpExchange ex, String res, String lastUpdate) throws IOException {
        long since;
        try {
            since = lastUpdate == null || lastUpdate.isBlank() ? 0 : Long.parseLong(lastUpdate.trim());
        } catch (NumberFormatException e) {
            error(ex, 400, "bad lastUpdate: " + lastUpdate);
            return;
        }
        JsonArray out = new JsonArray();
        for (Rec r : tables.get(res).values()) {
            if (r.changed > since) {
                out.add(expand(res, r.obj));
            }
        }
        sendJson(ex, 200, out);
    }

    private void postRecord(HttpExchange ex, String res) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement parsed = text.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(text);
        if (!parsed.isJsonObject()) {
            error(ex, 400, "body must be a JSON object");
            return;
        }
        JsonObject body = parsed.getAsJsonObject();
        Map<Long, Rec> table = tables.get(res);
        long id = body.has("id") && !body.get("id").isJsonNull() ? body.get("id").getAsLong() : 0;
        if (id != 0 && !table.containsKey(id)) {
            error(ex, 404, res + " " + id + " not found");
            return;
        }
        if (id == 0) {
            id = table.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
        }
        body.addProperty("id", id);
        // Nested objects naming a known record are kept as a reference to it; others are kept as sent.
        for (String field : SYNCED.get(res)) {
            JsonElement ref = body.get(field);
            if (ref != null && ref.isJsonObject() && ref.getAsJsonObject().has("id")) {
                long refId = ref.getAsJsonObject().get("id").getAsLong();
                if (tables.get(field).containsKey(refId)) {
                    body.addProperty(field, refId);
                }
            }
        }
        JsonElement turno = body.get("turno_entrega_previsao");
        if (turno != null && turno.isJsonPrimitive()) {
            String t = turno.getAsString().toLowerCase();
            body.add("turno_entrega_previsao", t.equals("selecione") || t.isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(t));
        }
        table.put(id, new Rec(body, changeStamp()));
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        sendJson(ex, 200, out);
    }

    private void page(HttpExchange ex, String res, Map<String, String> query) throws IOException {
        int limit;
        int offset;
        try {
            limit = Integer.parseInt(query.getOrDefault("limit", "500"));
            offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        } catch (NumberFormatException e) {
            error(ex, 400, "bad limit or offset");
            return;
        }
        JsonArray all = paged.get(res);
        JsonArray out = new JsonArray();
        for (int i = Math.max(offset, 0); i < all.size() && i < (long) offset + limit; i++) {
            out.add(all.get(i));
        }
        sendJson(ex, 200, out);
    }

    private void totals(HttpExchange ex, String day) throws IOException {
        LocalDate date;
        try {
            date = LocalDate.parse(day);
        } catch (Exception e) {
            error(ex, 400, "bad date, expected yyyy-MM-dd: " + day);
            return;
        }
        double meta = 0;
        for (Rec r : tables.get("meta").values()) {
            if (str(r.obj, "data_inicio").equals(date.toString())) {
                meta += num(r.obj, "quantidade");
            }
        }
        double previsto = 0;
        for (Rec r : tables.get("agendamento").values()) {
            if (str(r.obj, "data_entrega_previsao").equals(date.format(BR_DATE))
                    && !str(r.obj, "status").equals("cancelado")) {
                previsto += num(r.obj, "kg_previsao");
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("total_meta", String.valueOf(meta));
        out.addProperty("total_previsto", String.valueOf(previsto));
        sendJson(ex, 200, out);
    }

    // ---- helpers ----

    /** A copy of the record with its referenced records put back in full. */
    private JsonObject expand(String res, JsonObject obj) {
        JsonObject copy = obj.deepCopy();
        for (String field : SYNCED.get(res)) {
            JsonElement ref = copy.get(field);
            if (ref != null && ref.isJsonPrimitive()) {
                Rec target = tables.get(field).get(ref.getAsLong());
                copy.add(field, target == null ? JsonNull.INSTANCE : expand(field, target.obj));
            }
        }
        return copy;
    }

    /**
     * Now, but always after the last timestamp handed out, so that a change made in the same second
     * as a /timestamp answer is still "changed after" that timestamp.
     */
    private long changeStamp() {
        long now = stampOf(LocalDateTime.now());
        if (now > lastIssuedStamp) {
            return now;
        }
        return stampOf(LocalDateTime.parse(String.valueOf(lastIssuedStamp), STAMP).plusSeconds(1));
    }

    private static long stampOf(LocalDateTime t) {
        return Long.parseLong(t.format(STAMP));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq);
                String v = eq < 0 ? "" : kv.substring(eq + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        sendJson(ex, status, o);
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
