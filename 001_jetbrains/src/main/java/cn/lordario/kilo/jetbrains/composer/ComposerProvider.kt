package cn.lordario.kilo.jetbrains.composer

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File

/** 展示 diff 的最长时间 */
val presentDiffMaxTime = 5000L

/**
 * 在编辑器中打开文件
 */
fun File.openInEditor(project: Project) {
    // Refresh first so a file just written to disk is found.
    val vFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(this) ?: return
    // Opening an editor must run on the UI thread, so it is queued.
    ApplicationManager.getApplication().invokeLater {
        FileEditorManager.getInstance(project).openFile(vFile, true)
    }
}
