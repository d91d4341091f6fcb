/*
 * PresetService turns Markdown text with a `---`-delimited frontmatter header into stored prompt
 * presets, builds presets from caller-supplied fields, and writes stored presets back out in the
 * same header layout. parsePreset splits the text at the delimiters, reads top-level keys into an
 * insertion-ordered map, and validates name, nodeType and the prompt body. It then loads by id to
 * choose between saving, reporting unchanged, reporting a conflict, or saving under a random id.
 * createPreset enforces the same 60-character name and 8000-character prompt limits. The service
 * keeps no state between calls beyond the repository.
 */
package unnamed

import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

class PresetService(private val repository: PresetRepository) {

    // =========================================================================
    // parsePreset — Markdown + YAML-ish frontmatter import
    // =========================================================================

    suspend fun parsePreset(text: String, fileName: String): ImportResult {
        // Derived from the file name and used only when the frontmatter has no non-empty id. For
        // example, "My Preset.v2.md" becomes "my-preset.v2", then "my-preset-v2"; ".md" leaves an
        // empty base, so a fresh id is generated.
        val slug = run {
            val base = fileName.substringBeforeLast('.').lowercase()
            base.replace(Regex("[^a-z0-9_-]+"), "-").trim('-').ifEmpty {
                newPresetId()
            }
        }
        // Strips a leading byte-order mark so that the first line can still equal "---".
        val lines = text.removePrefix("\uFEFF").lines()
        if (lines.firstOrNull()?.trim() != "---") {
            return ImportFailed(PresetImportError.Malformed(ParseErrorKind.MISSING_DELIMITER))
        }
        // The search starts at 1 so the opening delimiter cannot also close the header.
        val close = (1 until lines.size).firstOrNull { lines[it].trim() == "---" }
            ?: return ImportFailed(PresetImportError.Malformed(ParseErrorKind.UNTERMINATED))
        val yamlLines = lines.subList(1, close)
        val fields = LinkedHashMap<String, FieldValue>()
        var i = 0
        // Both branches advance i themselves. The block-body loop stops on the first non-indented
        // line without consuming it, so this loop reads that line next.
        while (i < yamlLines.size) {
            val line = yamlLines[i]
            if (line.isBlank() || line.trim().startsWith("#")) { i++; continue }
            val lead = line.first()
            // An indented line is only valid inside a block body. Reaching it here means it
            // follows a key that already had an inline value.
            if (lead.isWhitespace()) return ImportFailed(PresetImportError.Malformed(ParseErrorKind.MALFORMED_ENTRY))
            val colon = line.indexOf(':')
            // Rejects both a missing colon (-1) and an empty key (0).
            if (colon <= 0) return ImportFailed(PresetImportError.Malformed(ParseErrorKind.MALFORMED_ENTRY))
            val key = line.substring(0, colon).trim()
            if (!FrontmatterText.keyPattern.matches(key)) {
                return ImportFailed(PresetImportError.Malformed(ParseErrorKind.MALFORMED_ENTRY))
            }
            if (fields.containsKey(key)) return ImportFailed(PresetImportError.Malformed(ParseErrorKind.DUPLICATE_KEY))
            val rest = line.substring(colon + 1).trim()
            if (rest.isNotEmpty()) {
                // Inline list: "[a, b]" gives ["a", "b"] and "[]" gives an empty list. The split
                // on commas happens before unquoting, so a comma inside quotes still splits the
                // item.
                if (rest.startsWith("[") && rest.endsWith("]")) {
                    val items = rest.substring(1, rest.length - 1).split(',')
                        .map { value -> FrontmatterText.unquote(value) }.filter { it.isNotEmpty() }
                    fields[key] = FieldValue.Items(items)
                } else {
                    fields[key] = FieldValue.Scalar(FrontmatterText.unquote(rest))
                }
                i++; continue
            }
            // Block body: gather subsequent indented lines that are either block-list items
            // (`  - v`) or nested `key: value` pairs (`  subKey: v`). The entry is a list or a
            // nested key set only if exactly one of the two kinds was found.
            i++
            val listItems = ArrayList<String>()
            val nestedKeys = ArrayList<String>()
            var valid = true
            while (i < yamlLines.size) {
                val inner = yamlLines[i]
                if (inner.isBlank() || inner.trim().startsWith("#")) { i++; continue }
                // A line at column 0 ends the block and is left for the outer loop as the next
                // key.
                if (!inner.first().isWhitespace()) break
                val trimmed = inner.trim()
                when {
                    trimmed.startsWith("- ") -> listItems += FrontmatterText.unquote(trimmed.removePrefix("- "))
                    trimmed == "-" -> { valid = false; break }
                    // Only the nested key names are kept; their values are discarded.
                    trimmed.indexOf(':') > 0 -> {
                        val innerColon = trimmed.indexOf(':')
                        val nestedKey = trimmed.substring(0, innerColon).trim()
                        if (!FrontmatterText.keyPattern.matches(nestedKey)) { valid = false; break }
                        nestedKeys += nestedKey
                    }
                    else -> { valid = false; break }
                }
                i++
            }
            if (!valid) return ImportFailed(PresetImportError.Malformed(ParseErrorKind.MALFORMED_ENTRY))
            // A key with an empty value and no indented lines has both lists empty and is
            // rejected, as is a block mixing list items and nested keys.
            fields[key] = when {
                listItems.isNotEmpty() && nestedKeys.isEmpty() -> FieldValue.Items(listItems)
                nestedKeys.isNotEmpty() && listItems.isEmpty() -> FieldValue.Nested(nestedKeys)
                else -> return ImportFailed(PresetImportError.Malformed(ParseErrorKind.MALFORMED_ENTRY))
            }
        }
        // Lines after the closing delimiter, with leading blank lines dropped and trailing
        // whitespace trimmed.
        val promptBody = lines.subList(close + 1, lines.size).dropWhile { it.isBlank() }
            .joinToString("\n").trimEnd()
        val frontmatter = ParsedFrontmatter(fields, promptBody)

        val rawName = PresetFields.scalar(frontmatter, "name")
            ?: return ImportFailed(PresetImportError.MissingField("name"))
        // The limit is checked on the raw value before clipping. The name is rejected as missing
        // if clipping leaves it empty.
        if (rawName.length > 60) return ImportFailed(PresetImportError.NameTooLong())
        val name = clipText(60, rawName, "").ifEmpty { return ImportFailed(PresetImportError.MissingField("name")) }

        val nodeTypeRaw = PresetFields.scalar(frontmatter, "nodeType")
            ?: return ImportFailed(PresetImportError.MissingField("nodeType"))
        // Matching is case-insensitive because the raw value is uppercased before comparing with
        // the enum names.
        val nodeType = StageKind.entries.firstOrNull { it.name == nodeTypeRaw.uppercase() }
            ?: return ImportFailed(PresetImportError.UnknownNodeType(clipText(60, nodeTypeRaw)))
        if (nodeType !in LlmStageKinds.llmDriven) return ImportFailed(PresetImportError.UnsupportedNodeType(nodeType))

        // The body was only end-trimmed, so trim also removes leading spaces on the first line.
        // The 8000 limit applies after trimming.
        val systemPrompt = frontmatter.body.trim()
        if (systemPrompt.isEmpty()) return ImportFailed(PresetImportError.EmptyPrompt)
        if (systemPrompt.length > 8000) return ImportFailed(PresetImportError.PromptTooLong())

        // An explicit, non-empty id wins; otherwise the file-name slug is used.
        val id = PresetFields.scalar(frontmatter, "id")?.takeIf { it.isNotEmpty() } ?: slug
        val description = PresetFields.scalar(frontmatter, "description") ?: ""
        // Tags may be a list or a comma-separated scalar; a nested block or an absent key gives no
        // tags. Duplicates are kept here.
        val tags = when (val tagsValue = fields["tags"]) {
            is FieldValue.Items -> tagsValue.items
            is FieldValue.Scalar -> tagsValue.value.split(',')
            else -> emptyList()
        }.map { it.trim() }.filter { it.isNotEmpty() }

        val meta = PresetMeta(
            id = id, name = name, description = description,
            nodeType = nodeType, systemPrompt = systemPrompt, tags = tags,
        )

        // An unparseable schema version counts as 0; any version other than 1 is reported.
        val schemaVersion = PresetFields.scalar(frontmatter, "schemaVersion")?.let { raw ->
            val version = raw.toIntOrNull() ?: 0
            // No key gives null. "1" gives null, "2" gives a mismatch of 2, and "x" gives a
            // mismatch of 0.
            if (version != 1) SchemaVersionMismatch(version) else null
        }

        // Keys mapped in PresetFields.ruleKeys become rule groups; keys that are neither
        // reserved, known nor rule keys are reported as unknown.
        val rules = fields.entries
            .mapNotNull { (key, value) -> PresetFields.ruleKeys[key]?.let { it to value } }
            .groupBy({ it.first }, { it.second })
            .map { (kind, values) ->
                val items = values.flatMap { value ->
                    when (value) {
                        is FieldValue.Scalar -> value.value.split(' ', ',').map { clipText(60, it) }
                        is FieldValue.Items -> value.items.map { clipText(60, it) }
                        is FieldValue.Nested -> value.keys.map { clipText(60, it) }
                    }
                }
                    .filter { it.isNotEmpty() }
                    .toSet()
                    .toList()
                    .take(5)
                // Several keys mapping to the same kind merge into one group. A scalar "a, b"
                // splits into "a", "", "b" and the empty piece is filtered out. Items are
                // deduplicated in first-seen order and capped at 5. Groups are ordered by kind
                // ordinal.
                RuleGroup(kind = kind, items = items)
            }.sortedBy { it.kind.ordinal }

        // Keeps the header order because fields is a LinkedHashMap.
        val unknownKeys = fields.keys.filter {
            it !in PresetFields.reserved && it !in PresetFields.knownKeys && !PresetFields.ruleKeys.containsKey(it)
        }

        val document = PresetDocument(
            schemaVersion = schemaVersion,
            ruleGroups = rules,
            unknownKeys = unknownKeys,
        )
        // A document is stored only when it carries a version mismatch, rules or unknown keys.
        val savedDocument =
            if (schemaVersion == null && rules.isEmpty() && unknownKeys.isEmpty()) null else document

        // A failed load propagates, as a failed save does, so no stored preset is overwritten.
        val existing = repository.load(meta.id)
        // An unused id is saved as-is.
        if (existing == null) {
            return savePreset(meta.toPreset(meta.id), savedDocument)
        }
        if (!existing.builtIn) {
            // Compares only content fields, not id or builtIn. Tags are compared as ordered lists,
            // so a reordering counts as a change.
            return if (existing.name == meta.name && existing.description == meta.description &&
                existing.nodeType == meta.nodeType && existing.systemPrompt == meta.systemPrompt &&
                existing.tags == meta.tags
            ) {
                ImportUnchanged(existing)
            } else {
                // Nothing is saved; the caller receives both versions and the parsed document to
                // resolve the conflict.
                ImportConflict(meta, existing, savedDocument)
            }
        }
        // A built-in preset is never overwritten; the import is stored under a fresh id.
        return savePreset(meta.toPreset(UUID.randomUUID().toString()), savedDocument)
    }

