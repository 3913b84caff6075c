/*
 * Loads a marketplace catalogue of modes and MCP servers from a remote API and keeps each category
 * in a five-minute in-memory cache. loadAllItems calls fetchModes and then fetchMcps. Each of
 * these first checks the shared cache under its own key. On a miss it downloads YAML through
 * fetchWithRetry, parses it, converts it through Gson into the private response classes, maps each
 * entry to a MarketplaceItem and stores the list. getItem searches the combined list, and
 * clearCache drops both entries so the next load downloads again.
 */
package cn.lordario.kilo.jetbrains.composer.marketplace

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.utils.generateOkHttpClientBuilder

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlin.math.pow

import okhttp3.OkHttpClient
import okhttp3.Request

import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

class RemoteConfigLoader {
    private val logger = Logger.getInstance("RemoteConfigLoader")

    private val client: OkHttpClient = generateOkHttpClientBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Holds at most two entries, keyed "modes" and "mcps", each stamped with the time it was
     * stored.
     */
    private val cache = ConcurrentHashMap<String, CachedData>()
    /**
     * 5 * 60 * 1000 = 300000 ms, so five minutes.
     */
    private val cacheDuration = 5 * 60 * 1000L
    /**
     * The marketplace API host; the system property "coderider-kilo.marketplace.apiBaseUrl"
     * points it elsewhere.
     */
    private val apiBaseUrl = System.getProperty("coderider-kilo.marketplace.apiBaseUrl", "https://api.vendor.example")
    private val gson: Gson = GsonBuilder().create()

    /**
     * Gson fills these fields by key name from each element of the top-level "items" list.
     */
    private data class ModeMarketplaceItemYaml(
        val id: String,
        val name: String,
        val description: String,
        val author: String? = null,
        val authorUrl: String? = null,
        val tags: List<String>? = null,
        val prerequisites: List<String>? = null,
        val content: JsonElement
    )

    private data class ModeMarketplaceResponse(
        val items: List<ModeMarketplaceItemYaml>
    )

    private data class McpMarketplaceItemYaml(
        val id: String,
        val name: String,
        val description: String,
        val author: String? = null,
        val authorUrl: String? = null,
        val tags: List<String>? = null,
        val prerequisites: List<String>? = null,
        val url: String,
        val content: JsonElement,
        val parameters: List<McpParameter>? = null
    )

    private data class McpMarketplaceResponse(
        val items: List<McpMarketplaceItemYaml>
    )

    private data class CachedData(
        val data: List<MarketplaceItem>,
        val timestamp: Long
    )

    /**
     * Both lists are added only after both fetches return, so a failure in fetchMcps also discards
     * modes that were already fetched. Errors are logged rather than thrown, and the caller gets
     * an empty list. Passing true skips the MCP request entirely.
     */
    suspend fun loadAllItems(hideMarketplaceMcps: Boolean = false): List<MarketplaceItem> {
        val items = mutableListOf<MarketplaceItem>()

        try {
            val modes = fetchModes()
            val mcps = if (hideMarketplaceMcps) emptyList() else fetchMcps()

            items.addAll(modes)
            items.addAll(mcps)
        } catch (e: Exception) {
            logger.error("Failed to load marketplace items", e)
        }

        return items
    }

    private fun fetchModes(): List<MarketplaceItem> {
        val cacheKey = "modes"
        val cached = getFromCache(cacheKey)
        if (cached != null) {
            return cached
        }

        val data = fetchWithRetry("$apiBaseUrl/api/marketplace/modes")
        // SafeConstructor limits parsing to plain maps, lists and scalars rather than building
        // arbitrary classes. The load call expects the document's top level to be a mapping.
        val yaml = Yaml(SafeConstructor(LoaderOptions()))
        val yamlData = yaml.load<Map<*, *>>(data)

        // Serialising the parsed map to JSON and reading it back lets Gson bind the untyped YAML
        // structure to the typed response classes.
        val jsonString = gson.toJson(yamlData)
        val response = gson.fromJson(jsonString, ModeMarketplaceResponse::class.java)

        // Modes carry no url or parameters, so both are set to null here.
        val items = response.items.map { yamlItem ->
            MarketplaceItem(
                type = "mode",
                id = yamlItem.id,
                name = yamlItem.name,
                description = yamlItem.description,
                author = yamlItem.author,
                authorUrl = yamlItem.authorUrl,
                tags = yamlItem.tags,
                prerequisites = yamlItem.prerequisites,
                content = yamlItem.content,
                url = null,
                parameters = null
            )
        }

        setCache(cacheKey, items)
        return items
    }

