// Stand-in for a GitLab instance, part of StandInServer: the PAT check, the OAuth authorize and
// token endpoints (code with PKCE, and refresh grants) and the REST v4 user, project, issue and
// merge-request reads. Projects are seeded in memory, each with a store of issues and merge
// requests (states, notes and changes) that the reads answer from.
package standin.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import standin.servers.StandInServer.Req;
import standin.servers.StandInServer.Resp;

final class StandInGitLab {
    static final String PAT_PAGE = "/-/user_settings/personal_access_tokens";

    private record AuthCode(String clientId, String redirectUri, String challenge, String method, String scope) {
    }

    private final StandInServer server;
    private final Map<String, AuthCode> codes = new ConcurrentHashMap<>();
    private final Set<String> usedRefreshTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonObject> projectsByPath = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> projectsById = new ConcurrentHashMap<>();
    private final AtomicLong projectIds = new AtomicLong(0);
    private final Map<Long, Store> stores = new ConcurrentHashMap<>();

    /**
     * An issue (label, note) or a merge request (source branch, changed path and its diff) of the
     * seed data every project starts with.
     */
    private record Seed(long iid, String title, String description, String state, String labelOrBranch,
                        String noteOrPath, String diff) {
    }

    private static final String PARSER_DIFF = "@@ -1,5 +1,8 @@\n public class Parser {\n     public Node parse(String input) {\n"
            + "+        if (input == null || input.isEmpty()) {\n"
            + "+            throw new IllegalArgumentException(\"empty input\");\n+        }\n"
            + "         return new Node(input);\n     }\n }\n";
    private static final List<Seed> ISSUES = List.of(
            new Seed(1, "Add input validation to the parser", "The parser accepts empty input and then fails later.\n"
                    + "It should reject empty input with a clear error message.", "opened", "bug",
                    "Please also cover the empty-input case.", null),
            new Seed(2, "Document the release process", "Write down how a release is tagged and published.",
                    "closed", "docs", "Done in docs/RELEASE.md.", null),
            new Seed(3, "Parser keeps a stray carriage return", "Input with Windows line endings leaves \\r in the last token.",
                    "opened", "bug", null, null));
    private static final List<Seed> MERGE_REQUESTS = List.of(
            new Seed(1, "Reject empty input in the parser", "Closes #1", "opened", "fix-empty-input",
                    "src/Parser.java", PARSER_DIFF),
            new Seed(2, "Describe the release process", "Closes #2", "merged", "release-docs",
                    "docs/RELEASE.md", "@@ -0,0 +1,2 @@\n+# Release\n+Tag the commit, build, then publish.\n"));

    /** The issues, their notes, the merge requests and their changes of one project, by iid. */
    private record Store(Map<Long, JsonObject> issues, Map<Long, JsonArray> notes,
                         Map<Long, JsonObject> mergeRequests, Map<Long, JsonArray> changes) {
    }

    StandInGitLab(StandInServer server) {
        this.server = server;
        for (String path : System.getProperty("standin.gitlab.projects", "standin/demo").split(",")) {
            if (!path.isBlank()) addProject(path.trim());
        }
    }

    void addProject(String pathWithNamespace) {
        if (projectsByPath.containsKey(pathWithNamespace)) return;
        long id = projectIds.incrementAndGet();
        String name = pathWithNamespace.substring(pathWithNamespace.lastIndexOf('/') + 1);
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("name", name);
        p.addProperty("path", name);
        p.addProperty("path_with_namespace", pathWithNamespace);
        p.addProperty("name_with_namespace", pathWithNamespace.replace("/", " / "));
        p.addProperty("default_branch", "main");
        p.addProperty("description", "Stand-in project " + pathWithNamespace);
        projectsByPath.put(pathWithNamespace, p);
        projectsById.put(String.valueOf(id), p);
        stores.put(id, seedStore(id));
    }

