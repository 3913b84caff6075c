/*
 * Hosts a settings web page inside an IntelliJ panel and carries out the JSON commands that page
 * sends for rules, knowledge bases, IDE commands, user rules and memory. When JCEF is available,
 * construction builds the browser and wires a JS query bridge and a load handler to it; the rule
 * and memory managers are then built on that same browser. Each message from the page runs
 * handleMessage on its own IO coroutine, which switches on "command". Most branches reply with a
 * GetResponse named after the command plus "Response", carrying the same requestId. Rule files are
 * only read or written at paths that resolveWithin keeps under rulesManager.rulesRoot.
 */
package cn.lordario.kilo.jetbrains.editor.settings

import cn.lordario.kilo.jetbrains.client.CoderiderClient
import cn.lordario.kilo.jetbrains.client.DeleteIdeCommandRequest
import cn.lordario.kilo.jetbrains.client.GetCommandsRequest
import cn.lordario.kilo.jetbrains.client.KnowledgeBaseCreateReq
import cn.lordario.kilo.jetbrains.client.PostIdeCommandCreateRequest
import cn.lordario.kilo.jetbrains.client.PostIdeRequest
import cn.lordario.kilo.jetbrains.client.PutIdeCommandUpdateRequest
import cn.lordario.kilo.jetbrains.client.coderiderClient
import cn.lordario.kilo.jetbrains.common.AuthStatus
import cn.lordario.kilo.jetbrains.common.CoderiderAuth
import cn.lordario.kilo.jetbrains.common.GetResponse
import cn.lordario.kilo.jetbrains.common.RagConfig
import cn.lordario.kilo.jetbrains.common.RagSelectItem
import cn.lordario.kilo.jetbrains.common.Route
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.composer.prompts.RULE_LIMIT
import cn.lordario.kilo.jetbrains.composer.prompts.RULE_TYPE_TO_FILE
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.constants.rulesWebViewUrl
import cn.lordario.kilo.jetbrains.factories.CustomLifeSpanHandler
import cn.lordario.kilo.jetbrains.factories.CustomerRequestHandler
import cn.lordario.kilo.jetbrains.factories.SchemeHandlerRegistrar
import cn.lordario.kilo.jetbrains.services.executeInitJavaScript
import cn.lordario.kilo.jetbrains.services.handleError
import cn.lordario.kilo.jetbrains.services.StorageService
import cn.lordario.kilo.jetbrains.utils.registerWebview
import cn.lordario.kilo.jetbrains.utils.sendToWebview
import cn.lordario.kilo.jetbrains.utils.showErrorBalloon
import cn.lordario.kilo.jetbrains.utils.showInfoBalloon
import cn.lordario.kilo.jetbrains.utils.updateThemeToBrowser

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.jcef.JBCefApp
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery

import java.awt.BorderLayout
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

import kotlin.io.path.name
import kotlin.io.path.writeText

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.cef.browser.CefBrowser
import org.cef.handler.CefLoadHandlerAdapter

/**
 * queryMap is used only when the page reports "mounted": its entries become the query string of
 * the first route sent back.
 */
class SettingsPanel(val project: Project, val queryMap: Map<String, String>? = null) : Disposable {
    private val logger = Logger.getInstance(SettingsPanel::class.java)
    /**
     * Null when JCEF is unsupported or after dispose, so the message handlers reach it through
     * ?.let and then do nothing.
     */
    private var browser: JBCefBrowser? = null
    /**
     * rulesManager and memoryManager are created only alongside the browser. handleMessage is
     * reached only through that browser's JS query, so the !! uses in the handlers assume that
     * path.
     */
    private var rulesManager: RulesManager? = null
    /**
     * Unlike the other managers, the RAG manager needs no browser and always exists.
     */
    private val ragManager = RagManager()
    private var memoryManager: MemoryManager? = null
    var panel: JPanel? = null

    /**
     * Application-wide key/value store; it holds the "UserRule" text saved by updateUserRule.
     */
    private val props = PropertiesComponent.getInstance()

