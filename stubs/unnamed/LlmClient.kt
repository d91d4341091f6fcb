// Stand-in for the LLM (remote server or on-device model): computes its streamed reply from the prompt.
package unnamed

import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList

/**
 * Replies with the text after the last "USER: " of the prompt, or with the choice of a
 * "Choose one of: a | b" line that shares most words with that text; one word per chunk.
 */
class LlmClient(private val maxTokens: Int = 512) {
    /** The reply limit in tokens. */
    fun count(): Flow<Int> = flowOf(maxTokens)

    /** The model in the file at [path], which must exist. */
    fun load(path: String): LlmClient = also { check(File(path).isFile) { "Model file not found: $path" } }

    fun stream(prompt: String, limit: Int = maxTokens): Flow<String> = flow {
        val user = prompt.substringAfterLast("USER: ").substringBefore("\nAGENT:").trim()
        val words = { s: String -> s.lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }.toSet() }
        val choices = prompt.lines().firstOrNull { it.startsWith("Choose one of: ") }?.substringAfter(": ")?.split(" | ")
        val reply = choices?.maxByOrNull { (words(it) intersect words(user)).size } ?: user
        reply.split(" ").take(limit).forEachIndexed { i, w -> emit(if (i == 0) w else " $w") }
    }

    suspend fun reply(prompt: String) = stream(prompt).toList().joinToString("")
}
