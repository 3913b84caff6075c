/*
 * Serves the chat's conversation operations over the ConversationStorage instance, which is
 * fetched anew on each call. The list payload maps stored conversations, sorted by createdAt
 * descending, to id and title pairs. The other calls delete one or all conversations, look one up
 * by id, or rename one in place and pass it to ChatHandler.putConversation.
 */
package cn.lordario.kilo.jetbrains.services

import cn.lordario.kilo.jetbrains.chat.ChatHandler
import cn.lordario.kilo.jetbrains.common.Conversation
import cn.lordario.kilo.jetbrains.config.ConversationStorage

import com.intellij.openapi.project.Project

object ConversationService {

    fun getConversationListPayload(): ConversationListPayload {
        val conversationStorage = ConversationStorage.getInstance()

        // Newest conversations first
        val displayItems = conversationStorage.conversations?.values
            ?.sortedByDescending { it.createdAt }
            ?.map { conversation ->
                ConversationDisplayItem(
                    conversationId = conversation.conversationId,
                    title = conversation.title
                )
            }

        // When storage holds no conversation map, the payload carries null rather than an empty
        // list.
        return ConversationListPayload(conversations = displayItems)
    }

    fun deleteConversation(conversationId: String) {
        ConversationStorage.getInstance().removeConversation(conversationId)
    }

    fun cleanAllConversations() {
        ConversationStorage.getInstance().removeAll()
    }

    fun getConversation(conversationId: String): Conversation? {
        return ConversationStorage.getInstance().conversations[conversationId]
    }

    fun updateConversationTitle(
        conversationId:String,
        title: String,
        project: Project
    ){
        val conversation = ConversationStorage.getInstance().conversations[conversationId]
        // Unknown ids are ignored, so nothing is changed or passed on.
        if(conversation !=null){
            conversation.title = title
            ChatHandler.putConversation(conversation)
        }
    }
}
