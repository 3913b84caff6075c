/*
 * Notification id, title and message, buildable from a poster response whose null title or content
 * becomes empty text.
 */
package cn.lordario.kilo.jetbrains.composer.dto

import cn.lordario.kilo.jetbrains.client.PosterStartResponse

data class Notification(val id: String, val title: String, val message: String) {
    constructor(poster : PosterStartResponse): this(poster.id.toString(), poster.posterTitle ?: "", poster.posterContent ?: "")

}
