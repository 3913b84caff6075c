package cn.lordario.kilo.jetbrains.composer.mcp

import cn.lordario.kilo.jetbrains.common.getMessage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file shows part of the McpHub class: helpers that read MCP settings files,
// count servers per scope, record where server names occur and show the limit dialogs.
// Members used here, declared in other parts:
//   fun notify(message: String)
@Service(Service.Level.PROJECT)
class McpHub(private val project: Project) : Disposable {
  data class McpSettings(val mcpServers: Map<String, JsonObject>)

  private val MAX_PER_SCOPE = 6

  // Show limit dialog once per scope
  @Volatile private var limitDialogShownProject = false
  @Volatile private var limitDialogShownGlobal = false
  @Volatile private var limitDialogShownOfficial = false

  private suspend fun safeReadKeys(
      errorBuckets: MutableMap<McpScope, MutableList<String>>,
      file: Path,
      scope: McpScope,
      label: String
  ): Triple<Set<String>, Boolean, Int> {
    return try {
      val obj = withContext(Dispatchers.IO) { JsonParser.parseString(Files.readString(file)) }.asJsonObject
      // A missing "mcpServers" object is reported as a parse failure
      val keys = obj.getAsJsonObject("mcpServers").keySet().toList()
      val exceeded = keys.size > MAX_PER_SCOPE
      // Keys keep the file's order, so with 8 servers the first 6 are kept, exceeded is true and
      // the total is 8.
      val selected = keys.take(MAX_PER_SCOPE).toSet() // deterministic order per file
      Triple(selected, exceeded, keys.size)
    } catch (e: Throwable) {
      // A missing file means the scope has no servers and is not reported. Any other failure needs
      // an existing bucket for the scope, or getValue throws out of this catch.
      if (e !is NoSuchFileException) {
        errorBuckets.getValue(scope).add("Failed to parse $label MCP config: ${e.message}")
      }
      // A failed read counts as zero servers and never over the limit.
      Triple(emptySet(), false, 0)
    }
  }
  private fun showLimitDialogOnce(scope: McpScope, total: Int) {
    when (scope) {
      // Flags are never reset here, so later calls for this scope notify nothing.
      McpScope.project -> if (!limitDialogShownProject) {
        limitDialogShownProject = true
        notify("${getMessage("mcp.limit.exceeded.project")}".format(total))
      }
      McpScope.global -> if (!limitDialogShownGlobal) {
        limitDialogShownGlobal = true
        notify("${getMessage("mcp.limit.exceeded.global")}".format(total))
      }
      McpScope.official -> if (!limitDialogShownOfficial) {
        limitDialogShownOfficial = true
        notify("${getMessage("mcp.limit.exceeded.official")}".format(total))
      }
    }
  }
  enum class Target { PROJECT, GLOBAL }

  private fun addOcc(
      occ: MutableMap<String, MutableSet<McpScope>>,
      names: Collection<String>,
      scope: McpScope
  ) {
    // A name found in several scopes records each one; repeats within a scope collapse.
    for (n in names) occ.getOrPut(n) { mutableSetOf() }.add(scope)
  }

  private fun serverNameText(name: String): CharSequence = name
  private fun serverNameLabel(name: String): CharSequence = name

  private suspend fun readKeysInOrder(path: Path?): List<String> =
      if (path == null) emptyList()
      else
          withContext(Dispatchers.IO) {
            try {
              val root = JsonParser.parseString(Files.readString(path)).asJsonObject
              // Unlike safeReadKeys, a missing "mcpServers" gives an empty list, errors are
              // silent, and no limit is applied.
              root.getAsJsonObject("mcpServers")?.keySet()?.toList() ?: emptyList()
            } catch (e: Throwable) {
              emptyList()
            }
          }

}
