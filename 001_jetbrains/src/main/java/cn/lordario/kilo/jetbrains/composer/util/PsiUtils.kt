package cn.lordario.kilo.jetbrains.composer.util

import cn.lordario.kilo.jetbrains.composer.ClineIgnoreController

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.elementType

class PsiUtils {

    companion object {
        /**
         * Compared with the string form of each element type. Matching elements contribute their
         * full text, bodies included.
         */
        private val methodCallNameSet = setOf(
            "CLASS",
            "METHOD",

            "JS:CLASS",
            "JS:FUNCTION_DECLARATION",

            "FUN",

            "Py:CLASS_DECLARATION",
            "Py:FUNCTION_DECLARATION",
            // ...add more if needed
        )

        /**
         * Parse source code for definitions and return the definitions as String.
         *
         * @param dirPath The path to the directory containing the code files to parse.
         * @param project The project to which the code files belong.
         * @param ignoreController The controller for ignoring files (optional).
         * @return The definitions parsed from the code files.
         */
        suspend fun parseSourceCodeForDefinitions(
            dirPath: String, ignoreController: ClineIgnoreController? = null, project: Project
        ): String {
            // The PSI and VFS lookups below need a read action.
            return ApplicationManager.getApplication().runReadAction(Computable {
                val vf = LocalFileSystem.getInstance().findFileByPath(dirPath)
                if (vf?.isDirectory == true) {
                    // Only direct children are read; subdirectories are skipped, and
                    // ignoreController can exclude files.
                    val files = vf.children.filter {
                        !it.isDirectory && (ignoreController == null || ignoreController.validateAccess(it.path))
                    }.mapNotNull { PsiManager.getInstance(project).findFile(it) }

                    if (files.isEmpty()) {
                        return@Computable "No valid files found in directory `$dirPath`"
                    }

                    // A class and its methods both match, so a method's text appears inside the
                    // class text and again on its own.
                    val definitions = files.flatMap { file ->
                        PsiTreeUtil.collectElements(file) { element ->
                            methodCallNameSet.contains(element.elementType.toString())
                        }.mapNotNull { it.text }
                    }

                    return@Computable "Definitions in `$dirPath`:\n${definitions.joinToString("\n")}"
                }

                // Also returned when the path resolves to a file rather than a directory.
                return@Computable "This directory does not exist or you do not have permission to access it."
            })
        }
    }
}
