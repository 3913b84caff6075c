/*
 * Holds a tree of files, each node with its depth, children and parent, and renders it as indented
 * text, as JSON or as a bracketed string. Children join a parent only through the parent
 * constructor, and equality, hashing and printing walk down through children but never up to the
 * parent.
 */
package cn.lordario.kilo.jetbrains.composer.util

import com.google.gson.Gson
import java.io.File

data class FileNode(
    val file: File,
    val depth: Int = 0,
    val children: MutableList<FileNode> = mutableListOf(),
    val parent: FileNode? = null,
    var allChildrenIncluded: Boolean = false
) {
    // Creates a child one level below the parent and registers it with the parent.
    constructor(file: File, parent: FileNode) : this(file, parent.depth + 1, parent = parent) {
        parent.children.add(this)
    }

    // The parent is left out here, as it refers back to this node through its children.
    override fun toString(): String =
        "FileNode(file=$file, depth=$depth, children=$children, parent=${parent?.file}, allChildrenIncluded=$allChildrenIncluded)"

    /**
     * The parent is left out, since hashing it would recurse back into this node through its
     * children.
     */
    override fun hashCode(): Int = listOf(file, depth, children, allChildrenIncluded).hashCode()

    override fun equals(other: Any?): Boolean =
        this === other || other is FileNode && file == other.file && depth == other.depth &&
            children == other.children && allChildrenIncluded == other.allChildrenIncluded

    fun fmt(prefix: String = "", isRoot: Boolean = true, isLast: Boolean = true): String {
        val s = StringBuilder()
        if (!isRoot) {
            s.append(prefix + if (isLast) "└── " else "├── ")
        }
        s.append(file.name + (if (file.isDirectory) "/" else "")).append('\n')
        if (children.isNotEmpty()) {
            // Children of the root keep the prefix unchanged, and entries below a non-last entry
            // get a vertical bar. For example, src holding a.kt and b.kt prints as src/, then ├──
            // a.kt, then └── b.kt.
            val newPrefix = if (isRoot) prefix else prefix + if (isLast) "    " else "│   "
            children.forEachIndexed { index, child ->
                s.append(child.fmt(newPrefix, false, index == children.size - 1))
            }
        }
        return s.toString()
    }

    fun dict(): Any {
        // Anything that is not a regular file and has no children, such as an empty directory,
        // becomes its name with a slash.
        return if (file.isFile) {
            file.name
        } else if (children.isEmpty()) {
            file.name + "/"
        } else {
            mapOf(file.name + "/" to children.map { it.dict() })
        }
    }

    fun json(): String = Gson().toJson(dict())

    fun huffman(): String {
        val s = StringBuilder()
        s.append(file.name)
        if (file.isDirectory) {
            s.append('(')
            val childrenStr = children.joinToString(",") { it.huffman() }
            s.append(childrenStr)
            // A node whose children were not all collected ends with an ellipsis, as in
            // src(a.kt,...), or src(...) when none were kept.
            if (!allChildrenIncluded) {
                s.append(if (childrenStr.isNotEmpty()) "," else "")
                s.append("...")
            }
            s.append(')')
        }
        return s.toString()
    }
}