    suspend fun createPreset(
        systemPrompt: String,
        name: String,
        description: String,
        nodeType: StageKind,
        tags: List<String>,
        id: String?,
    ): Result<String> {
        // The limits are measured after trimming, so surrounding spaces never count towards the 60
        // characters.
        val trimmedName = name.trim()
        if (trimmedName.isEmpty()) {
            return Result.failure(IllegalArgumentException("Preset name must not be blank"))
        }
        if (trimmedName.length > 60) {
            return Result.failure(IllegalArgumentException("Preset name must be at most 60 characters"))
        }
        val prompt = systemPrompt.trim()
        if (prompt.isEmpty()) {
            return Result.failure(IllegalArgumentException("System prompt must not be blank"))
        }
        if (prompt.length > 8000) {
            return Result.failure(IllegalArgumentException("System prompt must be at most 8000 characters"))
        }
        if (nodeType !in LlmStageKinds.llmDriven) {
            return Result.failure(
                IllegalArgumentException("NodeType $nodeType is not LLM-driven and cannot have a prompt preset")
            )
        }
        // A null or blank id gets a freshly generated one.
        val presetId = id?.takeIf { !it.isBlank() } ?: newPresetId()
        val trimmedDescription = description.trim()
        // Trims each tag, drops empty ones, and removes duplicates while keeping first-seen order.
        val cleanTags = tags.map { it.trim() }.filter { it.isNotEmpty() }.toSet().toList()
        // Presets created here are never built-in.
        val preset = PromptPreset(presetId, trimmedName, trimmedDescription, nodeType, prompt, cleanTags, false)
        // Cancellation is rethrown so coroutine cancellation is not reported as an ordinary save
        // failure. Other exceptions become Result.failure.
        return try {
            repository.save(preset)
            Result.success(preset.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // =========================================================================
    // exportPreset — serialise to a portable Markdown document
    // =========================================================================

    suspend fun exportPreset(id: String): Result<ExportedPreset> {
        // Load exceptions become a failure, and a missing preset becomes NoSuchElementException.
        val preset = try {
            repository.load(id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Result.failure(e)
        } ?: return Result.failure(NoSuchElementException("No prompt preset with id $id"))
        val tags = preset.tags
        // "Daily Summary!" becomes "daily-summary.md". A name with no ASCII letters or digits
        // slugs to empty and falls back to "prompt.md".
        val slug = preset.name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
        val fileName = if (slug.isEmpty()) "prompt.md" else "$slug.md"
        val head = buildString {
            append("---\n")
            append("schemaVersion: 1\n")
            append("id: " + PresetFields.quote(preset.id) + "\n")
            append("name: " + PresetFields.quote(preset.name) + "\n")
            if (!preset.description.isBlank()) append("description: " + PresetFields.quote(preset.description) + "\n")
            // Written unquoted as the enum name, which the import uppercases and matches.
            append("nodeType: ${preset.nodeType.name}\n")
            if (tags.isNotEmpty()) {
                // The block form is needed whenever a tag contains ',' or '[', because the inline
                // form is split on commas when read back.
                val needsBlock = tags.any { ',' in it || '[' in it }
                if (needsBlock) {
                    append("tags:\n")
                    tags.forEach { append("  - " + PresetFields.quote(it) + "\n") }
                } else {
                    append("tags: [${tags.joinToString(", ") { PresetFields.quote(it) }}]\n")
                }
            }
            // The blank line after the delimiter is harmless, since parsing drops leading blank
            // lines of the body.
            append("---\n\n")
        }
        return Result.success(
            ExportedPreset(
                fileName = fileName,
                name = preset.name,
                content = head + preset.systemPrompt.trim() + "\n",
            )
        )
    }

    /**
     * Unlike createPreset, repository exceptions propagate to the caller.
     */
    suspend fun savePreset(preset: PromptPreset, document: PresetDocument?): SavedPreset {
        repository.save(preset)
        return SavedPreset(preset = preset, document = document)
    }
}
