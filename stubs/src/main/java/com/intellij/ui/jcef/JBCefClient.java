// Stand-in for the IntelliJ Platform's JBCefClient (called members only).
package com.intellij.ui.jcef;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefLifeSpanHandler;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefRequestHandler;
import org.cef.network.CefRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the handlers added for its browser. Load handlers hear every load of that browser;
 * life-span and request handlers are only kept, since no page runs here to call them.
 */
public final class JBCefClient {
    private final List<CefLoadHandler> loadHandlers = new CopyOnWriteArrayList<>();
    private final List<CefLifeSpanHandler> lifeSpanHandlers = new CopyOnWriteArrayList<>();
    private final List<CefRequestHandler> requestHandlers = new CopyOnWriteArrayList<>();

    JBCefClient() {
    }

    public JBCefClient addLoadHandler(CefLoadHandler handler, CefBrowser browser) {
        loadHandlers.add(handler);
        return this;
    }

    public JBCefClient addLifeSpanHandler(CefLifeSpanHandler handler, CefBrowser browser) {
        lifeSpanHandlers.add(handler);
        return this;
    }

    public JBCefClient addRequestHandler(CefRequestHandler handler, CefBrowser browser) {
        requestHandlers.add(handler);
        return this;
    }

    /** One finished load of the main frame, in the order CEF reports it. */
    void fireLoad(CefBrowser browser, CefFrame frame) {
        for (CefLoadHandler h : loadHandlers) run(() -> h.onLoadingStateChange(browser, true, false, false));
        for (CefLoadHandler h : loadHandlers) run(() -> h.onLoadStart(browser, frame, CefRequest.TransitionType.TT_EXPLICIT));
        for (CefLoadHandler h : loadHandlers) run(() -> h.onLoadEnd(browser, frame, 200));
        for (CefLoadHandler h : loadHandlers) run(() -> h.onLoadingStateChange(browser, false, false, false));
    }

    private static void run(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
