// Stand-in for the com.sina.weibo.agent plug-in: keeps the proxies that see the hosted page's messages.
package com.sina.weibo.agent.webview;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

@Service(Service.Level.PROJECT)
public final class WebViewManager {
    private final List<WebviewMessageProxy> proxies = new CopyOnWriteArrayList<>();
    private final WebViewInstance instance = new WebViewInstance();

    public WebViewManager(Project project) {
    }

    public static WebViewManager getInstance(Project project) {
        return project.getService(WebViewManager.class);
    }

    /** The page of the hosted extension (here always the one instance). */
    public WebViewInstance getLatestWebView() {
        return instance;
    }

    public void addProxy(WebviewMessageProxy proxy) {
        proxies.add(proxy);
    }

    /**
     * Hands a message of the hosted page to the proxies in the order they were added, until one
     * handles it. Returns whether one did.
     */
    public static boolean deliver(Project project, String message) throws InterruptedException {
        WebViewManager manager = project.getService(WebViewManager.class);
        for (WebviewMessageProxy proxy : manager.proxies) {
            Boolean handled = BuildersKt.<Boolean>runBlocking(EmptyCoroutineContext.INSTANCE,
                    (scope, continuation) -> proxy.execute(message, project, manager.instance, continuation));
            if (Boolean.TRUE.equals(handled)) {
                return true;
            }
        }
        return false;
    }
}
