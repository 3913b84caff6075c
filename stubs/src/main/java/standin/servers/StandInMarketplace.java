// Stand-in for the marketplace API, part of StandInServer: the two YAML lists the plug-in's
// marketplace loader reads, one mode and one MCP server whose content has {{KEY}} parameters.
package standin.servers;

import java.util.Map;

import standin.servers.StandInServer.Resp;

final class StandInMarketplace {
    static final String MODES = """
            items:
              - id: standin-reviewer
                name: Stand-in reviewer
                description: Reviews the changes of a merge request
                author: standin
                tags: [review]
                content: |
                  slug: standin-reviewer
                  name: Stand-in reviewer
                  roleDefinition: You review code changes and point out problems.
                  description: Reviews code changes
            """;

    static final String MCPS = """
            items:
              - id: standin-everything
                name: Stand-in everything server
                description: An MCP server reached over streamable HTTP
                author: standin
                tags: [test]
                url: http://standin.invalid/mcp/everything
                content: '{"type": "streamableHttp", "url": "{{SERVER_URL}}", "timeout": {{TIMEOUT}}}'
                parameters:
                  - name: Server URL
                    key: SERVER_URL
                    placeholder: http://127.0.0.1:3001/mcp
                  - name: Timeout (ms)
                    key: TIMEOUT
                    placeholder: "60000"
            """;

    private StandInMarketplace() {
    }

    static void routes(StandInServer server) {
        // Both replies are fixed text. The request's query string and headers are never read, so
        // every call gets the same one-entry list.
        server.route("GET", "/api/marketplace/modes", r -> yaml(MODES));
        server.route("GET", "/api/marketplace/mcps", r -> yaml(MCPS));
    }

    private static Resp yaml(String body) {
        return new Resp(200, "application/yaml; charset=utf-8", body, Map.of());
    }
}