    private static Store seedStore(long projectId) {
        Store store = new Store(new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>());
        for (Seed seed : ISSUES) {
            JsonObject o = item(projectId, seed, 1000);
            JsonArray labels = new JsonArray();
            labels.add(seed.labelOrBranch());
            o.add("labels", labels);
            o.addProperty("updated_at", "2024-01-02T10:00:00Z");
            store.issues().put(seed.iid(), o);
            JsonArray notes = new JsonArray();
            if (seed.noteOrPath() != null) {
                JsonObject note = new JsonObject();
                note.addProperty("id", o.get("id").getAsLong());
                note.addProperty("body", seed.noteOrPath());
                note.addProperty("created_at", "2024-01-02T10:00:00Z");
                notes.add(note);
            }
            store.notes().put(seed.iid(), notes);
        }
        for (Seed seed : MERGE_REQUESTS) {
            JsonObject o = item(projectId, seed, 2000);
            o.addProperty("source_branch", seed.labelOrBranch());
            o.addProperty("target_branch", "main");
            JsonObject refs = new JsonObject();
            refs.addProperty("base_sha", "1111111111111111111111111111111111111111");
            refs.addProperty("head_sha", "2222222222222222222222222222222222222222");
            refs.addProperty("start_sha", "1111111111111111111111111111111111111111");
            o.add("diff_refs", refs);
            store.mergeRequests().put(seed.iid(), o);
            JsonObject d = new JsonObject();
            d.addProperty("old_path", seed.noteOrPath());
            d.addProperty("new_path", seed.noteOrPath());
            d.addProperty("a_mode", "100644");
            d.addProperty("b_mode", "100644");
            d.addProperty("new_file", seed.diff().startsWith("@@ -0,0 "));
            d.addProperty("renamed_file", false);
            d.addProperty("deleted_file", false);
            d.addProperty("diff", seed.diff());
            JsonArray changes = new JsonArray();
            changes.add(d);
            store.changes().put(seed.iid(), changes);
        }
        return store;
    }

    private static JsonObject item(long projectId, Seed seed, long idBase) {
        JsonObject o = new JsonObject();
        o.addProperty("id", idBase + projectId * 100 + seed.iid());
        o.addProperty("iid", seed.iid());
        o.addProperty("project_id", projectId);
        o.addProperty("title", seed.title());
        o.addProperty("description", seed.description());
        o.addProperty("state", seed.state());
        o.addProperty("created_at", "2024-01-0" + seed.iid() + "T09:00:00Z");
        return o;
    }

    /** An OAuth access token this stand-in issued and that has not expired. */
    boolean accessTokenValid(String token) {
        return server.tokenValid(token, "gloas");
    }

    /**
     * A personal access token counts only in the PRIVATE-TOKEN header. Sent as a Bearer token it
     * is checked as an OAuth token and refused, while GitLab accepts a personal access token in
     * either header.
     */
    private boolean authorized(Req req) {
        return server.pat.equals(req.header("PRIVATE-TOKEN"))
                || accessTokenValid(StandInServer.bearer(req))
                || accessTokenValid(req.header("X-Access-Token"));
    }

    private StandInServer.Handler authed(StandInServer.Handler h) {
        return req -> authorized(req) ? h.handle(req) : Resp.error(401, "401 Unauthorized");
    }

