package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.dto.ChatSettings
import cn.lordario.kilo.jetbrains.composer.dto.ProviderState
import cn.lordario.kilo.jetbrains.composer.mode.ComposerMode
import cn.lordario.kilo.jetbrains.composer.mode.ComposerModeManager
import cn.lordario.kilo.jetbrains.composer.mode.CustomModePrompt
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.ui.jcef.JBCefBrowser
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Service(Service.Level.PROJECT)
class ComposerProvider(private val project: Project) {

    /**
     * Fetched with service<>() and no project, so this is the application-level instance.
     */
    val modeManager = service<ComposerModeManager>()

    //#region 提示词处理

    private suspend fun handleCopySystemPrompt(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {

        // The prompt only goes to the clipboard; nothing is sent to the webview.
        val systemPrompt = getComposer().generateSystemPrompt()

        // 将系统提示词复制到剪贴板
        val stringSelection = StringSelection(systemPrompt)
        val clipboard = CopyPasteManager.getInstance()
        clipboard.setContents(stringSelection)
    }

    private suspend fun handleGetSystemPrompt(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        val mode = msgJsonObject.get("mode")

        // A missing or JSON-null mode means nothing is posted back.
        if (mode != null && !mode.isJsonNull) {
            val slug = mode.asString ?: return

            // generateSystemPrompt takes no slug; the slug is only echoed back so the webview can
            // match the reply to its request.
            val systemPrompt = getComposer().generateSystemPrompt()

            // 发送系统提示词到 webview
            postMessageToWebview(
                mapOf(
                    "type" to "systemPrompt",
                    "text" to systemPrompt,
                    "mode" to slug
                )
            )
        }
    }

    private fun handleUpdatePrompt(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        val promptMode = msgJsonObject.get("promptMode")

        // Both promptMode and customPrompt must be present and non-null, otherwise the request is
        // ignored.
        if (promptMode == null || promptMode.isJsonNull) {
            return
        } else {
            val promptModeText = promptMode.asString ?: return
            val customPrompt = msgJsonObject.get("customPrompt")

            if (customPrompt == null || customPrompt.isJsonNull) {
                return
            } else {
                try {
                    val customModePrompt =
                        Gson().fromJson(
                            customPrompt,
                            CustomModePrompt::class.java
                        )
                    // Saving under the same promptMode key replaces its earlier prompt. If
                    // customPrompt cannot be parsed, the exception is swallowed, nothing is stored
                    // and the webview gets no refresh.
                    ComposerConfiguration.getInstance().state.customModePrompts[promptModeText] =
                        customModePrompt

                    //刷新前端
                    postMessageToWebview(
                        mapOf(
                            "type" to "state",
                            "state" to ProviderState(
                                customModePrompts = ComposerConfiguration.getInstance().state.customModePrompts
                            )
                        )
                    )
                } catch (e: Exception) {
                }
            }
        }

    }

    //#endregion

    //#region 自定义模式管理
    private suspend fun handleUpdateCustomMode(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        val modeConfig = msgJsonObject.get("modeConfig")

        if (modeConfig != null && !modeConfig.isJsonNull) {
            val customMode: ComposerMode
            val slug: String

            // A parse error or a failed write returns before any state is posted, so the webview
            // keeps showing its previous modes.
            try {
                customMode = Gson().fromJson(
                    modeConfig,
                    ComposerMode::class.java
                )
                slug = customMode.slug
                val existingMode = modeManager.getCustomModeBySlug(slug)
                //写入文件
                withContext(Dispatchers.IO) {
                    modeManager.updateCustomModes(slug, customMode)
                }
            } catch (e: Exception) {
                return
            }

            try {
                // Get updated state
                val state = ProviderState(
                    customModes = modeManager.getAllCustomModes(),
                    mode = slug
                )

                // Post state to webview
                postMessageToWebview(
                    mapOf("type" to "state", "state" to state)
                )
            } catch (e: Exception) {
            }
        }
    }

    private fun handleOpenCustomModesSettings(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        // Returns at once; the settings open later on the IO scope.
        launchInIOScope {
            modeManager.openGlobalModeSettings()
        }
    }

    private fun handleCheckRulesDirectory(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {

        val slug = msgJsonObject.get("slug")

        if (slug != null && !slug.isJsonNull) {
            val slugText = slug.asString ?: return
            val result = modeManager.checkRulesDirectoryHasContent(slugText)
            postMessageToWebview(
                mapOf(
                    "type" to "checkRulesDirectoryResult",
                    "slug" to slugText,
                    "hasContent" to result
                )
            )
        }
    }

    //#endregion

    //#region Plan/Act模式处理 开始

    private fun handleMode(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        val text = msgJsonObject.get("text")
        if (text != null && !text.isJsonNull) {
            val mode = text.asString ?: return
            // The switch runs asynchronously, so this handler returns before the mode changes.
            launchInIOScope {
                togglePlanActModeWithChatSettings(
                    ChatSettings(
                        mode
                    ), null, browser
                )
            }
        }
    }

    //#endregion Plan/Act模式处理 结束
}
