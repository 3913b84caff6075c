/*
 * Pairs a browser viewport size with a headless flag, and supplies a default setting plus a table
 * of named viewport presets whose labels show their dimensions.
 */
package cn.lordario.kilo.jetbrains.composer.dto

/**
 * 浏览器设置，定义展示视口和是否使用无头浏览器
 *
 * @property viewport 浏览器视口尺寸
 * @property headless 是否使用无头浏览器（true：无界面，false：显示浏览器窗口）
 */
data class BrowserSettings(
    val viewport: Viewport,
    val headless: Boolean
) {
    companion object {
        /**
         * Headless by default, with the same 900 and 600 dimensions as the "Small Desktop" preset.
         */
        val DEFAULT: BrowserSettings = BrowserSettings(
            viewport = Viewport(900, 600),
            headless = true
        )

        // 视口预设
        val VIEWPORT_PRESETS = mapOf(
            "Large Desktop (1280x800)" to Viewport(1280, 800),
            "Small Desktop (900x600)" to Viewport(900, 600),
            "Tablet (768x1024)" to Viewport(768, 1024),
            "Mobile (360x640)" to Viewport(360, 640)
        )
    }
}