    void routes() {
        server.route("GET", "/oauth/authorize", this::authorize);
        server.route("POST", "/oauth/token", this::token);
        // This page shows the fixed token to anyone, with no sign-in and no way to create or
        // revoke tokens, unlike GitLab's page of the same path.
        server.route("GET", PAT_PAGE, r -> Resp.html(200,
                "<!doctype html><html><body><p>Stand-in GitLab personal access token: <code>"
                        + server.pat + "</code></p></body></html>"));
        server.route("GET", "/api/v4/user", authed(r -> Resp.ok(user(r))));
        server.route("GET", "/api/v4/projects/([^/]+)", authed(r -> withProject(r, p -> Resp.ok(project(r, p)))));
        server.route("GET", "/api/v4/projects/([^/]+)/issues", authed(r -> withProject(r, p ->
                Resp.ok(list(r, p, storeOf(p).issues(), "issues")))));
        server.route("GET", "/api/v4/projects/([^/]+)/issues/(\\d+)", authed(r -> withProject(r, p ->
                found(r, storeOf(p).issues(), "Issue", o -> present(r, p, o, "issues")))));
        server.route("GET", "/api/v4/projects/([^/]+)/issues/(\\d+)/notes", authed(r -> withProject(r, p ->
                found(r, storeOf(p).notes(), "Issue", notes -> {
                    JsonArray list = notes.deepCopy();
                    list.forEach(n -> n.getAsJsonObject().add("author", user(r)));
                    return list;
                }))));
        server.route("GET", "/api/v4/projects/([^/]+)/merge_requests", authed(r -> withProject(r, p ->
                Resp.ok(list(r, p, storeOf(p).mergeRequests(), "merge_requests")))));
        server.route("GET", "/api/v4/projects/([^/]+)/merge_requests/(\\d+)", authed(r -> withProject(r, p ->
                found(r, storeOf(p).mergeRequests(), "Merge Request", o -> present(r, p, o, "merge_requests")))));
        server.route("GET", "/api/v4/projects/([^/]+)/merge_requests/(\\d+)/changes", authed(r -> withProject(r, p ->
                found(r, storeOf(p).mergeRequests(), "Merge Request", o -> {
                    JsonObject mr = present(r, p, o, "merge_requests");
                    mr.add("changes", storeOf(p).changes().get(o.get("iid").getAsLong()).deepCopy());
                    return mr;
                }))));
        server.route("GET", "/api/v4/projects/([^/]+)/merge_requests/(\\d+)/diffs", authed(r -> withProject(r, p ->
                found(r, storeOf(p).changes(), "Merge Request", JsonArray::deepCopy))));
    }

    // ---------------------------------------------------------------- OAuth

