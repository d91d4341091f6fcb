// Stand-in for the tool server: runs a named tool on the "text" of its JSON arguments.
package unnamed

import org.json.JSONObject

class ToolBox {
    val specs = listOf(ToolSpec("word_count"), ToolSpec("reverse_text"))

    fun run(name: String, argsJson: String): ToolOutput {
        val text = JSONObject(argsJson).optString("text")
        return when (name) {
            "word_count" -> ToolOutput(0, text.split(Regex("\\s+")).count { it.isNotEmpty() }.toString())
            "reverse_text" -> ToolOutput(0, text.reversed())
            else -> ToolOutput(127, "Unknown tool: $name")
        }
    }
}

data class ToolOutput(val exitCode: Int, val output: String)
