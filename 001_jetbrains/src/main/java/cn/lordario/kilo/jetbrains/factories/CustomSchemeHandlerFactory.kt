/*
 * A CEF scheme handler factory. create makes a fresh ResourceHandler for each request. That
 * handler loads the whole resource in processRequest, then reports status and length in
 * getResponseHeaders. Last, it copies the bytes out in chunks through readResponse. The data,
 * mimeType and offset fields belong to one request only.
 */
package cn.lordario.kilo.jetbrains.factories

import java.net.URI

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefCallback
import org.cef.callback.CefSchemeHandlerFactory
import org.cef.handler.CefResourceHandler
import org.cef.handler.CefResourceHandlerAdapter
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse

/**
 * Serves the plug-in's pages under http://kilo-coderider/ from its resources: the URL path
 * /webview/index.html is the resource /web/webview/index.html. A path ending in "/" gets its
 * index.html; a missing resource or a path leaving /web gets 404.
 */
class CustomSchemeHandlerFactory : CefSchemeHandlerFactory {
    override fun create(
        browser: CefBrowser?,
        frame: CefFrame?,
        schemeName: String?,
        request: CefRequest?
    ): CefResourceHandler? {
        // A request without a URL gets no handler.
        val url = request?.url ?: return null
        return ResourceHandler(url)
    }
}

private const val RESOURCE_ROOT = "/web"

private val MIME_TYPES = mapOf(
    "html" to "text/html", "js" to "text/javascript", "mjs" to "text/javascript", "css" to "text/css",
    "json" to "application/json", "svg" to "image/svg+xml", "png" to "image/png", "jpg" to "image/jpeg",
    "gif" to "image/gif", "ico" to "image/x-icon", "woff" to "font/woff", "woff2" to "font/woff2",
    "ttf" to "font/ttf", "map" to "application/json", "wasm" to "application/wasm",
)

private class ResourceHandler(private val url: String) : CefResourceHandlerAdapter() {
    private var data: ByteArray? = null
    private var mimeType = "text/plain"
    private var offset = 0

    override fun processRequest(request: CefRequest, callback: CefCallback): Boolean {
        val path = try {
            // Normalizing collapses dot segments before the check below. An empty path, as for the
            // bare host, becomes "/" and so serves /web/index.html. A URL that URI cannot parse
            // leaves path null, and the request ends in 404.
            URI(url).normalize().path.orEmpty().ifEmpty { "/" }
        } catch (e: Exception) {
            null
        }
        // Any path still holding .. after normalizing is refused, as is a path not starting with
        // /; data then stays null.
        if (path != null && path.startsWith("/") && !path.contains("..")) {
            val file = if (path.endsWith("/")) "${path}index.html" else path
            data = ResourceHandler::class.java.getResourceAsStream(RESOURCE_ROOT + file)?.use { it.readBytes() }
            // The MIME type comes from the text after the last dot, lowercased: /app.JS gives
            // text/javascript. No dot, or an unknown extension, gives application/octet-stream.
            mimeType = MIME_TYPES[file.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"
        }
        // Continue is called even when nothing was loaded, so getResponseHeaders can answer 404.
        callback.Continue()
        return true
    }

    override fun getResponseHeaders(response: CefResponse, responseLength: IntRef, redirectUrl: StringRef) {
        val bytes = data
        if (bytes == null) {
            response.status = 404
            response.statusText = "Not Found"
            response.mimeType = "text/plain"
            responseLength.set(0)
            return
        }
        response.status = 200
        response.mimeType = mimeType
        // The full length is known up front because the resource was read into memory.
        responseLength.set(bytes.size)
    }

    override fun readResponse(dataOut: ByteArray, bytesToRead: Int, bytesRead: IntRef, callback: CefCallback): Boolean {
        val bytes = data
        // Returning false with zero bytes read tells CEF the response is finished.
        if (bytes == null || offset >= bytes.size) {
            bytesRead.set(0)
            return false
        }
        // Each call copies at most bytesToRead bytes from offset. For example, 10000 bytes read
        // 4096 at a time take calls of 4096, 4096 and 1808, and a fourth call returns false.
        val count = minOf(bytesToRead, bytes.size - offset)
        System.arraycopy(bytes, offset, dataOut, 0, count)
        offset += count
        bytesRead.set(count)
        return true
    }
}
