package cn.lordario.kilo.jetbrains.common

import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle

/*
 * Texts and prompts, from the bundles under messages/. Chinese texts are used when the default
 * locale's language is Chinese, English ones otherwise. Texts that take arguments are
 * java.util.Formatter patterns (%s), as the callers pass them to String.format.
 */

private const val MESSAGE_BUNDLE = "messages.CodeRiderBundle"
private const val CHAT_PROMPT_BUNDLE = "messages.ChatPromptBundle"
private const val INLINE_PROMPT_BUNDLE = "messages.InlinePromptBundle"
private const val COMPOSER_PROMPT_BUNDLE = "messages.ComposerPromptBundle"

private object BundleLoader

private fun isChinese(): Boolean = Locale.getDefault().language == Locale.CHINESE.language

private fun bundleLocale(): Locale = if (isChinese()) Locale.SIMPLIFIED_CHINESE else Locale.ROOT

/**
 * A missing key gives "!key!", so it shows up where the text should be.
 */
private fun lookup(bundleName: String, key: String): String {
    return try {
        ResourceBundle.getBundle(
            bundleName,
            bundleLocale(),
            BundleLoader::class.java.classLoader,
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES),
        ).getString(key)
    } catch (e: MissingResourceException) {
        "!$key!"
    }
}

/**
 * The text for key; with args, the text formatted with them.
 */
fun getMessage(key: String, vararg args: Any?): String {
    val text = lookup(MESSAGE_BUNDLE, key)
    return if (args.isEmpty()) text else String.format(text, *args)
}

/**
 * The language of the texts: "zh-CN" or "en".
 */
fun getLocaleStr(): String = if (isChinese()) Locale.SIMPLIFIED_CHINESE.toLanguageTag() else Locale.ENGLISH.toLanguageTag()

/**
 * Prompts of the chat and of the editor commands.
 */
fun getPrompt(key: String): String = lookup(CHAT_PROMPT_BUNDLE, key)

/**
 * Prompts of the edits streamed into an editor. The same key may be in the getPrompt bundle with
 * other arguments.
 */
fun getInlinePrompt(key: String): String = lookup(INLINE_PROMPT_BUNDLE, key)

/**
 * Prompts of the agent.
 */
fun getComposerPrompt(key: String): String = lookup(COMPOSER_PROMPT_BUNDLE, key)
