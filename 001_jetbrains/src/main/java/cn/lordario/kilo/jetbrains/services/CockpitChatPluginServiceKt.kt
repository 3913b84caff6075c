/*
 * Builds the model request from the Cockpit and Models configuration singletons, reports failed
 * commands to a JCEF browser and returns a fixed placeholder file selection. Each call reads the
 * configuration state afresh.
 */
@file:JvmName("CockpitChatPluginServiceKt")

package cn.lordario.kilo.jetbrains.services

import cn.lordario.kilo.jetbrains.common.CRApiModelConfig
import cn.lordario.kilo.jetbrains.common.ModelConfigReq
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.utils.sendToWebview

import com.intellij.ui.jcef.JBCefBrowser

fun getModelConfigReq(): ModelConfigReq {
    val cockpitConfig = CockpitConfiguration.getInstance()
    val modelsConfiguration = ModelsConfiguration.getInstance()
    // A null llmParams map becomes empty, and only its values are sent, so the keys are lost.
    val llmParams = modelsConfiguration.state.llmParams ?: mapOf<String, String>()

    // Selected RAG entries with a null path are dropped, only the loomModels keys are sent, and a
    // single serverLoomModel is wrapped in a one-item list or left empty.
    val apiConfig = CRApiModelConfig(
        coderiderServerHost = cockpitConfig.state.coderiderServerHost,
        gitlabProjectPath = cockpitConfig.state.gitlabProjectPath,
        gitlabHost = cockpitConfig.state.gitlabHost,
        ragServerEndpoint = cockpitConfig.state.ragServerEndpoint,
        ragSelectedRepo = cockpitConfig.selectedRags?.mapNotNull { it.path } ?: emptyList(),
        llmParams = llmParams.values.toList(),
        loomModels = modelsConfiguration.loomModels.keys.toList(),
        customModelAvailable = modelsConfiguration.state.customModelAvailable,
        maasModels = modelsConfiguration.state.maasModels ?: listOf(),
        serverLoomModels = modelsConfiguration.state.serverLoomModel?.let { listOf(it) } ?: listOf(),
    )
    return ModelConfigReq(
        apiConfig = apiConfig,
    )
}

/**
 * With command "chat", code "500" and errMsg "x", the type is "chatError" and the message is
 * "RequestError: chat\nStatus Code: 500\nMessage: x"; a null code prints as "null".
 */
fun handleError(browser: JBCefBrowser, command: String, requestId: String, code: String? = null, errMsg: String? = null, status: String? = null) {
    val message = mapOf(
        "type" to "${command}Error",
        "requestId" to requestId,
        "message" to "RequestError: $command\nStatus Code: $code\nMessage: $errMsg",
        "status" to status
    )
    sendToWebview(message, browser)
}

/**
 * Reads no editor and returns line range 0 to 0 with all three strings empty.
 */
fun getActiveFileSelectionMock() :ActiveFileSelection{
    return ActiveFileSelection(0,0,"","","")
}
