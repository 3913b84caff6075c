package cn.lordario.kilo.jetbrains.composer.service

import cn.lordario.kilo.jetbrains.common.Logger
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery
import com.vladsch.flexmark.html2md.converter.FlexmarkHtmlConverter
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.network.CefRequest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.function.Function
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * A reusable service class to fetch a URL's content using a JCEF browser,
 * convert the resulting HTML to Markdown, and return it.
 *
 * This class manages the JCEF browser lifecycle, JavaScript communication (JBCefJSQuery),
 * asynchronous loading, and content conversion.
 */
class JcefContentFetcher(
    private val url: String?,
    private val project: Project? = null,
) : Disposable {

    private val browser: JBCefBrowser
    private val query: JBCefJSQuery
    /**
     * Volatile because the CEF load callback writes it while fetchUrlToMarkdown reads it on the
     * caller's thread.
     */
    @Volatile
    private var isInitialized = false

    // Instance-level future to track current operation
    private var currentFuture: CompletableFuture<String>? = null
    private var currentUrl: String? = null
    private var currentHandler: Function<String?, JBCefJSQuery.Response?>? = null

    // FlexmarkHtmlConverter instance for HTML to Markdown conversion
    private val converter: FlexmarkHtmlConverter

    // Debug mode support
    private var debugToolWindow: JComponent? = null

    // Thread pool for background tasks to avoid blocking EDT
    private val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "JcefContentFetcher-DelayThread").apply {
            // Daemon, so a pending delay task never keeps the JVM from exiting.
            isDaemon = true
        }
    }

    /**
     * Checks if debug mode is enabled by looking for the internal IDEA system property
     */
    private fun isDebugMode(): Boolean {
        // Both a project and internal mode are required, because the debug view needs a project to
        // host its tool window.
        return project != null && ApplicationManager.getApplication().isInternal
    }

    companion object {
        // Standard practice in IntelliJ to get a class-based logger.
        private val LOG = Logger.getInstance(JcefContentFetcher::class.java)

        /**
         * Script that extracts the cleaned page HTML and hands it to the JS query as a plain string.
         */
        private const val JS_EXPRESSION_TEMPLATE = """(function() {
    try {
        // 1. Get the current document element and clone it to safely modify it
        
        let doc = document.documentElement.cloneNode(true);
        
        // 2. Clean up unwanted elements using native browser DOM manipulation
        const selectors = ['script', 'style', 'nav', 'footer', 'header', 'noscript', 'iframe', 'comment'];
        selectors.forEach(tag => {
            doc.querySelectorAll(tag).forEach(el => el.remove());
        });
        
        // 3. Get the cleaned HTML content.
        // We typically use the body's innerHTML as the target content.
        const htmlContent = doc.querySelector('body')?.innerHTML || doc.outerHTML;
        
        // 4. Return the result string. The injected query passes it as the request text
        // to the Java handler.
        return htmlContent;
    } catch (e) {
        // Handle any error during cleaning or conversion
        const errMsg = 'Error: Error during HTML extraction: ' + e.message;
        return errMsg;
    }
})()
"""

        /**
         * 45 000 ms is 45 s. It is public so callers can use it to bound waits on the returned
         * future.
         */
        const val FETCH_TIMEOUT_MS = 45000L
    }

    /**
     * The browser is built with the URL, so a load begins at construction. fetchUrlToMarkdown
     * loads the same URL again.
     */
    init {

        // 1. Create the JCEF Browser with off-screen rendering enabled to be hidden.
        // Use URL constructor to ensure the browser starts with the document.
        browser = JBCefBrowser.createBuilder()
            .setOffScreenRendering(true)
            .setEnableOpenDevToolsMenuItem(true)
            .setUrl(url)
            .build()

        query = JBCefJSQuery.create(browser)

        converter = FlexmarkHtmlConverter.builder().build()

        // 2. Wait for the browser to be fully loaded before allowing execution
        browser.jbCefClient.addLoadHandler(object : CefLoadHandlerAdapter() {
            override fun onLoadStart(browser: CefBrowser?, frame: CefFrame?, transitionType: CefRequest.TransitionType?) {
                LOG.info("onLoadStart called for frame: ${frame?.url}")
            }

            override fun onLoadingStateChange(
                browser: CefBrowser?,
                isLoading: Boolean,
                canGoBack: Boolean,
                canGoForward: Boolean
            ) {
                LOG.info("onLoadingStateChange - isLoading: $isLoading for URL: ${browser?.url}")

                // A false isLoading marks the end of a navigation for the whole browser. It fires
                // again for every load, which is why the script runner checks for a pending fetch
                // itself.
                if (!isLoading) {
                    // Loading finished successfully
                    isInitialized = true
                    LOG.info("JCEF Browser initialized successfully")

                    // Execute JavaScript with a delay to ensure complete rendering
                    executeJavaScriptWhenReady(browser)
                }
            }

            override fun onLoadEnd(browser: CefBrowser?, frame: CefFrame, httpStatusCode: Int) {
                LOG.info("onLoadEnd called for URL: ${frame.url}, statusCode: $httpStatusCode, isMain: ${frame.isMain}")
            }

            override fun onLoadError(
                browser: CefBrowser?,
                frame: CefFrame?,
                errorCode: CefLoadHandler.ErrorCode?,
                errorText: String?,
                failedUrl: String?
            ) {
                LOG.info("onLoadError - URL: $failedUrl, Error: $errorText, Code: $errorCode")
                // Only a main-frame load error fails the pending future; an aborted load is replaced
                // by a newer navigation. The isDone guard keeps an earlier result in place.
                if (frame?.isMain != true || errorCode == CefLoadHandler.ErrorCode.ERR_ABORTED) return
                currentFuture?.let { future ->
                    if (!future.isDone) {
                        future.completeExceptionally(RuntimeException("Load failed: $errorText"))
                    }
                }
            }
        }, browser.cefBrowser)

        LOG.info("JcefContentFetcher constructor - LoadHandler registered successfully")
    }

    /**
     * Executes JavaScript content after ensuring the browser is fully loaded and rendered.
     * Uses background thread for delay to avoid blocking EDT.
     */
    private fun executeJavaScriptWhenReady(browser: CefBrowser?) {
        // Returns early unless a fetch is pending and still open. This makes the load started by
        // the constructor URL, and any later navigation, do nothing once the result is in.
        val future = currentFuture ?: return
        val url = currentUrl ?: return
        if (future.isDone) return

        // Execute on background thread and then schedule UI work back on EDT
        backgroundExecutor.submit {
            try {
                // Simulate small delay for rendering in background without blocking EDT
                Thread.sleep(300)

                // Execute on the EDT using the parameter instead of cached browser
                ApplicationManager.getApplication().invokeLater {
                    // Checked again because a load error may complete the future during the 300 ms
                    // delay and the hop to the EDT.
                    if (future.isDone) return@invokeLater

                    try {
                        // inject wraps the expression so its value is passed to the handler that
                        // fetchUrlToMarkdown added to this query.
                        val fullQueryCall = query.inject(JS_EXPRESSION_TEMPLATE)

                        LOG.info("Executing JavaScript for URL: $url")
                        // The url and line 0 only label the script in errors the browser reports.
                        // They do not change which page runs it.
                        browser?.executeJavaScript(fullQueryCall, url, 0)
                    } catch (e: Exception) {
                        LOG.info("Error executing JavaScript", e)
                        if (!future.isDone) {
                            future.completeExceptionally(e)
                        }
                    }
                }
            } catch (e: InterruptedException) {
                // Restores the interrupt flag so the executor still sees the interruption from
                // shutdownNow.
                LOG.info("JavaScript execution delay interrupted")
                Thread.currentThread().interrupt()
            } catch (e: Exception) {
                // Other errors
                LOG.info("Error in delay thread", e)
                // Only failures before invokeLater land here. Errors in the EDT block are caught
                // by the inner handler.
                if (!future.isDone) {
                    future.completeExceptionally(e)
                }
            }
        }
    }

    /**
     * Displays the browser in a debug ToolWindow for debugging purposes.
     */
    private fun showDebugBrowser(url: String) {
        // project is tested again because the compiler cannot see the check inside isDebugMode. It
        // is needed to smart-cast for getInstance.
        if (!isDebugMode() || project == null) return

        try {
            val toolWindowManager = ToolWindowManager.getInstance(project)
            // An existing window is reused by its id, so repeated calls never register it twice.
            // Each call still adds a new content tab.
            var toolWindow = toolWindowManager.getToolWindow("JCEF Debug")

            if (toolWindow == null) {
                toolWindow = toolWindowManager.registerToolWindow("JCEF Debug", false, ToolWindowAnchor.BOTTOM)
            }

            // Create content panel and add to ToolWindow
            val contentFactory = ContentFactory.getInstance()
            val content = contentFactory.createContent(JPanel().apply {
                add(browser.component)
            }, "JCEF Debug", false)

            toolWindow.contentManager.addContent(content)
            toolWindow.show()

            // Keep a reference for cleanup
            debugToolWindow = JPanel() // Just track that it's open

            LOG.info("Debug browser displayed in ToolWindow for URL: $url")
        } catch (e: Exception) {
            LOG.info("Failed to show debug browser", e)
        }
    }

    /**
     * Asynchronously fetches the content from the given URL, converts it to Markdown.
     * @return A CompletableFuture containing the Markdown content (String) on success,
     * or an exception on failure.
     */
    fun fetchUrlToMarkdown(): CompletableFuture<String> {
        val future = CompletableFuture<String>()

        // Reject a missing or blank URL
        if (url.isNullOrBlank()) {
            // A null or blank URL fails at once, before any handler is added, state is stored or
            // the browser is touched.
            future.completeExceptionally(IllegalArgumentException("URL cannot be null or empty"))
            return future
        }

        LOG.info("Starting fetch for URL: $url, isInitialized: $isInitialized")

        // Store current operation state using instance variables
        currentFuture = future
        // Only the latest call is tracked. A new fetch replaces both fields, so load errors and
        // the delayed script apply only to it.
        currentUrl = url

        // Ensure handler is registered
        currentHandler?.let { query.removeHandler(it) }
        val handler = Function<String?, JBCefJSQuery.Response?> { result: String? ->
            LOG.info("Received result from JavaScript: ${result?.take(100)}")

            if (result == null) {
                future.completeExceptionally(RuntimeException("Received null from JavaScript"))
            } else if (result.startsWith("Error:")) {
                future.completeExceptionally(RuntimeException(result))
            } else {
                // If conversion throws, the future still completes normally, with the raw HTML
                // string in place of Markdown.
                try {
                    // Convert HTML to Markdown using Flexmark
                    val markdown = converter.convert(result)
                    future.complete(markdown)
                } catch (e: Exception) {
                    // If HTML conversion fails, return the raw HTML as fallback
                    future.complete(result)
                }
            }
            // Returning null sends no response back to the page script.
            null // Must return null for a non-result handler
        }
        currentHandler = handler
        query.addHandler(handler)

        // Now load the URL in the browser and create the component on EDT
        ApplicationManager.getApplication().invokeLater {
            try {
                // Debug browser display is currently disabled
                if (isDebugMode()) {
                }

                // Load the URL directly in the browser
                browser.cefBrowser.loadURL(url)

                // Now that URL is set, create the component
                browser.createImmediately()

            } catch (e: Exception) {
                LOG.info("Error loading URL: $url", e)
                if (!future.isDone) {
                    future.completeExceptionally(e)
                }
            }
        }

        // This returns before anything loads. The future completes later from the query handler or
        // the load-error callback.
        return future
    }

    /**
     * The work is deferred to the EDT, so dispose returns before the executor, query and browser
     * are released.
     */
    override fun dispose() {
        // Execute dispose on EDT since component operations require it
        ApplicationManager.getApplication().invokeLater {
            try {
                // Clean up debug ToolWindow if it exists
                debugToolWindow?.let {
                    try {
                        project?.let { proj ->
                            val toolWindowManager = ToolWindowManager.getInstance(proj)
                            val toolWindow = toolWindowManager.getToolWindow("JCEF Debug")
                            // Passing true also disposes the removed contents.
                            toolWindow?.contentManager?.removeAllContents(true)
                            LOG.info("Debug tool window cleaned up")
                        }
                    } catch (e: Exception) {
                        LOG.info("Error cleaning up debug tool window", e)
                    } finally {
                        // Cleared in finally so the cleanup is tried at most once, even if it
                        // throws.
                        debugToolWindow = null
                    }
                }

                // Shutdown background executor
                backgroundExecutor.shutdown()
                // This runs on the EDT, so it can block it for up to 5 s. shutdownNow interrupts a
                // task still in its 300 ms sleep.
                if (!backgroundExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    backgroundExecutor.shutdownNow()
                }

                // Dispose resources
                query.dispose()
                // The query was created from this browser and is disposed before it.
                browser.dispose()
                LOG.info("JcefContentFetcher disposed")
            } catch (e: Exception) {
                LOG.info("Error disposing JcefContentFetcher", e)
            }
        }
    }
}
