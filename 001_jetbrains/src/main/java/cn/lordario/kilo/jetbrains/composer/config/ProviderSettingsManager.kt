package cn.lordario.kilo.jetbrains.composer.config

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.composer.dto.ApiConfiguration
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.intellij.codeWithMe.ClientId
import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service

/**
 * Provider configuration manager using password vault for complete API config storage
 * Singleton service, managed by IntelliJ Platform
 */
@Service(Service.Level.APP)
class ProviderSettingsManager {
    private val logger = Logger.getInstance(ProviderSettingsManager::class.java)
    private val gson = Gson()
    private val config = ComposerConfiguration.getInstance()

    companion object {
        private const val PASSWORD_SAFE_KEY_PREFIX = "coderider.provider.config."

        // Throws rather than returning null, so callers never have to handle a missing service.
        fun getInstance(): ProviderSettingsManager {
            val clazz = ProviderSettingsManager::class
            return ApplicationManager.getApplication().getService(clazz.java)
                ?: throw RuntimeException("Cannot find service ${clazz.qualifiedName} (classloader=${clazz.java.classLoader}, client=${ClientId.currentOrNull})")
        }
    }

    /**
     * Holds only the provider and model ids, never keys or tokens. It is kept as plain JSON in the
     * settings, while the full configuration lives in the password vault under the same id.
     */
    data class ProviderConfigMeta(
        val id: String,
        val name: String,
        val apiProvider: String?,
        val apiModelId: String?,
        val liteLlmModelId: String?,
        val openRouterModelId: String?,
        val openAiModelId: String?,
        val ollamaModelId: String?,
        val lmStudioModelId: String?,
        val requestyModelId: String?,
        val togetherModelId: String?
    ) {
        companion object {
            fun fromApiConfiguration(id: String, name: String, config: ApiConfiguration) = ProviderConfigMeta(
                id = id,
                name = name,
                apiProvider = config.apiProvider,
                apiModelId = config.apiModelId,
                liteLlmModelId = config.liteLlmModelId,
                openRouterModelId = config.openRouterModelId,
                openAiModelId = config.openAiModelId,
                ollamaModelId = config.ollamaModelId,
                lmStudioModelId = config.lmStudioModelId,
                requestyModelId = config.requestyModelId,
                togetherModelId = config.togetherModelId
            )
        }
    }

    /**
     * Save or update configuration (store complete API config in password vault)
     * If same name exists, update it; otherwise create new
     * Returns config ID
     */
    fun saveConfig(name: String, apiConfiguration: ApiConfiguration): String {
        // Names act as the lookup key: saving under an existing name reuses its id and overwrites
        // that entry, so names stay unique in the list.
        val configMeta = getListConfig().find { it.name == name }
        val id = configMeta?.id ?: generateId()

        // Store complete API configuration in password vault
        saveConfigToPasswordSafe(id, apiConfiguration)

        // Update metadata list (quick query metadata only)
        val updatedMeta = ProviderConfigMeta.fromApiConfiguration(id, name, apiConfiguration)
        // Runs after the vault write, so the list never names an id whose vault entry was not yet
        // written in this call.
        updateMetadataList(updatedMeta)

        logger.info("Saved provider configuration: $name (id: $id)")
        return id
    }

    /**
     * Get configuration by name from password vault
     * Returns pair of (config ID, API configuration)
     */
    fun getConfigByName(name: String): Pair<String, ApiConfiguration>? {
        val meta = getListConfig().find { it.name == name } ?: return null
        val configuration = loadConfigFromPasswordSafe(meta.id) ?: return null
        return Pair(meta.id, configuration)
    }

    /**
     * Get configuration by ID from password vault
     * Returns pair of (config name, API configuration)
     */
    fun getConfigById(id: String): Pair<String, ApiConfiguration>? {
        // The metadata entry must exist as well as the vault entry; either missing gives null.
        val meta = getListConfig().find { it.id == id } ?: return null
        val configuration = loadConfigFromPasswordSafe(id) ?: return null
        return Pair(meta.name, configuration)
    }

    /**
     * Activate configuration by name (only set config name, no data writing)
     */
    fun activateConfigByName(name: String): Boolean {
        // Only checks the metadata list, not whether the vault entry exists or parses.
        val meta = getListConfig().find { it.name == name } ?: return false
        config.currentApiConfigName = name
        logger.info("Activated provider configuration: $name")
        return true
    }

    /**
     * Activate configuration by ID (only set config name, no data writing)
     */
    fun activateConfigById(id: String): Boolean {
        val meta = getListConfig().find { it.id == id } ?: return false
        config.currentApiConfigName = meta.name
        logger.info("Activated provider configuration: ${meta.name} (id: $id)")
        return true
    }

