/*
 * Fetches a URL as Markdown through JcefContentFetcher and blocks for up to 45 seconds. On failure
 * or timeout it returns an error message string instead of throwing, and it disposes of the
 * fetcher afterwards.
 */
package cn.lordario.kilo.jetbrains.composer.service

import com.intellij.openapi.project.Project
import java.util.concurrent.TimeUnit

suspend fun getURLContent(url: String?, project: Project? = null): String? {
    val fetcher = JcefContentFetcher(url)
    val future = fetcher.fetchUrlToMarkdown()

    return try {
        future.get(45000, TimeUnit.MILLISECONDS)
    } catch (e: Exception) {
        "Unable to fetch URL: $url, ${e.message}"
    } finally {
        fetcher.dispose()
    }
}
