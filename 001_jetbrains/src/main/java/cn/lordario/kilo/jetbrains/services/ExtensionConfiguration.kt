/*
 * Holds extension settings: an optional git remote name and feature flags, a debug switch and
 * custom queries.
 */
package cn.lordario.kilo.jetbrains.services

import cn.lordario.kilo.jetbrains.common.CustomQuery

data class ExtensionConfiguration(
    val pipelineGitRemoteName: String? = null,
    val debug: Boolean,
    val featureFlags: List<String>? = null,
    val customQueries: List<CustomQuery>
)
