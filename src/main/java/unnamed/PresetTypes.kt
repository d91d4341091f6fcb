/*
 * Types for prompt presets and for moving them in and out as text with a frontmatter header. A
 * parsed document yields PresetMeta without an id, which becomes a non-built-in PromptPreset under
 * a chosen id. Each import ends in one ImportResult, and a failure carries a PresetImportError
 * saying which rule broke. Frontmatter values arrive as scalars, item lists or nested key lists.
 * quote and unquote are paired so that any scalar written by one reads back unchanged through the
 * other.
 */
package unnamed

import java.util.UUID

data class PromptPreset(
    val id: String,
    val name: String,
    val description: String,
    val nodeType: StageKind,
    val systemPrompt: String,
    val tags: List<String>,
    val builtIn: Boolean,
)

data class PresetMeta(
    val id: String,
    val name: String,
    val description: String,
    val nodeType: StageKind,
    val systemPrompt: String,
    val tags: List<String>,
) {
    /** An imported preset is never built-in. */
    fun toPreset(id: String) = PromptPreset(id, name, description, nodeType, systemPrompt, tags, false)
}

interface PresetRepository {
    /** Null when no preset has [id]. */
    suspend fun load(id: String): PromptPreset?

    /** Inserts or replaces the preset with the same id. */
    suspend fun save(preset: PromptPreset)
}

sealed interface ImportResult
data class ImportFailed(val error: PresetImportError) : ImportResult
data class ImportUnchanged(val existing: PromptPreset) : ImportResult
data class ImportConflict(val incoming: PresetMeta, val existing: PromptPreset, val document: PresetDocument?) : ImportResult
data class SavedPreset(val preset: PromptPreset, val document: PresetDocument?) : ImportResult

enum class ParseErrorKind { MISSING_DELIMITER, UNTERMINATED, MALFORMED_ENTRY, DUPLICATE_KEY }

sealed class PresetImportError {
    data class Malformed(val kind: ParseErrorKind) : PresetImportError()
    data class MissingField(val field: String) : PresetImportError()
    /**
     * The limits travel with the error, defaulting to 60 characters for a name and 8000 for a
     * prompt.
     */
    data class NameTooLong(val maxLength: Int = 60) : PresetImportError()
    data class PromptTooLong(val maxLength: Int = 8000) : PresetImportError()
    data object EmptyPrompt : PresetImportError()
    data class UnknownNodeType(val value: String) : PresetImportError()
    data class UnsupportedNodeType(val nodeType: StageKind) : PresetImportError()
}

sealed class FieldValue {
    data class Scalar(val value: String) : FieldValue()
    data class Items(val items: List<String>) : FieldValue()
    data class Nested(val keys: List<String>) : FieldValue()
}

data class ParsedFrontmatter(val fields: Map<String, FieldValue>, val body: String)

object FrontmatterText {
    /**
     * A key starts with a letter or underscore, then letters, digits, underscores or hyphens:
     * "system-prompt" matches, "1st" does not.
     */
    val keyPattern = Regex("[A-Za-z_][A-Za-z0-9_-]*")

    /** Reverses [PresetFields.quote]; single quotes take `''` for `'`; bare text is only trimmed. */
    fun unquote(raw: String): String {
        val s = raw.trim()
        // With under two characters there is no quote pair to strip, so a lone quote comes back as
        // it is.
        if (s.length < 2) return s
        val inner = s.substring(1, s.length - 1)
        return when {
            // A backslash before n, r or t yields that control character; before anything else it
            // yields the character itself, so "a\"b\\c" reads as a"b\c.
            s.startsWith('"') && s.endsWith('"') -> Regex("\\\\(.)").replace(inner) {
                when (val c = it.groupValues[1]) { "n" -> "\n"; "r" -> "\r"; "t" -> "\t"; else -> c }
            }
            // A doubled single quote stands for one: 'it''s' reads as it's.
            s.startsWith('\'') && s.endsWith('\'') -> inner.replace("''", "'")
            else -> s
        }
    }
}

enum class RuleKind { MUST, AVOID, STYLE }

data class RuleGroup(val kind: RuleKind, val items: List<String>)

/**
 * ruleKeys maps two keys to each kind, so items under both must and rules end up in one MUST
 * group.
 */
object PresetFields {
    /** The keys that parsePreset reads itself and exportPreset writes. */
    val reserved = setOf("schemaVersion", "id", "name", "description", "nodeType", "tags")

    /** Accepted and ignored. */
    val knownKeys = setOf("author", "version")

    /** Several keys may name one kind; their items are merged. */
    val ruleKeys = mapOf(
        "must" to RuleKind.MUST, "rules" to RuleKind.MUST,
        "avoid" to RuleKind.AVOID, "never" to RuleKind.AVOID,
        "style" to RuleKind.STYLE, "tone" to RuleKind.STYLE,
    )

    /**
     * Null when the key is absent or holds a list or nested value rather than a scalar.
     */
    fun scalar(fm: ParsedFrontmatter, key: String) = (fm.fields[key] as? FieldValue.Scalar)?.value

    /** Always double-quotes, so any text survives one frontmatter line and [FrontmatterText.unquote]. */
    fun quote(value: String) = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"")
        .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\""
}

/** Trims [text]; longer than [max], it is cut to end with [ellipsis] within [max] characters. */
fun clipText(max: Int, text: String, ellipsis: String = "\u2026"): String {
    // The kept part leaves room for the ellipsis: max 5 on "abcdefgh" gives "abcd…", five
    // characters in all.
    val t = text.trim()
    // max must be at least the ellipsis length when clipping happens, since take throws
    // IllegalArgumentException for a negative count.
    return if (t.length <= max) t else t.take(max - ellipsis.length) + ellipsis
}

/**
 * A random UUID in its 36-character text form.
 */
fun newPresetId() = UUID.randomUUID().toString()

data class SchemaVersionMismatch(val found: Int)

data class PresetDocument(
    val schemaVersion: SchemaVersionMismatch?,
    val ruleGroups: List<RuleGroup>,
    val unknownKeys: List<String>,
)

data class ExportedPreset(val fileName: String, val name: String, val content: String)
