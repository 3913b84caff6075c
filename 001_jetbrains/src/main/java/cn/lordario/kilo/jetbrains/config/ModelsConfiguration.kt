package cn.lordario.kilo.jetbrains.config

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service

/**
 * The models the plugin can talk to: the server's loom model and MaaS models from the model sync,
 * and the user's own models from the model page when the server allows them.
 */
@Service(Service.Level.APP)
@State(name = "coderider-kilo.ModelsConfiguration", storages = [Storage("coderider-kilo/models.xml")])
class ModelsConfiguration : PersistentStateComponent<ModelsConfiguration.ModelsState> {

    class ModelsState {
        /**
         * The user's own models, as the model page sent them.
         */
        var models: List<ModelConfig> = emptyList()
        var llmParams: Map<String, String>? = null
        var customModelAvailable: Boolean = false
        var maasModels: List<ModelConfig>? = null
        var serverLoomModel: ModelConfig? = null
        /**
         * The chat page's model choice (a key of loomModels); null or unknown means the default.
         */
        var chatModelKey: String? = null
    }

    /**
     * The key's prefix before "/" picks the client (ollama, lmstudio, deepseek, maas, server); the
     * id is the model name sent to that client's API.
     */
    class ModelConfig(
        var key: String = "",
        var id: String = "",
        var name: String? = null,
        var baseUrl: String? = null,
        var apiKey: String? = null,
        var params: Params? = null,
    ) {
        /**
         * With useDefault, a model without its own params gets the default limits instead of null.
         */
        fun getParams(useDefault: Boolean = true): Params? {
            return params ?: if (useDefault) DEFAULT_PARAMS else null
        }

        /**
         * The "input" entry of the context window, or DEFAULT_CONTEXT_LENGTH when it is missing or
         * not a number.
         */
        fun getContextLength(useDefault: Boolean): Int {
            return getParams(useDefault)?.contextWindow?.get("input")?.toIntOrNull() ?: DEFAULT_CONTEXT_LENGTH
        }
    }

    /**
     * contextWindow holds token counts as strings under "input" and "output".
     */
    class Params(
        var temperature: Double? = null,
        var contextWindow: Map<String, String>? = null,
    )

    private var config = ModelsState()

    override fun getState(): ModelsState = config

    override fun loadState(state: ModelsState) {
        config = state
    }

    companion object {
        const val DEFAULT_CONTEXT_LENGTH = 128000

        val DEFAULT_PARAMS = Params(contextWindow = mapOf("input" to "$DEFAULT_CONTEXT_LENGTH", "output" to "8192"))

        /**
         * Used before the first model sync, so callers always get a model. Its bare "server" key
         * selects the server client.
         */
        private val SERVER_MODEL = ModelConfig(key = "server", id = "server")

        fun getInstance(): ModelsConfiguration = service<ModelsConfiguration>()

        val instance: ModelsConfiguration
            @JvmName("instance") get() = getInstance()
    }

    /**
     * Keyed by model key, in this order: the server's loom model, the MaaS models, then the user's
     * own models when the server allows them. Never empty.
     */
    val loomModels: Map<String, ModelConfig>
        get() {
            val all = listOfNotNull(config.serverLoomModel) +
                    (config.maasModels ?: emptyList()) +
                    (if (config.customModelAvailable) config.models else emptyList())
            val result = LinkedHashMap<String, ModelConfig>()
            all.filter { it.key.isNotBlank() }.forEach { result.putIfAbsent(it.key, it) }
            if (result.isEmpty()) result[SERVER_MODEL.key] = SERVER_MODEL
            return result
        }

    fun getCodeModels(): Map<String, ModelConfig> = loomModels

    fun getDefaultLoomModel(): ModelConfig = loomModels.values.first()

    val defaultLoomModel: ModelConfig
        @JvmName("defaultLoomModelProperty") get() = getDefaultLoomModel()

    fun getCurrentLoomModel(): ModelConfig = getDefaultLoomModel()

    val currentLoomModel: ModelConfig
        @JvmName("currentLoomModelProperty") get() = getCurrentLoomModel()

    val currentChatModel: ModelConfig
        get() = config.chatModelKey?.let { loomModels[it] } ?: getDefaultLoomModel()

    /**
     * The chat model's key, which conversations store as their model.
     */
    val currentChatModelId: String
        get() = currentChatModel.key

    val currentCodeModel: String?
        get() = getCodeModels().values.firstOrNull()?.key

    fun updateModels(models: List<ModelConfig>?) {
        config.models = models ?: emptyList()
    }

    fun exportModels(): List<ModelConfig> = config.models
}
