// Stand-in for the IntelliJ Platform's BrowserUtil (called members only): links are printed.
package com.intellij.ide;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Prints each link. A link to an http(s) server on this machine is also fetched in the background,
 * following redirects, as a browser would, so a local sign-in redirect can complete.
 */
public final class BrowserUtil {
    private BrowserUtil() {
    }

    public static void browse(String url) {
        System.out.println("[browser] " + url);
        if (isLocalHttp(url)) {
            Thread thread = new Thread(() -> fetch(url), "BrowserUtil-fetch");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public static void open(String url) {
        browse(url);
    }

    private static boolean isLocalHttp(String url) {
        try {
            URI uri = URI.create(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            return ("http".equals(scheme) || "https".equals(scheme))
                    && ("127.0.0.1".equals(host) || "localhost".equals(host));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static void fetch(String url) {
        try {
            HttpClient client = HttpClient.newBuilder()
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).GET().build();
            client.send(request, HttpResponse.BodyHandlers.discarding());
        } catch (Exception e) {
            System.out.println("[browser] failed: " + url + ": " + e);
        }
    }
}
