// Stand-in for the IntelliJ Platform's JBCefJSQuery (called members only).
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps its handlers. With no page engine here, messages from the page come from the launcher
 * through {@link #deliver(JBCefBrowserBase, String)}, which hands them to every handler of every
 * live query of that browser.
 * <p>
 * One case is played by the stand-in itself: when a script that is exactly one {@link #inject}
 * snippet runs in a browser showing an http(s) URL, that URL is fetched and the query's handlers
 * get the page body's HTML (scripts and styles removed) as the request text.
 */
public final class JBCefJSQuery implements Disposable {
    private static final Map<JBCefBrowserBase, List<JBCefJSQuery>> QUERIES = new ConcurrentHashMap<>();
    private static final AtomicInteger IDS = new AtomicInteger();

    private final JBCefBrowserBase browser;
    private final String funcName = "cefQuery_stand_in_" + IDS.incrementAndGet();
    private final List<Function<? super String, ? extends Response>> handlers = new CopyOnWriteArrayList<>();
    private final List<String> injected = new CopyOnWriteArrayList<>();

    private JBCefJSQuery(JBCefBrowserBase browser) {
        this.browser = browser;
    }

    public static JBCefJSQuery create(JBCefBrowserBase browser) {
        JBCefJSQuery query = new JBCefJSQuery(browser);
        QUERIES.computeIfAbsent(browser, b -> new CopyOnWriteArrayList<>()).add(query);
        return query;
    }

    public void addHandler(Function<? super String, ? extends Response> handler) {
        handlers.add(handler);
    }

    public void removeHandler(Function<? super String, ? extends Response> handler) {
        handlers.remove(handler);
    }

    /** A script that passes the value of {@code queryResult} to this query's handlers. */
    public String inject(String queryResult) {
        String js = "window." + funcName + "({request: '' + " + queryResult
                + ", onSuccess: function(response) {}, onFailure: function(error_code, error_message) {}});";
        injected.add(js.trim());
        return js;
    }

    @Override
    public void dispose() {
        handlers.clear();
        List<JBCefJSQuery> list = QUERIES.get(browser);
        if (list != null) list.remove(this);
    }

    // ---- stand-in entry points for the launcher ----

    /** Hands a message from the page to every handler of every live query of the browser. */
    public static void deliver(JBCefBrowserBase browser, String message) {
        for (JBCefJSQuery query : QUERIES.getOrDefault(browser, List.of())) query.deliver(message);
    }

    /** Hands a message to this query's handlers; returns the non-null responses. */
    public List<Response> deliver(String message) {
        List<Response> responses = new ArrayList<>();
        for (Function<? super String, ? extends Response> handler : handlers) {
            try {
                Response response = handler.apply(message);
                if (response != null) responses.add(response);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return responses;
    }

    static void forget(JBCefBrowserBase browser) {
        QUERIES.remove(browser);
    }

    static void onScript(JBCefBrowserBase browser, String code) {
        String url = browser.getURL();
        if (!url.startsWith("http://") && !url.startsWith("https://")) return;
        for (JBCefJSQuery query : QUERIES.getOrDefault(browser, List.of())) {
            if (query.injected.contains(code.trim())) {
                Thread fetch = new Thread(() -> {
                    String body = fetchBody(url);
                    if (body != null) query.deliver(body);
                }, "JBCefJSQuery-fetch");
                fetch.setDaemon(true);
                fetch.start();
                return;
            }
        }
    }

    private static String fetchBody(String url) {
        try {
            HttpClient client = HttpClient.newBuilder()
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();
            HttpResponse<String> response = client.send(
                    HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            String html = response.body();
            Matcher body = Pattern.compile("(?is)<body[^>]*>(.*)</body>").matcher(html);
            if (body.find()) html = body.group(1);
            return html.replaceAll("(?is)<(script|style|noscript)[^>]*>.*?</\\1>", "");
        } catch (Exception e) {
            System.out.println("[page] fetch failed: " + url + ": " + e);
            return null;
        }
    }

    public static class Response {
        private final String response;

        public Response(String response) {
            this.response = response;
        }

        public String getResponse() {
            return response;
        }
    }
}