    init {
        panel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            alignmentX = JComponent.LEFT_ALIGNMENT
            if (JBCefApp.isSupported()) {
                // 创建浏览器控件
                browser = createBrowser()
                // browser was assigned on the line above, so !! here cannot meet null.
                rulesManager = RulesManager(project, browser!!)
                memoryManager = MemoryManager(project, browser!!)
                add(browser!!.component, BorderLayout.CENTER)
            } else {
                // Without JCEF the panel shows only this label and no messages are ever handled.
                add(JLabel("JCEF is not supported on this platform."))
            }
        }
    }

    /**
     * Nulling the field makes later ?.let calls no-ops. A coroutine already running handleMessage
     * still holds its own jb reference.
     */
    override fun dispose() {
        browser?.dispose()
        browser = null
    }

    private fun createBrowser(): JBCefBrowser {
        // Uses windowed (not off-screen) rendering and enables the DevTools context menu item.
        val browser = JBCefBrowser.createBuilder()
            .setOffScreenRendering(false)
            .setEnableOpenDevToolsMenuItem(true)
            .build()
        registerWebview(project, browser)

        val client = browser.jbCefClient // 设置 LifeSpanHandler 和 RequestHandler
        client.addLifeSpanHandler(CustomLifeSpanHandler(), browser.cefBrowser)
        client.addRequestHandler(CustomerRequestHandler(), browser.cefBrowser)
        registerAppSchemeHandler()

        // The query must exist before the load handler below, because that handler passes it to
        // executeInitJavaScript on every load.
        val jsQuery = JBCefJSQuery.create(browser)
        // The handler returns null at once. Each message gets a fresh scope on the IO dispatcher,
        // so messages run concurrently, their order is not kept, and a throw ends only that
        // message's coroutine.
        jsQuery.addHandler { msg ->
            CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
                handleMessage(msg, browser, jsQuery)
            }
            null
        }

        client.addLoadHandler(object : CefLoadHandlerAdapter() {
            override fun onLoadingStateChange(
                browser: CefBrowser,
                isLoading: Boolean,
                canGoBack: Boolean,
                canGoForward: Boolean
            ) {
                // Fires each time a load finishes, including reloads, so the init script and the
                // current theme are reapplied every time.
                if (!isLoading) {
                    executeInitJavaScript(browser, jsQuery)
                    onThemeChanged()
                }
            }
        }, browser.cefBrowser)

        // The URL is loaded last, after all handlers are attached, so the first load already
        // triggers the init script.
        browser.loadURL(rulesWebViewUrl)
        return browser
    }

    private fun registerAppSchemeHandler() {
        // 统一通过 SchemeHandlerRegistrar 进行注册
        SchemeHandlerRegistrar.ensureRegistered()
    }

    private fun onThemeChanged() = browser?.let { updateThemeToBrowser(it) }

    /**
     * Joins relative onto base and returns it only if it stays under base. Example: root /p/rules
     * with "a/b.md" gives /p/rules/a/b.md. "../x.md" normalises to /p/x.md, and an absolute
     * "/etc/x" resolves to itself; both give null. startsWith compares whole path components, so
     * /p/rules2 does not count as under /p/rules.
     */
    private fun resolveWithin(base: Path, relative: String): Path? {
        val root = base.toAbsolutePath().normalize()
        val resolved = root.resolve(relative).normalize()
        return if (resolved.startsWith(root)) resolved else null
    }

    fun sendRouteMessage(page: String) {
        // Sends only while the browser exists, and to this page only: the chat page keeps its route.
        browser?.let {
            sendToWebview(Route("route", page), it)
        }
    }

    /**
     * Does nothing when JCEF is unsupported, because memoryManager is then null.
     */
    fun refreshMemory() {
        memoryManager?.sendMemories()
    }

    /**
     * Runs on an IO thread. Blank input is ignored, but malformed JSON or a missing "command"
     * throws. A missing requestId becomes "", and an unknown command falls through without a
     * reply. Most replies go through the project; a few use jb directly.
     */
    private fun handleMessage(raw: String?, jb: JBCefBrowser, q: JBCefJSQuery) {
        if (raw.isNullOrBlank()) return
        val json = JsonParser.parseString(raw).asJsonObject
        val command = json.get("command").asString
        val requestId = json["requestId"]?.asString ?: ""
        logger.debug("command=$command id=$requestId raw=$raw")
        when (command) {
            "postDeleteRag" -> {
                // payload.kb_project_id must be present; if it is missing the access throws and no
                // reply is sent.
                val projectId = json["payload"].asJsonObject["kb_project_id"].asString
                val success = ragManager.deleteKnowledgeBase(projectId)
                sendToWebview(GetResponse("${command}Response", mapOf("success" to success), requestId), project)
                return
            }

            "getRuleEpList" -> {
                // Always asks for type 1.
                val data = coderiderClient.getRuleEpList(type = 1)
                sendToWebview(GetResponse("${command}Response", data, requestId), project)
                return
            }

            "ruleChange" -> {
                val cfg = json["config"].asJsonObject
                // Any other type value changes nothing, but the rule list below is still resent.
                when (cfg["type"].asString) {
                    "delete" -> rulesManager!!.deleteRule(cfg)
                    "add" -> rulesManager!!.addRule(cfg)
                    "edit" -> rulesManager!!.editRule(cfg)
                }
                // Resends the rule file list after every change so the page reflects the disk.
                rulesManager!!.sendRulesFiles()
                // The VFS refresh and the focus request are UI work, so they are posted to the
                // event thread. The nullable chain skips focusing if the tool window or its
                // selected content is absent.
                ApplicationManager.getApplication().invokeLater {
                    VirtualFileManager.getInstance().syncRefresh()
                    // 聚焦到对话窗口
                    val tw = ToolWindowManager.getInstance(project).getToolWindow("CodeRider-Kilo")
                    tw?.contentManager?.selectedContent?.component?.requestFocusInWindow()
                }
                return
            }

            "openRuleFile" -> {
                val cfg = json["config"].asJsonObject
                val ruleName = cfg["ruleName"]?.asString ?: return
                // Falls back to 3 when the page omits the type. The file name is ruleName, "_",
                // the mapped suffix and ".md". A type missing from RULE_TYPE_TO_FILE puts "null"
                // in the name, so the file is then not found.
                val ruleActiveType =
                    cfg["ruleActiveType"]?.asInt ?: 3
                val file =
                    resolveWithin(rulesManager!!.rulesRoot, "${ruleName}_${RULE_TYPE_TO_FILE[ruleActiveType]}.md")
                // A name that leaves the rules root (null) and a missing file both end in the
                // not-found balloon.
                if (file != null && Files.exists(file)) {
                    browser?.let { browser -> showInfoBalloon(browser, getMessage("rules.open.file.hint.settings.exit")) }
                    rulesManager!!.tryOpenFile(file)
                } else {
                    browser?.let { browser ->
                        showErrorBalloon(
                            browser,
                            String.format(getMessage("rules.open.file.not.found"), ruleName)
                        )
                    }
                }
                return
            }

            "routed" -> {
                // 已在目标路由：同步规范资源列表并刷新认证与 RAG 配置
                val page = json["page"]?.asString ?: return
                // Only the /modelConfig route triggers the refresh below; any other page is
                // ignored.
                if (page != "/modelConfig") {
                    return
                }
                // 1) 刷新规范资源下拉
                ApplicationManager.getApplication().executeOnPooledThread {
                    rulesManager!!.sendRulesFiles()
                }
                // 2) 推送认证和 RAG 配置
                val cfg = CockpitConfiguration.getInstance().state
                if (browser == null) {
                    return
                }
                // Throws if userId is not configured, and the RAG config is then not sent. A
                // missing userName is sent as "".
                sendToWebview(
                    CoderiderAuth(
                        status = AuthStatus(
                            true,
                            cfg.coderiderServerHost,
                            cfg.gitlabHost,
                            cfg.userId!!,
                            cfg.userName ?: "",
                        )
                    ), project
                )
                sendToWebview(RagConfig(CockpitConfiguration.getInstance().selectedRags), project)
                return
            }

            "getIdeCommandById" -> {
                // The whole raw message is decoded into the generic wrapper. The TypeToken keeps
                // the payload's generic type, which a plain class literal would erase.
                val data = Gson().fromJson<PostIdeRequest<CoderiderClient.GetIdeCommandRequest>>(
                    raw,
                    object : TypeToken<PostIdeRequest<CoderiderClient.GetIdeCommandRequest>>() {}.type
                )
                val payload = coderiderClient.getIdeCommandById(data.payload)
                sendToWebview(GetResponse("${command}Response", payload, requestId), project)
                return
            }

            "getIdeCommandList" -> {
                val data = Gson().fromJson<PostIdeRequest<GetCommandsRequest>>(
                    raw, object : TypeToken<PostIdeRequest<GetCommandsRequest?>?>() {}.type
                )
                val payload = coderiderClient.getIdeCommandList(data.payload)
                // The list is wrapped under a "data" key, unlike the other command replies.
                sendToWebview(GetResponse("${command}Response", mapOf("data" to payload), requestId), project)
                return
            }

            "postCancelRag" -> {
                val projectId = json["payload"].asJsonObject["kb_project_id"].asString
                // Cancelling sends no reply to the page.
                ragManager.terminateKnowledgeBase(projectId)
                return
            }

            "postCreateRag" -> {
                // The payload object maps straight onto KnowledgeBaseCreateReq fields by name.
                val req = Gson().fromJson(
                    json["payload"], KnowledgeBaseCreateReq::class.java
                )
                val success = ragManager.createKnowledgeBase(req)
                sendToWebview(GetResponse("${command}Response", mapOf("success" to success), requestId), project)
                return
            }

            "postUserMemory" -> {
                memoryManager!!.postUserMemory(json)
                return
            }

            "getItem", "removeItem", "setItem" -> {
                // Storage commands are handed over as the raw text; after dispose they are dropped
                // silently.
                browser?.let {
                    StorageService.handleWebviewMessage(raw, it, project)
                }
                return
            }

            "updateUserRAGConfig" -> {
                // Replaces the whole selection with config.availableKnowledgeBases, and no reply
                // is sent.
                CockpitConfiguration.getInstance().selectedRags = Gson().fromJson(
                    json["config"].asJsonObject["availableKnowledgeBases"],
                    object : TypeToken<List<RagSelectItem>>() {}.type
                )
                return
            }

            "postIdeCommandCreate" -> {
                try {
                    // The return inside run leaves handleMessage itself, so the return after the
                    // catch is reached only when an error was reported.
                    run {
                        val data =
                            Gson().fromJson<PostIdeRequest<PostIdeCommandCreateRequest>>(
                                raw,
                                object : TypeToken<PostIdeRequest<PostIdeCommandCreateRequest?>?>() {}.type
                            )
                        val payload = coderiderClient.postIdeCommandCreate(
                            data.payload
                        )
                        sendToWebview(GetResponse("${command}Response", payload, requestId), project)
                        return
                    }
                } catch (error: Throwable) {
                    browser?.let {
                        // Failures are sent back through handleError with the same command and
                        // requestId, so the page's pending request still gets an answer.
                        handleError(it, command, requestId, errMsg = error.message)
                    }
                }
                return
            }

            "getUserMemories" -> {
                memoryManager!!.sendMemories()
                return
            }

            "syncMemoryToCloud" -> {
                memoryManager!!.syncMemoryToCloud()
                return
            }

            "putIdeCommandUpdate" -> {
                // This branch has no try, so a failed call ends the coroutine and the page gets no
                // reply.
                run {
                    val dataObj =
                        Gson().fromJson<PostIdeRequest<PutIdeCommandUpdateRequest>>(
                            raw,
                            object : TypeToken<PostIdeRequest<PutIdeCommandUpdateRequest?>?>() {}.type
                        )
                    val payload = coderiderClient.putIdeCommandUpdate(
                        dataObj.payload
                    )
                    sendToWebview(
                        GetResponse("${command}Response", payload, requestId),
                        project
                    )
                    return
                }
            }

            "updateUserRule" -> {
                val userRule = json["config"].asJsonObject["userRule"].asString
                // Length is counted in UTF-16 chars. Text over RULE_LIMIT is neither stored nor
                // uploaded.
                if (userRule.length > RULE_LIMIT) {
                    browser?.let { browser ->
                        showErrorBalloon(
                            browser,
                            getMessage("rules.user.update.too_long"),
                        )
                    }
                    return
                }
                // Stored locally before the upload, so the local value stays even if the upload
                // fails. With "" as the default, an empty rule removes the key instead of storing
                // it.
                props.setValue("UserRule", userRule, "")
                try {
                    coderiderClient.postUpsertRulePersonal(userRule)
                    browser?.let { showInfoBalloon(it, getMessage("rules.user.update.success")) }
                } catch (e: Throwable) {
                    browser?.let { showErrorBalloon(it, getMessage("rules.user.update.failed")) }
                }
                // 刷新虚拟文件系统
                ApplicationManager.getApplication().invokeLater {
                    VirtualFileManager.getInstance().syncRefresh()
                }
                return
            }

            "getRuleEp" -> {
                // Here the payload is a plain string id, not an object.
                val id = json["payload"].asString
                try {
                    val data = coderiderClient.getRuleEp(id)
                    sendToWebview(GetResponse("${command}Response", data, requestId), project)
                } catch (e: Throwable) {
                    browser?.let {
                        showErrorBalloon(
                            it, String.format(getMessage("rules.download.failed"), id) + "\n\n error:" + e.message
                        )
                    }
                }
                return
            }

            "getRagStatus" -> {
                try {
                    // Refreshes the RAG state first, so the reply carries the configuration just
                    // synced.
                    coderiderClient.syncRagConfig()
                    sendToWebview(
                        GetResponse(
                            "${command}Response",
                            CockpitConfiguration.getInstance().rags,
                            requestId
                        ), project
                    )
                } catch (error: Throwable) {
                    browser?.let {
                        handleError(it, command, requestId, errMsg = error.message)
                    }
                }
                return
            }

            "postUpdateRag" -> {
                val projectId = json["payload"].asJsonObject["kb_project_id"].asString
                val success = ragManager.updateKnowledgeBase(projectId)
                sendToWebview(GetResponse("${command}Response", mapOf("success" to success), requestId), project)
                return
            }

            "ruleFileConflictResponse" -> {
                // Writes a downloaded rule after the user settles a name clash, then opens it. Any
                // exception ends in the process-failed balloon.
                try {
                    val cfg = json["config"].asJsonObject
                    val action = cfg["action"].asString
                    val ruleName = cfg["ruleName"].asString
                    val ruleContent = cfg["ruleContent"].asString
                    val rulePath = cfg["rulePath"]?.asString ?: ""
                    val newRuleName = cfg["newRuleName"]?.asString
                    // Read as a string only so it can be echoed back if the conflict is raised
                    // again.
                    val ruleActiveType = cfg["ruleActiveType"]?.asString ?: ""
                    // 如果为空的话，默认为根目录
                    val targetDir = if (rulePath.isBlank()) {
                        rulesManager!!.rulesRoot
                    } else {
                        // A path that escapes the rules root throws here and ends in the failure
                        // balloon below.
                        resolveWithin(rulesManager!!.rulesRoot, rulePath)
                            ?: throw IllegalArgumentException("Invalid rule path: $rulePath")
                    }
                    // Does nothing if the directory already exists.
                    Files.createDirectories(targetDir)

                    // 在 rename 模式下，如果新的规则名不为空，则使用新的规则名
                    val finalRuleName = if (action == "rename" && !newRuleName.isNullOrBlank()) {
                        newRuleName
                    } else {
                        ruleName
                    }

                    // Example: rename with newRuleName "team" writes team.md. Any other action, or
                    // a blank new name, keeps ruleName.
                    val ruleFileName = "$finalRuleName.md"
                    val targetFile = resolveWithin(targetDir, ruleFileName)
                        ?: throw IllegalArgumentException("Invalid rule name: $finalRuleName")

                    // 如果是rename模式且选择了新文件名，需要再次检查新文件名是否存在
                    if (action == "rename" && !newRuleName.isNullOrBlank()) {
                        if (Files.exists(targetFile)) {
                            browser?.let { browser ->
                                showErrorBalloon(
                                    browser,
                                    String.format(
                                        getMessage("rules.download.file.exists"),
                                        ruleFileName
                                    )
                                )
                            }
                            // 再次发送冲突信息，让用户重新选择
                            val conflictInfo = mapOf(
                                "type" to "ruleFileConflict",
                                "config" to mapOf(
                                    "ruleName" to ruleName,
                                    "ruleContent" to ruleContent,
                                    "rulePath" to rulePath,
                                    "existingFileName" to ruleFileName,
                                    "ruleActiveType" to ruleActiveType,
                                )
                            )

                            // The conflict is raised again on this browser so the user can pick
                            // another name; nothing is written.
                            sendToWebview(conflictInfo, jb)
                            return
                        }
                    }
                    // Creates the file or truncates an existing one.
                    targetFile.writeText(ruleContent, StandardCharsets.UTF_8)
                    browser?.let { browser ->
                        showInfoBalloon(
                            browser,
                            String.format(getMessage("rules.download.${action.let { if (it == "overwrite") it else "" }}.success"), targetFile.name)
                        )
                    }
                    rulesManager!!.tryOpenFile(targetFile)
                } catch (ex: Exception) {
                    // Catches Exception only, so an Error thrown here skips the rule-list refresh
                    // below.
                    ex.printStackTrace()
                    browser?.let { browser ->
                        showErrorBalloon(
                            browser,
                            String.format(
                                getMessage("rules.download.process.failed"),
                                ex.message ?: "Unknown error"
                            )
                        )
                    }
                }
                // Runs whether the write succeeded or failed, but not on the early return for a
                // repeated conflict.
                rulesManager!!.sendRulesFiles()
                ApplicationManager.getApplication().invokeLater {
                    VirtualFileManager.getInstance().syncRefresh() // 刷新虚拟文件系统
                }
                return
            }

            "mounted" -> {
                run {
                    // Joins entries as key=value with "&" and no URL encoding. Example:
                    // {tab=rules, id=3} gives "/modelConfig?tab=rules&id=3"; a null or empty map
                    // gives "/modelConfig?".
                    val params = StringBuilder()
                    queryMap?.forEach {
                        if (params.isNotEmpty()) params.append("&")
                        params.append("${it.key}=${it.value}")
                    }
                    sendToWebview(Route("route", "/modelConfig?$params"), jb)
                    return
                }
            }

            "downloadRuleTemplate" -> {
                val config = json["config"].asJsonObject
                rulesManager!!.downloadRuleTemplate(config)
                return
            }

            "deleteIdeCommand" -> {
                val request = Gson().fromJson<PostIdeRequest<DeleteIdeCommandRequest>>(
                    raw,
                    object : TypeToken<PostIdeRequest<DeleteIdeCommandRequest?>?>() {}.type
                )
                val payload = coderiderClient.deleteIdeCommand(
                    request.payload
                )
                sendToWebview(GetResponse("${command}Response", payload, requestId), project)
                return
            }

            "postRename" -> {
                // The whole payload object is passed on, not just a project id.
                val projectId = json["payload"].asJsonObject
                val success = ragManager.renameKnowledgeBase(projectId)
                sendToWebview(GetResponse("${command}Response", mapOf("success" to success), requestId), project)
                return
            }

            "syncMemoryFromCloud" -> {
                // The result is not acknowledged here; any update is left to the memory manager.
                memoryManager!!.syncMemoryFromCloud()
                return
            }

        }
    }
}
