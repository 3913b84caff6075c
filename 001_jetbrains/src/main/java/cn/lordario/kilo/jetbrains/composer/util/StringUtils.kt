package cn.lordario.kilo.jetbrains.composer.util

fun String?.unescapeHtml(): String? {
    // Null yields null; "&amp;lt;" becomes "&lt;", never "<".
    return this?.replace("&lt;", "<")
        ?.replace("&gt;", ">")
        ?.replace("&quot;", "\"")
        ?.replace("&apos;", "'")
        ?.replace("&amp;", "&")// 必须最后处理，防止 &amp; 被错误还原
}
