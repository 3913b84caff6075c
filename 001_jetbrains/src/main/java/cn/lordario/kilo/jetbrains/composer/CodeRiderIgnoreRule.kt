/*
 * Wraps one pattern line as a JGit FastIgnoreRule, adding no behaviour.
 */
package cn.lordario.kilo.jetbrains.composer

import org.eclipse.jgit.ignore.FastIgnoreRule

class CodeRiderIgnoreRule(val pattern: String) : FastIgnoreRule(pattern) {

}
