package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineMessage
import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import cn.lordario.kilo.jetbrains.composer.dto.ContentBlock
import cn.lordario.kilo.jetbrains.composer.event.EventEmitter
import cn.lordario.kilo.jetbrains.composer.event.RooCodeEventName
import cn.lordario.kilo.jetbrains.composer.event.TaskEvent
import cn.lordario.kilo.jetbrains.composer.prompts.ResponseUtil
import cn.lordario.kilo.jetbrains.composer.service.FileDiff
import cn.lordario.kilo.jetbrains.composer.service.diff.DiffViewProvider
import cn.lordario.kilo.jetbrains.composer.service.diff.DiffVirtualFile
import cn.lordario.kilo.jetbrains.composer.service.diff.DiffVirtualFileSystem
import cn.lordario.kilo.jetbrains.composer.service.diff.EditType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class Composer : EventEmitter<TaskEvent>() {

    // Upper bound in milliseconds for creating a checkpoint commit
    val checkPointGenerateMaxTime: Long

    suspend fun presentMultipleDiff(messageTs: Long, seeNewChangesSinceLastTaskCompletion: Boolean) {
        return withContext(Dispatchers.IO) {
            // Every early exit below releases the button first, so the caller's control is never
            // left held when no diff is shown.
            val messageIndex = composerMessages.indexOfFirst { it.ts == messageTs }
            if (messageIndex == -1) {
                logger.warn("Message not found")
                this@Composer.relinquishButton()
                return@withContext
            }
            val message = composerMessages[messageIndex]
            val hash = message.lastCheckpointHash
            if (hash.isNullOrBlank()) {
                logger.warn("No checkpoint hash found")
                this@Composer.relinquishButton()
                return@withContext
            }
            var lhsHash: String? = hash
            // With no earlier completion_result carrying a hash, lhsHash becomes null instead of
            // keeping the message's own hash.
            if (seeNewChangesSinceLastTaskCompletion) {
                composerMessages.subList(0, messageIndex).let {
                    val lastTaskCompletedMessage = it.lastOrNull { it.say == ClineSay.completion_result }
                    lhsHash = lastTaskCompletedMessage?.lastCheckpointHash
                }
            }
            var changedFiles = listOf<FileDiff>()
            try {
                runBlocking {
                    changedFiles = this@Composer.changedFiles(lhsHash, seeNewChangesSinceLastTaskCompletion, hash)
                }
            } catch (e: Exception) {
                logger.error("Failed to retrieve diff set", e)
                this@Composer.relinquishButton()
                return@withContext
            }
            if (changedFiles.isNullOrEmpty()) {
                logger.info("No changes found")
                this@Composer.notify(getMessage("composer.no_changes_found"))
                this@Composer.relinquishButton()
                return@withContext
            }
            changedFiles.forEach { fileDiff ->
                val type =
                    if (fileDiff.before.isBlank().not() && fileDiff.after.isBlank().not())
                        EditType.MODIFY
                    else if (fileDiff.after.isBlank().not()) EditType.CREATE
                    else EditType.DELETE

                val title = fileDiff.relativePath

                val vf = LocalFileSystem.getInstance().findFileByPath(fileDiff.absolutePath)
                val diffVirtualFile: DiffVirtualFile =
                    DiffVirtualFileSystem.getOrCreate(
                        fileDiff.absolutePath,
                        fileDiff.before,
                        fileDiff.after,
                        title,
                        vf?.fileType?: PlainTextFileType.INSTANCE,
                        type,
                        vf
                    )
                val application = ApplicationManager.getApplication()
                // Editors are opened on the UI thread while this loop runs on IO, so the button at
                // the end is released before the queued editors appear.
                application.invokeLater {
                    try {
                        project.service<DiffViewProvider>().showDiffEditor(diffVirtualFile)

                    } catch (e: Exception) {
                        logger.error("Failed to show diff editor", e)
                        return@invokeLater
                    }
                }
            }
            this@Composer.relinquishButton()
        }
    }

    /**
     * askOrSay is compared with the string form of ask and of say, so it only matches when passed
     * as a String equal to that name.
     */
    fun removeLastPartialMessageIfExistsWithType(type: String, askOrSay: Any) {
        val lastMessage = composerMessages.lastOrNull()
        if (lastMessage?.partial == true &&
            lastMessage.type == type &&
            (lastMessage.ask.toString() == askOrSay || lastMessage.say.toString() == askOrSay)
        ) {
            if (composerMessages.isNotEmpty()) {
                composerMessages.removeAt(composerMessages.lastIndex)
            }
            //需要更新状态
            saveClineMessages()
            sendStateToWebview()
        }
    }


    fun showNotificationForApprovalIfAutoApprovalEnabled(msg: String) {
    }

    /**
     * Records the span of message positions since the previous checkpoint, stored as strings; for
     * example, a previous checkpoint at 3 and this message at 7 give from "4" and to "7". The
     * message itself is never taken as its own previous checkpoint.
     */
    private fun populateCheckpointMetadata(message: ClineMessage, includeCompletionResults: Boolean = false) {
        // Find the most recent checkpoint for context
        val previousCheckpoints = composerMessages.filter {
            when (includeCompletionResults) {
                true -> it.say == ClineSay.checkpoint_saved ||
                    (it.say == ClineSay.completion_result && it.lastCheckpointHash != null)
                false -> it.say == ClineSay.checkpoint_saved
            }.let { filtered -> filtered && it != message }
        }

        val previousCheckpoint = previousCheckpoints.lastOrNull()
        val fromIndex = previousCheckpoint?.conversationHistoryIndex?.plus(1) ?: 0  // Message after last checkpoint (0 if first)
        val toIndex = message.conversationHistoryIndex ?: (composerMessages.size - 1)
        message.checkpoint = mapOf("from" to fromIndex.toString(), "to" to toIndex.toString())
    }

    /**
     * With checkpoints disabled this is a no-op and no message flags change.
     */
    suspend fun saveCheckpoint(isAttemptCompletionMessage: Boolean = false) {
        if(ComposerConfiguration.instance.enableCheckpoints.not()) {
            return
        }
        val checkPointGenerateMaxTime = this.checkPointGenerateMaxTime
        // Attempt to save checkpoint
        val commitHash = withTimeoutOrNull(checkPointGenerateMaxTime) {
            checkpointTracker.commit()
        }
        // The checked-out flags are cleared even when the commit failed or timed out.
        composerMessages.forEach {
            if (it.say == ClineSay.checkpoint_saved) {
                it.checkpointCheckedOut = false
            }
        }
        if (commitHash.isNullOrEmpty()) return
        // Only proceed with message operations if we have a valid commit hash
        if (!isAttemptCompletionMessage) {
            // Save the commit hash
            say(ClineSay.checkpoint_saved, commitHash)
            composerMessages.lastOrNull {
                it.say == ClineSay.checkpoint_saved
            }?.let {
                it.lastCheckpointHash = commitHash
                populateCheckpointMetadata(it)
                this.saveClineMessages()
            }
        } else { // Attempt completion message
            composerMessages.lastOrNull {
                it.say == ClineSay.completion_result || it.ask == ClineAsk.completion_result
            }?.let {
                it.lastCheckpointHash = commitHash
                populateCheckpointMetadata(it, true)
                this.saveClineMessages()
            }
        }
    }

    fun pushAdditionalToolFeedback(feedback: String?, images: List<String>? = null) {
        // Nothing is added when both feedback and images are empty.
        if (feedback.isNullOrEmpty() && images.isNullOrEmpty()) return
        val content = ResponseUtil.toolResult(
            "The user provided the following feedback:\n<feedback>\n$feedback\n</feedback>",
            images
        )
        // A String result becomes one text block, a list is appended as is, and any other result
        // adds nothing.
        if (content is String) {
            userMessageContent.add(ContentBlock("text", content))
        } else {
            @Suppress("UNCHECKED_CAST")
            userMessageContent.addAll(
                (content as? List<ContentBlock>)
                    ?: emptyList()
            )
        }
    }

    private fun addToClineMessages(message: ClineMessage) {
        // Remember the position of the message in the message list
        composerMessages.add(message)
        // The index equals the message's position in composerMessages, which
        // populateCheckpointMetadata relies on for its from and to values.
        message.conversationHistoryIndex = (composerMessages.size - 1)
        sendStateToWebview()
        try {
            emit(RooCodeEventName.Message)
        } catch (e: Throwable) {
            // Listener failures must not prevent the message from being saved
        }
        saveClineMessages()
    }

    companion object {

    }
}
