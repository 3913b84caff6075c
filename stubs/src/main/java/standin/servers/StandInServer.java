// Stand-in for the remote services the plug-in talks to: its backend, a GitLab instance and an LLM
// endpoint, all served by one small local HTTP server (JDK com.sun.net.httpserver). It answers the
// paths the plug-in's own client code calls; data is kept in memory only.
package standin.servers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One local server for the backend, GitLab and LLM paths. Settings come from the constructor or
 * from system properties: {@code standin.pat} (the PAT the stand-in GitLab knows, default
 * {@value #DEFAULT_PAT}), {@code standin.authTokenTtl} and {@code standin.oauthTokenTtl} (seconds),
 * {@code standin.gitlab.projects} (comma-separated project paths),
 * {@code standin.llm.chunkDelayMs}.
 */
public final class StandInServer {
    public static final String DEFAULT_PAT = "glpat-standin";
    public static final long USER_ID = 42;
    public static final String USER_NAME = "standin";

    /** A request as the handlers see it. */
    static final class Req {
        final HttpExchange exchange;
        final Matcher path;
        final Map<String, String> query;
        final String body;

        Req(HttpExchange exchange, Matcher path, Map<String, String> query, String body) {
            this.exchange = exchange;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String group(int i) {
            return URLDecoder.decode(path.group(i), StandardCharsets.UTF_8);
        }

        JsonObject json() {
            if (body == null || body.isBlank()) return new JsonObject();
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        Map<String, String> form() {
            return parseQuery(body);
        }
    }

    /** A finished reply; null from a handler means it wrote the reply itself (streaming). */
    record Resp(int status, String contentType, String body, Map<String, String> headers) {
        static Resp json(int status, Object value) {
            String text = value instanceof JsonElement e ? e.toString() : GSON.toJson(value);
            return new Resp(status, "application/json; charset=utf-8", text, Map.of());
        }

        static Resp ok(Object value) {
            return json(200, value);
        }

        static Resp error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("message", message);
            return json(status, o);
        }

        static Resp html(int status, String html) {
            return new Resp(status, "text/html; charset=utf-8", html, Map.of());
        }

        static Resp redirect(String location) {
            return new Resp(302, "text/plain; charset=utf-8", "", Map.of("Location", location));
        }
    }

    interface Handler {
        Resp handle(Req req) throws Exception;
    }

    record Route(String method, Pattern path, Handler handler) {
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    final String pat;
    final String secret = System.getProperty("standin.secret", "standin-secret");
    volatile long authTokenTtlSeconds = Long.getLong("standin.authTokenTtl", 3600);
    volatile long oauthTokenTtlSeconds = Long.getLong("standin.oauthTokenTtl", 7200);
    volatile long llmChunkDelayMs = Long.getLong("standin.llm.chunkDelayMs", 5);
    volatile String devflowPrompt = "1. Read the issue.\n2. Plan the change.\n3. Make the change.\n"
            + "4. Run the tests.\n5. Ask the user before any branch operation.";

    private final List<Route> routes = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong(100);
    private HttpServer http;
    private ExecutorService executor;
    private int port = -1;

    // Backend data, in memory.
    final List<JsonObject> metricEvents = Collections.synchronizedList(new ArrayList<>());
    final Map<String, JsonObject> knowledgeBases = Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<String, JsonObject> ideCommands = Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<String, JsonObject> userMemories = Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<String, JsonObject> ruleEps = new LinkedHashMap<>();
    volatile String personalRule = "";

    final StandInGitLab gitlab;
    final StandInLlm llm;

    public StandInServer() {
        this(System.getProperty("standin.pat", DEFAULT_PAT));
    }

    public StandInServer(String pat) {
        this.pat = pat;
        this.gitlab = new StandInGitLab(this);
        this.llm = new StandInLlm(this);
        seed();
        backendRoutes();
        gitlab.routes();
        llm.routes();
        StandInMarketplace.routes(this);
        // Unlike the backend routes wrapped in authed, this reply needs no token. It lists every
        // event the two metrics routes stored, in arrival order.
        route("GET", "/standin/metrics", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("count", metricsEventCount());
            o.add("events", GSON.toJsonTree(metricsEvents()));
            return Resp.ok(o);
        });
    }

    // ---------------------------------------------------------------- lifecycle

    /** Starts on 127.0.0.1 at the given port (0 = any free port), prints the port and returns it. */
    public synchronized int start(int port) throws IOException {
        if (http != null) return this.port;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
        http.start();
        this.port = http.getAddress().getPort();
        System.out.println("Stand-in servers listening on " + baseUrl());
        return this.port;
    }

    public synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        executor.shutdownNow();
        http = null;
    }

    public int port() {
        return port;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 0);
        StandInServer server = args.length > 1 ? new StandInServer(args[1]) : new StandInServer();
        server.start(port);
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- settings and counters

    public void setAuthTokenTtlSeconds(long seconds) {
        authTokenTtlSeconds = seconds;
    }

    public void setOauthTokenTtlSeconds(long seconds) {
        oauthTokenTtlSeconds = seconds;
    }

    public void setLlmChunkDelayMs(long millis) {
        llmChunkDelayMs = millis;
    }

    public void setDevflowPrompt(String prompt) {
        devflowPrompt = prompt;
    }

    public void addGitlabProject(String pathWithNamespace) {
        gitlab.addProject(pathWithNamespace);
    }

    public int metricsEventCount() {
        return metricEvents.size();
    }

    public List<JsonObject> metricsEvents() {
        synchronized (metricEvents) {
            return new ArrayList<>(metricEvents);
        }
    }

    public String personalRule() {
        return personalRule;
    }

    // ---------------------------------------------------------------- routing

    void route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    private void dispatch(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath();
            boolean pathKnown = false;
            for (Route route : routes) {
                Matcher m = route.path().matcher(path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (!route.method().equals(ex.getRequestMethod())) continue;
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Req req = new Req(ex, m, parseQuery(ex.getRequestURI().getRawQuery()), body);
                Resp resp;
                try {
                    resp = route.handler().handle(req);
                } catch (Exception e) {
                    resp = Resp.error(400, "Bad request: " + e.getMessage());
                }
                if (resp != null) send(ex, resp);
                return;
            }
            send(ex, pathKnown ? Resp.error(405, "Method not allowed") : Resp.error(404, "Not Found"));
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, Resp resp) throws IOException {
        byte[] bytes = resp.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", resp.contentType());
        resp.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(resp.status(), bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isBlank()) return map;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i);
            String v = i < 0 ? "" : part.substring(i + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The base URL as the caller addressed this server (its Host header), for links in replies. */
    String selfUrl(Req req) {
        String host = req.header("Host");
        return host == null || host.isBlank() ? baseUrl() : "http://" + host;
    }

    String nextId() {
        return String.valueOf(ids.incrementAndGet());
    }

    // ---------------------------------------------------------------- tokens

    String sign(String payload) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest((secret + "|" + payload).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d, 0, 12);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A signed token "prefix.userId.expiresAtEpochSeconds.nonce.signature", valid across restarts. */
    String issueToken(String prefix, long ttlSeconds) {
        // Every token carries the fixed USER_ID, whatever credential bought it, so all logins act
        // as the same user.
        String payload = prefix + "." + USER_ID + "." + (Instant.now().getEpochSecond() + ttlSeconds)
                + "." + UUID.randomUUID().toString().substring(0, 8);
        return payload + "." + sign(payload);
    }

    /** True when the token has the prefix, a valid signature and has not expired. */
    boolean tokenValid(String token, String prefix) {
        if (token == null) return false;
        String[] p = token.split("\\.");
        if (p.length != 5 || !p[0].equals(prefix)) return false;
        String payload = p[0] + "." + p[1] + "." + p[2] + "." + p[3];
        if (!sign(payload).equals(p[4])) return false;
        try {
            return Long.parseLong(p[2]) > Instant.now().getEpochSecond();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static String bearer(Req req) {
        String auth = req.header("Authorization");
        if (auth == null) return null;
        return auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
    }

    /** Backend data calls carry "Authorization: Bearer <auth token>" from the login call. */
    private boolean authorized(Req req) {
        return tokenValid(bearer(req), "crt");
    }

    private Handler authed(Handler h) {
        return req -> authorized(req) ? h.handle(req) : Resp.error(401, "Unauthorized: missing or expired auth token");
    }

    // ---------------------------------------------------------------- backend

    private void seed() {
        JsonObject kb = new JsonObject();
        kb.addProperty("kb_project_id", "kb-1");
        kb.addProperty("name", "Stand-in handbook");
        kb.addProperty("path", "standin/handbook");
        kb.addProperty("description", "Seeded knowledge base of the stand-in backend");
        kb.addProperty("status", "ready");
        JsonArray docs = new JsonArray();
        docs.add(doc("Release process", "http://standin.invalid/handbook/release-process",
                "Releases are cut from the main branch every Friday. Tag the commit and run the release pipeline."));
        docs.add(doc("Code review", "http://standin.invalid/handbook/code-review",
                "Every merge request needs one approval. Reviewers check tests, naming and documentation."));
        docs.add(doc("Coding style", "http://standin.invalid/handbook/coding-style",
                "Use four spaces for indentation. Keep functions short and name them after what they do."));
        kb.add("documents", docs);
        knowledgeBases.put("kb-1", kb);

        ruleEps.put("ep-1", ruleEp("ep-1", "java-conventions", "Java coding conventions",
                "# Java conventions\n\n- Use four spaces for indentation.\n- Name classes in PascalCase.\n"));
        ruleEps.put("ep-2", ruleEp("ep-2", "commit-messages", "How to write commit messages",
                "# Commit messages\n\n- Use the imperative mood.\n- Keep the subject under 72 characters.\n"));
    }

    private static JsonObject doc(String title, String url, String content) {
        JsonObject d = new JsonObject();
        d.addProperty("title", title);
        d.addProperty("url", url);
        d.addProperty("content", content);
        return d;
    }

    private static JsonObject ruleEp(String id, String name, String description, String content) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("description", description);
        o.addProperty("type", 1);
        o.addProperty("content", content);
        return o;
    }

    private void backendRoutes() {
        route("GET", "/api/v1/public/config", this::publicConfig);
        route("POST", "/api/v1/auth/metadata", this::metadata);
        // The model reply is fixed apart from the host. All three models' base_url point back at
        // this server, as selfUrl plus "/v1" or bare for the Ollama entry, and api_key is always
        // an empty string.
        route("GET", "/api/v1/models", authed(this::models));
        route("GET", "/api/v1/devflow/config", authed(r -> {
            JsonObject o = new JsonObject();
            o.addProperty("prompt", devflowPrompt);
            return Resp.ok(o);
        }));

        route("GET", "/api/v1/knowledge-bases", authed(r -> Resp.ok(kbList())));
        route("POST", "/api/v1/knowledge-bases", authed(this::kbCreate));
        route("POST", "/api/v1/knowledge-bases/retrieve", authed(this::kbRetrieve));
        route("PUT", "/api/v1/knowledge-bases/([^/]+)", authed(this::kbRename));
        route("DELETE", "/api/v1/knowledge-bases/([^/]+)", authed(r ->
                knowledgeBases.remove(r.group(1)) != null ? success() : Resp.error(404, "Knowledge base not found")));
        // Sync and terminate only set the status field. No documents are fetched or removed, and
        // kbRetrieve does not check status, so it still reads a terminated base's documents.
        route("POST", "/api/v1/knowledge-bases/([^/]+)/sync", authed(r -> kbStatus(r.group(1), "ready")));
        route("POST", "/api/v1/knowledge-bases/([^/]+)/terminate", authed(r -> kbStatus(r.group(1), "terminated")));

        // The request body is not read, so every stored command is returned whatever filter or
        // paging the caller sends.
        route("POST", "/api/v1/ide-commands/list", authed(r -> {
            synchronized (ideCommands) {
                return Resp.ok(GSON.toJsonTree(new ArrayList<>(ideCommands.values())));
            }
        }));
        route("POST", "/api/v1/ide-commands/detail", authed(r -> {
            JsonObject c = ideCommands.get(idOf(r.json()));
            return c == null ? Resp.error(404, "Command not found") : Resp.ok(c);
        }));
        // The body is stored as sent, with only a new id from the shared counter added; knowledge
        // bases also draw on that counter. No field is checked, and any id in the body is
        // overwritten.
        route("POST", "/api/v1/ide-commands", authed(r -> {
            JsonObject c = r.json();
            c.addProperty("id", nextId());
            ideCommands.put(c.get("id").getAsString(), c);
            return Resp.ok(c);
        }));
        route("PUT", "/api/v1/ide-commands", authed(r -> {
            JsonObject update = r.json();
            JsonObject c = ideCommands.get(idOf(update));
            if (c == null) return Resp.error(404, "Command not found");
            synchronized (ideCommands) {
                update.entrySet().forEach(e -> c.add(e.getKey(), e.getValue()));
            }
            return Resp.ok(c);
        }));
        route("DELETE", "/api/v1/ide-commands", authed(r ->
                ideCommands.remove(idOf(r.json())) != null ? success() : Resp.error(404, "Command not found")));

        // Type is the only filter, a string match against the stored type, so the seeded entries
        // match type=1. Content is dropped from list items and returned only by the detail route.
        route("GET", "/api/v1/rules/eps", authed(r -> {
            String type = r.query.get("type");
            JsonArray list = new JsonArray();
            for (JsonObject ep : ruleEps.values()) {
                if (type != null && !type.equals(ep.get("type").getAsString())) continue;
                JsonObject item = ep.deepCopy();
                item.remove("content");
                list.add(item);
            }
            return Resp.ok(list);
        }));
        route("GET", "/api/v1/rules/eps/([^/]+)", authed(r -> {
            JsonObject ep = ruleEps.get(r.group(1));
            return ep == null ? Resp.error(404, "Rule not found") : Resp.ok(ep);
        }));
        route("POST", "/api/v1/rules/personal", authed(r -> {
            JsonElement content = r.json().get("content");
            personalRule = content == null || content.isJsonNull() ? "" : content.getAsString();
            return success();
        }));
        route("GET", "/api/v1/rules/personal", authed(r -> {
            JsonObject o = new JsonObject();
            o.addProperty("content", personalRule);
            return Resp.ok(o);
        }));

        // No field is required. A missing gitlab_user_id, memory_env or memory_type becomes the
        // text "null" in the key, and a second post with the same three values replaces the first.
        route("POST", "/api/v1/user-memories", authed(r -> {
            JsonObject m = r.json();
            userMemories.put(memoryKey(str(m, "gitlab_user_id"), str(m, "memory_env"), str(m, "memory_type")), m);
            return success();
        }));
        route("GET", "/api/v1/user-memories", authed(r -> {
            String user = r.query.get("gitlab_user_id");
            String env = r.query.get("memory_env");
            String type = r.query.get("memory_type");
            JsonArray list = new JsonArray();
            synchronized (userMemories) {
                for (JsonObject m : userMemories.values()) {
                    if (user != null && !user.equals(str(m, "gitlab_user_id"))) continue;
                    if (env != null && !env.equals(str(m, "memory_env"))) continue;
                    if (type != null && !type.equals(str(m, "memory_type"))) continue;
                    list.add(m);
                }
            }
            return Resp.ok(list);
        }));

        route("POST", "/api/v1/metrics/batch-events", authed(r -> {
            JsonElement events = r.json().get("events");
            if (events == null || !events.isJsonArray()) return Resp.error(400, "events missing");
            // Each array element must be an object. Otherwise getAsJsonObject throws, dispatch
            // answers 400, and the elements before it stay stored.
            events.getAsJsonArray().forEach(e -> metricEvents.add(e.getAsJsonObject()));
            return success();
        }));
        route("POST", "/api/v1/metrics/([^/]+)", authed(r -> {
            JsonObject e = new JsonObject();
            e.addProperty("event_type", r.group(1));
            e.add("data", r.json());
            metricEvents.add(e);
            return success();
        }));
    }

    private static Resp success() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return Resp.ok(o);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String idOf(JsonObject o) {
        return str(o, "id");
    }

    private static String memoryKey(String user, String env, String type) {
        return user + "|" + env + "|" + type;
    }

    private Resp publicConfig(Req req) {
        String self = selfUrl(req);
        JsonObject o = new JsonObject();
        o.addProperty("gitlab_instance_host", self);
        o.addProperty("security_statement", "Stand-in server: data stays on this machine.");
        o.addProperty("gitlab_pat_url", self + StandInGitLab.PAT_PAGE);
        return Resp.ok(o);
    }

    /** Login: the GitLab credential (PAT or OAuth access token) buys an auth token. */
    private Resp metadata(Req req) {
        String pat = req.header("PRIVATE-TOKEN");
        String oauth = req.header("X-Access-Token");
        boolean known = this.pat.equals(pat) || gitlab.accessTokenValid(oauth);
        if (!known) return Resp.error(401, "Unauthorized: unknown GitLab token");
        long ttl = authTokenTtlSeconds;
        JsonObject o = new JsonObject();
        o.addProperty("auth_token", issueToken("crt", ttl));
        o.addProperty("expired_at", Instant.now().plusSeconds(ttl).truncatedTo(ChronoUnit.SECONDS).toString());
        o.addProperty("user_id", String.valueOf(USER_ID));
        o.addProperty("user_name", USER_NAME);
        o.addProperty("group_id", 7);
        // invite_code is not checked. Whatever the body holds is echoed back, or JSON null when it
        // is absent.
        JsonElement invite = req.json().get("invite_code");
        o.add("invite_code", invite == null ? JsonNull.INSTANCE : invite);
        return Resp.ok(o);
    }

    /** The model sync reply: the server's loom model, the MaaS models, all pointing at this server. */
    private Resp models(Req req) {
        String self = selfUrl(req);
        JsonObject o = new JsonObject();
        o.add("server_loom_model", model("server/standin-chat", "standin-chat", "Stand-in chat", self + "/v1"));
        JsonArray maas = new JsonArray();
        maas.add(model("maas/standin-maas", "standin-maas", "Stand-in MaaS", self + "/v1"));
        maas.add(model("ollama/standin-local", "standin-local", "Stand-in local (Ollama)", self));
        o.add("maas_models", maas);
        o.addProperty("custom_model_available", true);
        JsonObject params = new JsonObject();
        params.addProperty("max_tokens", "4096");
        o.add("llm_params", params);
        return Resp.ok(o);
    }

    private static JsonObject model(String key, String id, String name, String baseUrl) {
        JsonObject m = new JsonObject();
        m.addProperty("key", key);
        m.addProperty("id", id);
        m.addProperty("name", name);
        m.addProperty("base_url", baseUrl);
        m.addProperty("api_key", "");
        JsonObject params = new JsonObject();
        params.addProperty("temperature", 0.2);
        JsonObject window = new JsonObject();
        window.addProperty("input", "32000");
        window.addProperty("output", "4096");
        params.add("context_window", window);
        m.add("params", params);
        return m;
    }

    private JsonArray kbList() {
        JsonArray list = new JsonArray();
        synchronized (knowledgeBases) {
            for (JsonObject kb : knowledgeBases.values()) {
                JsonObject item = kb.deepCopy();
                item.remove("documents");
                list.add(item);
            }
        }
        return list;
    }

    private Resp kbCreate(Req req) {
        JsonObject kb = req.json();
        String id = "kb-" + nextId();
        kb.addProperty("kb_project_id", id);
        if (str(kb, "name") == null) kb.addProperty("name", id);
        if (str(kb, "path") == null) kb.addProperty("path", str(kb, "name"));
        kb.addProperty("status", "ready");
        if (!kb.has("documents") || !kb.get("documents").isJsonArray()) {
            JsonArray docs = new JsonArray();
            String content = str(kb, "content");
            if (content == null) content = str(kb, "description");
            docs.add(doc(str(kb, "name"), "http://standin.invalid/kb/" + id, content == null ? str(kb, "name") : content));
            kb.add("documents", docs);
        }
        knowledgeBases.put(id, kb);
        JsonObject out = kb.deepCopy();
        out.remove("documents");
        return Resp.ok(out);
    }

    private Resp kbRename(Req req) {
        JsonObject kb = knowledgeBases.get(req.group(1));
        if (kb == null) return Resp.error(404, "Knowledge base not found");
        JsonObject update = req.json();
        update.remove("kb_project_id");
        update.remove("documents");
        synchronized (knowledgeBases) {
            update.entrySet().forEach(e -> kb.add(e.getKey(), e.getValue()));
        }
        return success();
    }

    private Resp kbStatus(String id, String status) {
        JsonObject kb = knowledgeBases.get(id);
        if (kb == null) return Resp.error(404, "Knowledge base not found");
        kb.addProperty("status", status);
        return success();
    }

    /**
     * Word-match retrieval: documents of the chosen bases ranked by how many query words they hold.
     * The content, which the plug-in hands the model as the whole question, holds the best three
     * passages and then the query.
     */
    private Resp kbRetrieve(Req req) {
        JsonObject body = req.json();
        String query = str(body, "query");
        List<String> words = new ArrayList<>();
        // Query words of two characters or fewer are dropped. A document scores one for each
        // remaining query word found anywhere in its title or content, substrings included. For
        // example, "run the tests" scores the seeded "Release process" 2 (run, the) and "Code
        // review" 1 (tests).
        for (String w : (query == null ? "" : query).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (w.length() > 2) words.add(w);
        }
        List<String> kbIds = new ArrayList<>();
        JsonElement ids = body.get("kb_ids");
        if (ids != null && ids.isJsonArray()) ids.getAsJsonArray().forEach(e -> kbIds.add(e.getAsString()));

        record Hit(JsonObject doc, int score) {
        }
        List<Hit> hits = new ArrayList<>();
        for (String id : kbIds) {
            JsonObject kb = knowledgeBases.get(id);
            if (kb == null || !kb.has("documents")) continue;
            for (JsonElement d : kb.getAsJsonArray("documents")) {
                JsonObject doc = d.getAsJsonObject();
                String text = (str(doc, "title") + " " + str(doc, "content")).toLowerCase(Locale.ROOT);
                int score = 0;
                for (String w : words) if (text.contains(w)) score++;
                if (score > 0) hits.add(new Hit(doc, score));
            }
        }
        // List.sort is stable, so documents with equal scores keep the order of kb_ids and then of
        // each base's documents.
        hits.sort((a, b) -> Integer.compare(b.score(), a.score()));
        StringBuilder content = new StringBuilder();
        JsonArray urls = new JsonArray();
        for (Hit h : hits.subList(0, Math.min(3, hits.size()))) {
            content.append("## ").append(str(h.doc(), "title")).append('\n')
                    .append(str(h.doc(), "content")).append("\n\n");
            urls.add(str(h.doc(), "url"));
        }
        JsonObject o = new JsonObject();
        content.append("Question: ").append(query == null ? "" : query);
        o.addProperty("content", content.toString());
        o.add("urls", urls);
        return Resp.ok(o);
    }
}
