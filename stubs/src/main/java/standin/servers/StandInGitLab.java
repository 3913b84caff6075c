// Stand-in for a GitLab instance, part of StandInServer: the PAT check, the OAuth authorize and
// token endpoints (code with PKCE, and refresh grants) and the REST v4 user, project, issue and
// merge-request reads. Projects, issues and merge requests are seeded in memory.
package standin.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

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
    }

    /** An OAuth access token this stand-in issued and that has not expired. */
    boolean accessTokenValid(String token) {
        return server.tokenValid(token, "gloas");
    }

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
        server.route("GET", PAT_PAGE, r -> Resp.html(200,
                "<!doctype html><html><body><p>Stand-in GitLab personal access token: <code>"
                        + server.pat + "</code></p></body></html>"));
        server.route("GET", "/api/v4/user", authed(r -> Resp.ok(user(r))));
        server.route("GET", "/api/v4/projects/([^/]+)", authed(r -> withProject(r, p -> Resp.ok(project(r, p)))));
        server.route("GET", "/api/v4/projects/([^/]+)/issues", authed(r -> withProject(r, p -> {
            JsonArray list = new JsonArray();
            list.add(issue(r, p));
            return Resp.ok(list);
        })));
        server.route("GET", "/api/v4/projects/([^/]+)/issues/(\\d+)", authed(r -> withProject(r, p ->
                "1".equals(r.group(2)) ? Resp.ok(issue(r, p)) : Resp.error(404, "404 Issue Not Found"))));
        server.route("GET", "/api/v4/projects/([^/]+)/issues/(\\d+)/notes", authed(r -> withProject(r, p -> {
            if (!"1".equals(r.group(2))) return Resp.error(404, "404 Issue Not Found");
            JsonArray list = new JsonArray();
            JsonObject note = new JsonObject();
            note.addProperty("id", 1);
            note.addProperty("body", "Please also cover the empty-input case.");
            note.add("author", user(r));
            note.addProperty("created_at", "2024-01-02T10:00:00Z");
            list.add(note);
            return Resp.ok(list);
        })));
        server.route("GET", "/api/v4/projects/([^/]+)/merge_requests", authed(r -> withProject(r, p -> {
            JsonArray list = new JsonArray();
            list.add(mergeRequest(r, p));
            return Resp.ok(list);
        })));
        server.route("GET", "/api/v4/projects/([^/]+)/merge_requests/(\\d+)", authed(r -> withProject(r, p ->
                "1".equals(r.group(2)) ? Resp.ok(mergeRequest(r, p)) : Resp.error(404, "404 Merge Request Not Found"))));
        server.route("GET", "/api/v4/projects/([^/]+)/merge_requests/(\\d+)/changes", authed(r -> withProject(r, p -> {
            if (!"1".equals(r.group(2))) return Resp.error(404, "404 Merge Request Not Found");
            JsonObject mr = mergeRequest(r, p);
            mr.add("changes", diffs());
            return Resp.ok(mr);
        })));
        server.route("GET", "/api/v4/projects/([^/]+)/merge_requests/(\\d+)/diffs", authed(r -> withProject(r, p ->
                "1".equals(r.group(2)) ? Resp.ok(diffs()) : Resp.error(404, "404 Merge Request Not Found"))));
    }

    // ---------------------------------------------------------------- OAuth

    private Resp authorize(Req req) {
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

    private JsonObject issue(Req req, JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", 1000 + p.get("id").getAsLong());
        o.addProperty("iid", 1);
        o.add("project_id", p.get("id"));
        o.addProperty("title", "Add input validation to the parser");
        o.addProperty("description", "The parser accepts empty input and then fails later.\n"
                + "It should reject empty input with a clear error message.");
        o.addProperty("state", "opened");
        JsonArray labels = new JsonArray();
        labels.add("bug");
        o.add("labels", labels);
        o.add("author", user(req));
        o.addProperty("created_at", "2024-01-01T09:00:00Z");
        o.addProperty("updated_at", "2024-01-02T10:00:00Z");
        o.addProperty("web_url", project(req, p).get("web_url").getAsString() + "/-/issues/1");
        return o;
    }

    private JsonObject mergeRequest(Req req, JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", 2000 + p.get("id").getAsLong());
        o.addProperty("iid", 1);
        o.add("project_id", p.get("id"));
        o.addProperty("title", "Reject empty input in the parser");
        o.addProperty("description", "Closes #1");
        o.addProperty("state", "opened");
        o.addProperty("source_branch", "fix-empty-input");
        o.addProperty("target_branch", "main");
        o.add("author", user(req));
        o.addProperty("created_at", "2024-01-03T09:00:00Z");
        o.addProperty("web_url", project(req, p).get("web_url").getAsString() + "/-/merge_requests/1");
        JsonObject refs = new JsonObject();
        refs.addProperty("base_sha", "1111111111111111111111111111111111111111");
        refs.addProperty("head_sha", "2222222222222222222222222222222222222222");
        refs.addProperty("start_sha", "1111111111111111111111111111111111111111");
        o.add("diff_refs", refs);
        return o;
    }

    private static JsonArray diffs() {
        JsonObject d = new JsonObject();
        d.addProperty("old_path", "src/Parser.java");
        d.addProperty("new_path", "src/Parser.java");
        d.addProperty("a_mode", "100644");
        d.addProperty("b_mode", "100644");
        d.addProperty("new_file", false);
        d.addProperty("renamed_file", false);
        d.addProperty("deleted_file", false);
        d.addProperty("diff", "@@ -1,5 +1,8 @@\n public class Parser {\n     public Node parse(String input) {\n"
                + "+        if (input == null || input.isEmpty()) {\n"
                + "+            throw new IllegalArgumentException(\"empty input\");\n+        }\n"
                + "         return new Node(input);\n     }\n }\n");
        JsonArray list = new JsonArray();
        list.add(d);
        return list;
    }
}
