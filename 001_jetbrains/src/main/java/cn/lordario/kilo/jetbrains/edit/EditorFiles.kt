package cn.lordario.kilo.jetbrains.edit

import cn.lordario.kilo.jetbrains.common.Logger
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import java.io.File

private val logger = Logger.getInstance("EditorFiles")

/**
 * A path as given, or relative to the project folder.
 */
private fun resolvePath(project: Project, path: String): File {
    val file = File(path)
    if (file.isAbsolute) return file
    return project.basePath?.let { File(it, path) } ?: file
}

private fun openTextEditor(project: Project, file: VirtualFile): Editor? =
    FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file), true)

/**
 * Opens the file (absolute, or relative to the project) and returns its text editor; null when
 * there is no such file. Runs on the EDT.
 */
fun openFileInEditor(project: Project, path: String): Editor? {
    val file = LocalFileSystem.getInstance().refreshAndFindFileByPath(resolvePath(project, path).path) ?: return null
    return openTextEditor(project, file)
}

fun fileExists(path: String): Boolean = File(path).isFile

/**
 * The path of the test file for a source file, next to the tests of its language: src/main/...
 * becomes src/test/... with a "Test" suffix for JVM languages; Python gets a "test_" prefix, Go a
 * "_test" suffix, JavaScript and TypeScript a ".test" part, others a "Test" suffix beside the
 * source. A source that is already a test file is kept as it is.
 */
fun testFilePathFor(codePath: String): String {
    val file = File(codePath)
    val name = file.nameWithoutExtension
    val ext = file.extension
    val dir = file.parent ?: ""
    val testName = when (ext.lowercase()) {
        "py" -> if (name.startsWith("test_")) name else "test_$name"
        "go" -> if (name.endsWith("_test")) name else "${name}_test"
        "js", "jsx", "ts", "tsx", "mjs", "cjs" -> if (name.endsWith(".test") || name.endsWith(".spec")) name else "$name.test"
        else -> if (name.endsWith("Test") || name.endsWith("Tests")) name else "${name}Test"
    }
    val testDir = when {
        dir.contains("/src/main/") -> dir.replaceFirst("/src/main/", "/src/test/")
        dir.endsWith("/src/main") -> dir.removeSuffix("/src/main") + "/src/test"
        else -> dir
    }
    val fileName = if (ext.isEmpty()) testName else "$testName.$ext"
    return if (testDir.isEmpty()) fileName else "$testDir/$fileName"
}

/**
 * Works out the test file path for the source file and hands it to onName; nothing is handed on
 * when no path can be made for it.
 */
fun createTestFileNameSafe(project: Project, file: VirtualFile, codePath: String, onName: (String) -> Unit) {
    val name = try {
        testFilePathFor(resolvePath(project, file.path.ifEmpty { codePath }).path)
    } catch (e: Exception) {
        logger.warn("No test file name for $codePath", e)
        return
    }
    onName(name)
}

/**
 * Creates the file (and its folders) empty and opens it. Runs on the EDT.
 */
fun createNewFileEditor(project: Project, path: String): Editor? {
    val target = resolvePath(project, path)
    val file = ApplicationManager.getApplication().runWriteAction(Computable<VirtualFile?> {
        try {
            val dir = VfsUtil.createDirectoryIfMissing(target.parent) ?: return@Computable null
            dir.findChild(target.name) ?: dir.createChildData(project, target.name)
        } catch (e: Exception) {
            logger.warn("Cannot create $path", e)
            null
        }
    }) ?: return null
    return openTextEditor(project, file)
}

/**
 * Opens an in-memory copy of an existing file, for writing a new version of it that is shown
 * against the file afterwards. Runs on the EDT.
 */
fun createTemporaryVirtualFileAndOpen(project: Project, path: String): Editor? {
    val original = LocalFileSystem.getInstance().refreshAndFindFileByPath(resolvePath(project, path).path) ?: return null
    val text = String(original.contentsToByteArray(), original.charset)
    return openTextEditor(project, LightVirtualFile(original.name, original.fileType, text))
}