    private fun fetchMcps(): List<MarketplaceItem> {
        val cacheKey = "mcps"
        val cached = getFromCache(cacheKey)
        if (cached != null) {
            return cached
        }

        val data = fetchWithRetry("$apiBaseUrl/api/marketplace/mcps")
        val yaml = Yaml(SafeConstructor(LoaderOptions()))
        val yamlData = yaml.load<Map<*, *>>(data)

        val jsonString = gson.toJson(yamlData)
        val response = gson.fromJson(jsonString, McpMarketplaceResponse::class.java)

        val items = response.items.map { yamlItem ->
            MarketplaceItem(
                type = "mcp",
                id = yamlItem.id,
                name = yamlItem.name,
                description = yamlItem.description,
                author = yamlItem.author,
                authorUrl = yamlItem.authorUrl,
                tags = yamlItem.tags,
                prerequisites = yamlItem.prerequisites,
                content = yamlItem.content,
                url = yamlItem.url,
                parameters = yamlItem.parameters
            )
        }

        setCache(cacheKey, items)
        return items
    }

    /**
     * With maxRetries = 3, attempts 0, 1 and 2 run. The code waits 1000 ms after the first failure
     * and 2000 ms after the second, and does not wait after the last. It then rethrows the last
     * error. Non-2xx statuses and a missing body also count as failures and are retried.
     * Thread.sleep blocks the calling thread for those waits.
     */
    private fun fetchWithRetry(url: String, maxRetries: Int = 3): String {
        var lastError: Exception? = null

        for (attempt in 0 until maxRetries) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .build()

                val response = client.newCall(request).execute()

                // use closes the response on both the return and the throw paths, which releases
                // the connection before any retry.
                response.use {
                    if (!it.isSuccessful) {
                        throw Exception("HTTP ${it.code}: ${it.message}")
                    }
                    return it.body?.string() ?: throw Exception("Empty response body")
                }
            } catch (e: Exception) {
                lastError = e
                if (attempt < maxRetries - 1) {
                    // Exponential backoff: 1s, 2s, 4s, ...
                    val delay = (2.0.pow(attempt.toDouble()) * 1000).toLong()
                    Thread.sleep(delay)
                }
            }
        }

        throw lastError ?: Exception("Unknown error during fetch")
    }

    /**
     * This goes through the cache, so repeated lookups within five minutes make no network call.
     * It calls loadAllItems with the default flag, so MCP items are always searched. Matching on
     * type as well as id keeps a mode and an MCP that share an id apart.
     */
    suspend fun getItem(id: String, type: String): MarketplaceItem? {
        val items = loadAllItems()
        return items.find { it.id == id && it.type == type }
    }

    private fun getFromCache(key: String): List<MarketplaceItem>? {
        val cached = cache[key] ?: return null

        val now = System.currentTimeMillis()
        // The comparison is strict, so an entry exactly 300000 ms old is still served. Expired
        // entries are removed rather than left in the map.
        if (now - cached.timestamp > cacheDuration) {
            cache.remove(key)
            return null
        }

        return cached.data
    }

    private fun setCache(key: String, data: List<MarketplaceItem>) {
        cache[key] = CachedData(data, System.currentTimeMillis())
    }

    /**
     * After this call, the next fetch of either category goes back to the network.
     */
    fun clearCache() {
        cache.clear()
    }
}
