/*
 * Turns data URLs into base64 image ContentBlocks and defines the lock marker that formatFilesList
 * puts before ignored paths.
 */
@file:JvmName("ResponseUtilKt")

package cn.lordario.kilo.jetbrains.composer.prompts

import cn.lordario.kilo.jetbrains.composer.dto.ContentBlock
import cn.lordario.kilo.jetbrains.composer.dto.ImageSource

fun formatImagesIntoBlocks(images: List<String>?): List<ContentBlock> {
    if (images == null) {
        return emptyList()
    }
    return images.map { dataUrl ->
        val parts = dataUrl.split(",")
        // Expects "data:<mime>;base64,<data>": "data:image/png;base64,AAA" gives "AAA" and
        // "image/png"; a URL without a comma throws.
        val base64 = parts[1]
        val mimeType = parts[0].split(":")[1].split(";")[0]
        ContentBlock(type = "image", source = ImageSource(type = "base64", media_type = mimeType, data = base64))
    }
}

const val LOCK_TEXT_SYMBOL = "\uD83D\uDD12"
