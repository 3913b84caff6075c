package cn.lordario.kilo.jetbrains.editor

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.testFramework.LightVirtualFile

/**
 * In-memory Markdown file showing a GitLab issue or merge request as the page sent it (its REST v4
 * JSON): title, link, state, labels, author, description and notes. It opens in the IDE's default
 * text editor.
 */
class MyVirtualFile(val issueJson: JsonObject) :
    LightVirtualFile(fileName(issueJson), null, render(issueJson)) {

    companion object {
        private fun JsonObject.text(key: String): String? =
            get(key)?.takeIf { it.isJsonPrimitive }?.asString

        private fun JsonElement.authorName(): String? =
            takeIf { it.isJsonObject }?.asJsonObject?.let { it.text("name") ?: it.text("username") }

        /**
         * For example "#1 Add input validation.md"; characters a file name cannot hold become "_".
         */
        private fun fileName(json: JsonObject): String {
            val iid = json.text("iid")?.let { "#$it " } ?: ""
            val title = json.text("title") ?: "GitLab"
            return "$iid$title".replace(Regex("""[\\/:*?"<>|]"""), "_") + ".md"
        }

        private fun render(json: JsonObject): String = buildString {
            append("# ").append(json.text("title") ?: "").append("\n\n")
            json.text("web_url")?.let { append(it).append("\n\n") }
            val facts = listOfNotNull(
                json.text("state")?.let { "State: $it" },
                json["labels"]?.takeIf { it.isJsonArray }?.asJsonArray
                    ?.joinToString(", ") { it.asString }?.takeIf { it.isNotEmpty() }?.let { "Labels: $it" },
                json["author"]?.authorName()?.let { "Author: $it" },
            )
            if (facts.isNotEmpty()) append(facts.joinToString(" · ")).append("\n\n")
            json.text("description")?.let { append(it).append("\n") }
            val notes = json["notes"]?.takeIf { it.isJsonArray }?.asJsonArray
            if (notes != null && notes.size() > 0) {
                append("\n## Notes\n\n")
                notes.filter { it.isJsonObject }.map { it.asJsonObject }.forEach { note ->
                    append("- ").append(note["author"]?.authorName() ?: "?").append(": ")
                        .append(note.text("body") ?: "").append('\n')
                }
            }
        }
    }
}
