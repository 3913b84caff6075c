/*
 * Holds one proposed change in memory: original and edited text, target path, edit kind and
 * optional accept and reject actions. All fields are mutable so the file system can refresh an
 * existing instance in place.
 */
package cn.lordario.kilo.jetbrains.composer.service.diff

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypes
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile

/**
 * 用于在 Diff 编辑器中打开的内存虚拟文件，文件类型固定为纯文本
 */
class DiffVirtualFile(
    var filePath: String,
    var originText: String,
    var editedText: String,
    var displayName: String,
    var diffFileType: FileType = FileTypes.PLAIN_TEXT,
    var editType: EditType = EditType.MODIFY,
    var vf: VirtualFile? = null,
    var hideButton: Boolean = false,
    // 文件是否处理完成
    var isFinished: Boolean = true,
    // 接收变更回调按钮事件
    var acceptCallback: (() -> Unit)? = null,
    // 回滚变更回调按钮事件
    var rejectCallback: (() -> Unit)? = null,
) : LightVirtualFile(displayName, FileTypes.PLAIN_TEXT, "") {
    /**
     * Drops only the last extension, so "Main.kt" shows as "Main" and "a.b.txt" as "a.b"; a name
     * without a dot is kept whole.
     */
    override fun getName(): String {
        return displayName.substringBeforeLast(".")
    }
    // 打开时使用纯文本类型
    override fun getFileType(): FileType = FileTypes.PLAIN_TEXT

    // 视图上不可编辑
    override fun isWritable(): Boolean = false
}
