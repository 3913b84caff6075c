/*
 * Checks getMessage and getLocaleStr. Arguments fill in the text, and an unknown key comes back
 * wrapped in exclamation marks. The locale string follows Locale.getDefault, which the second test
 * changes and then restores in finally, so other tests keep the default locale.
 */
package cn.lordario.kilo.jetbrains.common

import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals

class BundlesTest {
    @Test
    fun `texts are formatted with their arguments and a missing key shows itself`() {
        assertEquals("No file was found for the rule \"a_chat\".", getMessage("rules.open.file.not.found", "a_chat"))
        assertEquals("!no.such.key!", getMessage("no.such.key"))
        assertEquals("en", getLocaleStr())
    }

    @Test
    fun `a Chinese default locale picks the Chinese texts`() {
        val before = Locale.getDefault()
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
        try {
            assertEquals("zh-CN", getLocaleStr())
            assertEquals("找不到规则“a_chat”的文件。", getMessage("rules.open.file.not.found", "a_chat"))
        } finally {
            Locale.setDefault(before)
        }
    }
}