    private Resp authorize(Req req) {
        // Any client_id and redirect_uri are taken, and the code is issued at once with no sign-in
        // or consent page. GitLab checks both against a registered application and asks the
        // signed-in user first.
        Map<String, String> q = req.query;
        String redirect = q.get("redirect_uri");
        if (redirect == null || redirect.isBlank() || q.get("client_id") == null) {
            return Resp.error(400, "client_id and redirect_uri are required");
        }
        if (!"code".equals(q.get("response_type"))) return Resp.error(400, "unsupported response_type");
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, new AuthCode(q.get("client_id"), redirect, q.get("code_challenge"),
                q.get("code_challenge_method"), q.getOrDefault("scope", "api")));
        StringBuilder location = new StringBuilder(redirect)
                .append(redirect.contains("?") ? '&' : '?')
                .append("code=").append(code);
        if (q.get("state") != null) {
            location.append("&state=").append(URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8));
        }
        return Resp.redirect(location.toString());
    }

    private Resp token(Req req) throws Exception {
        // No client_secret is read, so a code is exchanged without one, while GitLab requires the
        // secret for confidential applications.
        Map<String, String> f = req.form();
        String grant = f.get("grant_type");
        String scope;
        if ("authorization_code".equals(grant)) {
            AuthCode code = f.get("code") == null ? null : codes.remove(f.get("code"));
            if (code == null) return oauthError("invalid_grant", "The authorization code is invalid or was used");
            if (!code.clientId().equals(f.get("client_id")) || !code.redirectUri().equals(f.get("redirect_uri"))) {
                return oauthError("invalid_grant", "client_id or redirect_uri does not match");
            }
            if (code.challenge() != null && !code.challenge().equals(challengeOf(f.get("code_verifier"), code.method()))) {
                return oauthError("invalid_grant", "The code verifier does not match");
            }
            scope = code.scope();
        } else if ("refresh_token".equals(grant)) {
            String refresh = f.get("refresh_token");
            if (!refreshTokenValid(refresh) || !usedRefreshTokens.add(refresh)) {
                return oauthError("invalid_grant", "The refresh token is invalid or was used");
            }
            // A refresh always grants the scope api here, whatever the first grant had, while
            // GitLab keeps the scopes of the original grant.
            scope = "api";
        } else {
            return oauthError("unsupported_grant_type", "Unsupported grant_type");
        }
        long ttl = server.oauthTokenTtlSeconds;
        JsonObject o = new JsonObject();
        o.addProperty("access_token", server.issueToken("gloas", ttl));
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", ttl);
        o.addProperty("refresh_token", newRefreshToken());
        o.addProperty("scope", scope);
        o.addProperty("created_at", Instant.now().getEpochSecond());
        return Resp.ok(o);
    }

    private static Resp oauthError(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return Resp.json(400, o);
    }

    private static String challengeOf(String verifier, String method) throws Exception {
        if (verifier == null) return null;
        if (!"S256".equals(method)) return verifier;
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
    }

    private String newRefreshToken() {
        String payload = "glort." + StandInServer.USER_ID + "." + UUID.randomUUID().toString().replace("-", "");
        return payload + "." + server.sign(payload);
    }

    private boolean refreshTokenValid(String token) {
        if (token == null) return false;
        int i = token.lastIndexOf('.');
        return token.startsWith("glort.") && i > 0 && server.sign(token.substring(0, i)).equals(token.substring(i + 1));
    }

    // ---------------------------------------------------------------- REST v4

    private JsonObject projectOf(Req req) {
        JsonObject p = projectsById.get(req.group(1));
        return p != null ? p : projectsByPath.get(req.group(1));
    }

    private interface ProjectHandler {
        Resp handle(JsonObject project) throws Exception;
    }

    private Resp withProject(Req req, ProjectHandler h) throws Exception {
        JsonObject p = projectOf(req);
        return p == null ? Resp.error(404, "404 Project Not Found") : h.handle(p);
    }

    /**
     * Every authorized request gets this one fixed user, whatever token it sent, where GitLab
     * answers with the token's owner.
     */
    private JsonObject user(Req req) {
        JsonObject u = new JsonObject();
        u.addProperty("id", StandInServer.USER_ID);
        u.addProperty("username", StandInServer.USER_NAME);
        u.addProperty("name", "Stand-in User");
        u.addProperty("email", "standin@localhost");
        u.addProperty("state", "active");
        u.addProperty("web_url", server.selfUrl(req) + "/" + StandInServer.USER_NAME);
        return u;
    }

    private JsonObject project(Req req, JsonObject p) {
        JsonObject o = p.deepCopy();
        String web = server.selfUrl(req) + "/" + StandInServer.str(p, "path_with_namespace");
        o.addProperty("web_url", web);
        o.addProperty("http_url_to_repo", web + ".git");
        return o;
    }

    private Store storeOf(JsonObject p) {
        return stores.get(p.get("id").getAsLong());
    }

    /** The items whose state is the request's "state"; every item when it is missing or "all". */
    private JsonArray list(Req req, JsonObject p, Map<Long, JsonObject> items, String kind) {
        // Only the state filter is read; there is no paging, sorting or other filtering. All
        // matches come back in one array in iid order, while GitLab pages results (20 by default)
        // and sorts them by creation time, newest first.
        String state = req.query.get("state");
        JsonArray list = new JsonArray();
        for (JsonObject o : items.values()) {
            if (state == null || "all".equals(state) || state.equals(StandInServer.str(o, "state"))) {
                list.add(present(req, p, o, kind));
            }
        }
        return list;
    }

    /** The item with the iid of the request's second group, else a 404 naming [what]. */
    private static <T> Resp found(Req req, Map<Long, T> items, String what, Function<T, Object> present) {
        T item = items.get(Long.parseLong(req.group(2)));
        return item == null ? Resp.error(404, "404 " + what + " Not Found") : Resp.ok(present.apply(item));
    }

    /** A copy of a stored item with its author and web address as this request reaches them. */
    private JsonObject present(Req req, JsonObject p, JsonObject item, String kind) {
        JsonObject o = item.deepCopy();
        o.add("author", user(req));
        o.addProperty("web_url", project(req, p).get("web_url").getAsString() + "/-/" + kind + "/" + o.get("iid").getAsLong());
        return o;
    }
}
