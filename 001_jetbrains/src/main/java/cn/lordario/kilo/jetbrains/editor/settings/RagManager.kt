package cn.lordario.kilo.jetbrains.editor.settings

import cn.lordario.kilo.jetbrains.client.KnowledgeBaseCreateReq
import cn.lordario.kilo.jetbrains.client.coderiderClient
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration

import com.google.gson.JsonObject

/**
 * The settings page's knowledge-base actions, done on the CodeRider server. Each returns whether
 * the server accepted it; the page reads the new state with getRagStatus.
 */
class RagManager {

    fun createKnowledgeBase(req: KnowledgeBaseCreateReq): Boolean = coderiderClient.createKnowledgeBase(req)

    fun updateKnowledgeBase(kbProjectId: String): Boolean = coderiderClient.updateKnowledgeBase(kbProjectId)

    fun terminateKnowledgeBase(kbProjectId: String): Boolean = coderiderClient.terminateKnowledgeBase(kbProjectId)

    fun renameKnowledgeBase(payload: JsonObject): Boolean = coderiderClient.renameKnowledgeBase(payload)

    /**
     * A deleted knowledge base also leaves the saved selection, so chat no longer asks for it.
     */
    fun deleteKnowledgeBase(kbProjectId: String): Boolean {
        val success = coderiderClient.deleteKnowledgeBase(kbProjectId)
        if (success) {
            val configuration = CockpitConfiguration.getInstance()
            configuration.selectedRags = configuration.selectedRags?.filter { it.kbProjectId != kbProjectId }
            configuration.rags = configuration.rags.filter { it.kbProjectId != kbProjectId }
        }
        return success
    }
}
