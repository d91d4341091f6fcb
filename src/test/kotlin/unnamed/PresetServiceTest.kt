/*
 * Drives PresetService over a PresetStore on the Robolectric application, covering Markdown import
 * with a header between "---" lines, creation, export round trips and parse failures. Each test
 * gets its own store, which is closed afterwards. Imports answer SavedPreset, ImportUnchanged,
 * ImportConflict or ImportFailed, and the tests check both that answer and what the store then
 * holds.
 */
package unnamed

import android.database.sqlite.SQLiteException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PresetServiceTest {
    private val store = PresetStore(RuntimeEnvironment.getApplication())
    private val service = PresetService(store)

    @After
    fun close() = store.close()

    /**
     * md("name: a") gives "---\nname: a\n---\n\nBe brief.\n".
     */
    private fun md(head: String, body: String = "Be brief.") = "---\n$head\n---\n\n$body\n"

    @Test
    fun importSavesThenUnchangedThenConflict() = runBlocking {
        // Tags keep their repeated "a", while "must: x, y x" and the "rules" list merge into one
        // MUST group x, y, z with the second x dropped. schemaVersion 2 is reported as a mismatch,
        // and only "extra" is reported as an extra key.
        val text = md(
            "schemaVersion: 2\nname: Helper\nnodeType: llm\ndescription: \"Says: hi\"\ntags: [a, 'b c', a]\n" +
                "must: x, y x\nrules:\n  - z\nauthor: me\nextra:\n  sub: 1"
        )
        // The id comes from the file name: "My Helper.v2.md" becomes "my-helper-v2", lower-cased
        // with ".md" dropped and the space and dot turned into hyphens.
        val saved = service.parsePreset(text, "My Helper.v2.md") as SavedPreset
        val preset = PromptPreset("my-helper-v2", "Helper", "Says: hi", StageKind.LLM, "Be brief.", listOf("a", "b c", "a"), false)
        assertEquals(preset, saved.preset)
        assertEquals(
            PresetDocument(SchemaVersionMismatch(2), listOf(RuleGroup(RuleKind.MUST, listOf("x", "y", "z"))), listOf("extra")),
            saved.document,
        )
        assertEquals(preset, store.load("my-helper-v2"))
        assertEquals(ImportUnchanged(preset), service.parsePreset(text, "My Helper.v2.md"))
        val conflict = service.parsePreset(text.replace("Be brief.", "Be long."), "My Helper.v2.md")
        assertTrue(conflict is ImportConflict)
        // Delegates everything but load, which throws. parsePreset lets the SQLiteException
        // escape, and the stored prompt is still "Be brief." afterwards.
        val failing = PresetService(object : PresetRepository by store {
            override suspend fun load(id: String): PromptPreset? = throw SQLiteException("busy")
        })
        assertTrue(runCatching { failing.parsePreset(text.replace("Be brief.", "Be long."), "My Helper.v2.md") }.isFailure)
        assertEquals("Be brief.", store.load("my-helper-v2")!!.systemPrompt)
    }

    @Test
    fun builtInIdIsSavedUnderNewId() = runBlocking {
        val builtIn = PromptPreset("core", "Core", "", StageKind.AGENT, "Old.", emptyList(), true)
        store.save(builtIn)
        // Importing id "core" over a built-in gets a fresh id, leaves the built-in as it was, and
        // carries no document.
        val saved = service.parsePreset(md("id: core\nname: Mine\nnodeType: AGENT"), "x.md") as SavedPreset
        assertNotEquals("core", saved.preset.id)
        assertEquals(saved.preset, store.load(saved.preset.id))
        assertEquals(null, saved.document)
        assertEquals(builtIn, store.load("core"))
    }

    @Test
    fun createDeduplicatesTagsAndRejectsBlankName() = runBlocking {
        // The arguments run prompt, name, description, kind, tags, id. Prompt and name are
        // trimmed, empty tags are dropped, and " t" merges into "t".
        val id = service.createPreset(" Prompt ", " N ", "", StageKind.LITE_RT, listOf("t", " t", "", "u"), null).getOrThrow()
        assertEquals(PromptPreset(id, "N", "", StageKind.LITE_RT, "Prompt", listOf("t", "u"), false), store.load(id))
        // A blank name fails the Result, and nothing is saved under the requested id "b".
        val blank = service.createPreset("p", "  ", "", StageKind.LLM, emptyList(), "b")
        assertEquals("Preset name must not be blank", blank.exceptionOrNull()?.message)
        assertEquals(null, store.load("b"))
    }

    @Test
    fun exportImportsBackUnchanged() = runBlocking {
        // Tags with a comma or quotes, and text with quotes, backslash, colon, hash and line
        // breaks, must survive export and re-import.
        for (tags in listOf(listOf("a,b", "c"), listOf("y z", "'q'"))) {
            val id = service.createPreset(
                "Line 1\n\n  Line \"2\"", "[draft] He said \"hi\" a\\b: # z", "two\nlines\t",
                StageKind.INTENT_ROUTER, tags, null,
            ).getOrThrow()
            val exported = service.exportPreset(id).getOrThrow()
            // The file name is the name lower-cased, with each run of other characters made into
            // one hyphen.
            assertEquals("draft-he-said-hi-a-b-z.md", exported.fileName)
            assertEquals(ImportUnchanged(store.load(id)!!), service.parsePreset(exported.content, exported.fileName))
        }
        assertTrue(service.exportPreset("none").exceptionOrNull() is NoSuchElementException)
    }

    @Test
    fun parseFailures() = runBlocking {
        fun malformed(kind: ParseErrorKind) = ImportFailed(PresetImportError.Malformed(kind))
        // Covers a missing opening line, a BOM before an unterminated header, repeated keys, stray
        // indentation, a key inside a list, an empty "tags:", a key with a space, a 61-character
        // name and an 8001-character prompt.
        val cases = mapOf(
            "name: a\n---\nx" to malformed(ParseErrorKind.MISSING_DELIMITER),
            "\uFEFF---\nname: a\nx" to malformed(ParseErrorKind.UNTERMINATED),
            md("name: a\nname: b") to malformed(ParseErrorKind.DUPLICATE_KEY),
            md("name: a\n  nodeType: LLM") to malformed(ParseErrorKind.MALFORMED_ENTRY),
            md("name: a\ntags:\n  - x\n  k: v") to malformed(ParseErrorKind.MALFORMED_ENTRY),
            md("name: a\ntags:") to malformed(ParseErrorKind.MALFORMED_ENTRY),
            md("bad key: a") to malformed(ParseErrorKind.MALFORMED_ENTRY),
            md("nodeType: LLM") to ImportFailed(PresetImportError.MissingField("name")),
            md("name: \"  \"\nnodeType: LLM") to ImportFailed(PresetImportError.MissingField("name")),
            md("name: ${"n".repeat(61)}\nnodeType: LLM") to ImportFailed(PresetImportError.NameTooLong()),
            md("name: a") to ImportFailed(PresetImportError.MissingField("nodeType")),
            md("name: a\nnodeType: robot") to ImportFailed(PresetImportError.UnknownNodeType("robot")),
            md("name: a\nnodeType: OUTPUT") to ImportFailed(PresetImportError.UnsupportedNodeType(StageKind.OUTPUT)),
            md("name: a\nnodeType: LLM", " \n") to ImportFailed(PresetImportError.EmptyPrompt),
            md("name: a\nnodeType: LLM", "p".repeat(8001)) to ImportFailed(PresetImportError.PromptTooLong()),
        )
        for ((text, expected) in cases) assertEquals(text, expected, service.parsePreset(text, "f.md"))
        // No failing case saves a preset under the file's id "f".
        assertEquals(null, store.load("f"))
    }
}