    /**
     * Delete configuration by name
     */
    fun deleteConfig(name: String): Boolean {
        val meta = getListConfig().find { it.name == name } ?: return false
        deleteConfigFromPasswordSafe(meta.id)

        // Re-reads the list rather than reusing the first lookup, so the filter sees the current
        // stored list.
        val updatedList = getListConfig().filter { it.name != name }
        saveMetadataList(updatedList)

        // Clears the active name so getCurrentConfig returns null instead of looking up a deleted
        // entry.
        if (config.currentApiConfigName == name) config.currentApiConfigName = null

        logger.info("Deleted provider configuration: $name")
        return true
    }

    /**
     * Rename configuration
     */
    fun renameConfig(oldName: String, newName: String, apiConfiguration: ApiConfiguration): Boolean {
        val meta = getListConfig().find { it.name == oldName } ?: return false
        // Saves under the new name first. If newName is already in use, that entry's id is reused
        // and its configuration overwritten; otherwise a new id is generated.
        val newId = saveConfig(newName, apiConfiguration)

        // When the names are equal, saveConfig updated the entry in place, so filtering by oldName
        // here would remove it.
        if (oldName != newName) {
            val updatedList = getListConfig().filter { it.name != oldName }
            saveMetadataList(updatedList)
            if (newId != meta.id) deleteConfigFromPasswordSafe(meta.id)
            if (config.currentApiConfigName == oldName) config.currentApiConfigName = newName
        }

        logger.info("Renamed provider configuration: $oldName -> $newName")
        return true
    }

    /**
     * Get all configuration metadata (from config storage)
     * Only returns metadata, does not include keys and tokens
     */
    fun getListConfig(): List<ProviderConfigMeta> {
        // A parse failure also yields an empty list. A later saveConfig then writes a list holding
        // only its own entry.
        val json = config.listApiConfigMetaJson ?: return emptyList()
        return try {
            // A TypeToken keeps the element type, so Gson builds ProviderConfigMeta objects rather
            // than maps.
            val type = object : TypeToken<List<ProviderConfigMeta>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            logger.error("Failed to parse provider config metadata", e)
            emptyList()
        }
    }

    /**
     * Get current active configuration
     */
    fun getCurrentConfig(): Pair<String, ApiConfiguration>? {
        // Returns null if the active name has no metadata or no readable vault entry.
        val currentName = config.currentApiConfigName ?: return null
        return getConfigByName(currentName)
    }

    /**
     * Generate unique ID
     */
    private fun generateId(): String {
        return java.util.UUID.randomUUID().toString()
    }

    /**
     * Save complete API configuration to password vault
     */
    private fun saveConfigToPasswordSafe(id: String, apiConfiguration: ApiConfiguration) {
        val attrs = createCredentialAttributes(id)
        val configJson = gson.toJson(apiConfiguration)

        // The user name is fixed; the password field carries the whole configuration as JSON.
        val credentials = Credentials("config", configJson)
        PasswordSafe.instance.set(attrs, credentials)
    }

    /**
     * Load complete API configuration from password vault
     */
    private fun loadConfigFromPasswordSafe(id: String): ApiConfiguration? {
        val attrs = createCredentialAttributes(id)
        val json = PasswordSafe.instance.getPassword(attrs) ?: return null

        return try {
            gson.fromJson(json, ApiConfiguration::class.java)
        } catch (e: Exception) {
            logger.error("Failed to parse API configuration from PasswordSafe", e)
            null
        }
    }

    /**
     * Delete configuration from password vault
     */
    private fun deleteConfigFromPasswordSafe(id: String) {
        val attrs = createCredentialAttributes(id)
        // Setting null credentials removes the entry.
        PasswordSafe.instance.set(attrs, null)
    }

    /**
     * Create CredentialAttributes for password vault
     */
    private fun createCredentialAttributes(id: String): CredentialAttributes {
        // Each id gets its own vault entry.
        return CredentialAttributes(
            generateServiceName("CodeRider-Kilo", "$PASSWORD_SAFE_KEY_PREFIX$id")
        )
    }

    /**
     * Update metadata list
     */
    private fun updateMetadataList(newMeta: ProviderConfigMeta) {
        val currentList = getListConfig().toMutableList()
        // Matches by id, not name.
        val existingIndex = currentList.indexOfFirst { it.id == newMeta.id }

        if (existingIndex >= 0) {
            currentList[existingIndex] = newMeta
        } else {
            currentList.add(newMeta)
        }

        saveMetadataList(currentList)
    }

    /**
     * Save metadata list to config storage
     */
    private fun saveMetadataList(list: List<ProviderConfigMeta>) {
        val json = gson.toJson(list)
        config.listApiConfigMetaJson = json
    }
}
