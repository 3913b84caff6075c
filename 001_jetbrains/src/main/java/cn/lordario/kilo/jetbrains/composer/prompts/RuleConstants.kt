package cn.lordario.kilo.jetbrains.composer.prompts

/**
 * Most characters the personal rule may hold; the settings page refuses a longer one.
 */
const val RULE_LIMIT = 2000

/**
 * A project rule's active type, as the settings page sends it, to the suffix of its file name:
 * a rule "style" of type 0 is the file <project>/.coderider/rules/style_auto.md. The suffixes are
 * the ones the new_rule tool and the manual-rule list read: auto is always applied, chat and loom
 * only in that mode, manual only when the user picks the rule.
 */
val RULE_TYPE_TO_FILE: Map<Int, String> = mapOf(
    0 to "auto",
    1 to "chat",
    2 to "loom",
    3 to "manual",
)
