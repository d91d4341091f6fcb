/*
 * Tests model download tracking, local model details, catalog mapping, batched embedding
 * recomputation over a Robolectric SQLite database, and the MediaPipe option and result value
 * types. Flow-based code is fed fixed flows and its whole output list is compared. The embedding
 * tests seed rows through the repository's writable database.
 */
package unnamed

import com.google.mediapipe.tasks.components.containers.Embedding
import com.google.mediapipe.tasks.components.containers.EmbeddingResult
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.text.languagedetector.LanguageDetector
import com.google.mediapipe.tasks.text.textembedder.TextEmbedder
import com.google.mediapipe.tasks.text.textembedder.TextEmbedderResult
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.Optional
import kotlin.math.sqrt
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.im9.State.*

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    private val app = RuntimeEnvironment.getApplication()

    // Builds work tagged for the file g.task, with progress in its data only when progress is
    // given.
    private fun work(state: im9.State, progress: Int? = null, tags: Set<String> = setOf("model-download-file:g.task")) =
        im9(state, tags, progress?.let { mapOf(ModelDownloads.PROGRESS to it) } ?: emptyMap())

    // Repositories opened here share the application's database, so rows written through one are
    // seen by another, which batchRules relies on.
    private fun repoWith(n: Int) = SqliteEmbeddingRepository(app).apply {
        repeat(n) { writableDatabase.execSQL("INSERT INTO embeddings (id, text) VALUES (?, ?)", arrayOf("e$it", "text $it")) }
    }

    @Test fun activeDownloadKeepsRunningProgress() = runBlocking {
        val out = ModelDownloads.active(
            flowOf(
                listOf(work(SUCCEEDED, 100), work(RUNNING, 10)),
                listOf(work(RUNNING, 40)),
                listOf(work(ENQUEUED)),
                listOf(work(SUCCEEDED)),
                listOf(work(RUNNING, 5, setOf("other")), work(RUNNING, 7)),
            ),
        ).toList()
        val d = { st: DownloadState -> ModelDownload("g.task", st) }
        // A running item wins over a succeeded one, and a queued item keeps the last progress, 40.
        // A lone succeeded item gives null, and so does the last list.
        assertEquals(listOf(d(DownloadRunning(10)), d(DownloadRunning(40)), d(DownloadQueued(40)), null, null), out)
    }

    @Test fun downloadedModelDetails() = runBlocking {
        val dir = Files.createTempDirectory("models").toFile()
        val f = File(dir, "gemma.litertlm").apply { writeText("x"); setLastModified(1_700_000_000_000) }
        val repo = LocalModelRepository(dir)
        val out = repo.details(flowOf(DownloadRecord("1", f.name, f.path, 1), DownloadRecord("2", "a.bin", "$dir/gone", 5), null)).toList()
        // A record whose path is gone keeps its name and size but has no format or date, and a
        // null record stays null.
        assertEquals(listOf(DownloadedModel("1", f.name, 1, "LITERT-LM", 1_700_000_000_000), DownloadedModel("2", "a.bin", 5, null, null), null), out)
        // A name resolves by its base name or by its full path, and an unknown name gives null.
        assertEquals(listOf(f.name, f.name, null), listOf("gemma", f.path, "other").map { repo.resolveName(it) })
    }

    @Test fun catalogDropsUnmappableItems() = runBlocking {
        val url = "https://example.org/m/gemma.task?download=1"
        val out = ModelCatalog().models(flowOf(listOf(CatalogItem("a", "Gemma", url), CatalogItem("b", "Zip", "https://example.org/x.zip")))).single()
        // The query string is stripped before the file name and format are taken, and the .zip
        // item is dropped.
        assertEquals(listOf(CatalogModel("a", "Gemma", url, "gemma.task", ModelFormat.TASK)), out)
    }

    @Test fun recomputesPendingInBatches() = runBlocking {
        val repo = repoWith(130)
        // The trigger aborts any update of row e7, so that row's embedding fails to save.
        repo.writableDatabase.execSQL("CREATE TRIGGER t BEFORE UPDATE ON embeddings WHEN NEW.id = 'e7' BEGIN SELECT RAISE(ABORT, 'busy'); END")
        val batches = mutableListOf<Int>()
        val resolver = EmbedderResolver {
            MediaPipeEmbedderResolver(app, "embedder.tflite").resolve().let { e -> Embedder { batches += it.size; e.embedBatch(it) } }
        }
        // 130 rows in batches of at most 64 give batches of 64, 64 and 2. 129 rows are saved and
        // e7 stays pending.
        assertEquals(129, RecomputePendingEmbeddingsUseCase(repo, resolver).recomputePending())
        assertEquals(listOf(64, 64, 2), batches)
        assertEquals(listOf(PendingEmbedding("e7", "text 7")), repo.pendingEmbeddings())
        val blob = repo.readableDatabase.rawQuery("SELECT vector FROM embeddings WHERE id = 'e129'", null).use { it.moveToFirst(); it.getBlob(0) }
        // Read as big-endian floats, which is ByteBuffer's default order, the stored vector has
        // unit length within 1e-5.
        val v = ByteBuffer.wrap(blob).asFloatBuffer()
        assertEquals(1.0, sqrt((0 until v.limit()).sumOf { v[it] * v[it].toDouble() }), 1e-5)
    }

    @Test fun batchRules() = runBlocking {
        val repo = repoWith(0)
        // With nothing pending, the resolver is never called; calling it would throw.
        assertEquals(0, RecomputePendingEmbeddingsUseCase(repo) { error("resolved") }.recomputePending())
        repoWith(70)
        var calls = 0
        // The first call returns one vector fewer than the number of texts.
        val short = Embedder { t -> t.drop(if (calls++ == 0) 1 else 0).map { FloatArray(1) } }
        // Of 70 pending rows, the first batch of 64 gets only 63 vectors and none of that batch is
        // saved. The remaining 6 are saved, so 64 stay pending.
        assertEquals(6, RecomputePendingEmbeddingsUseCase(repo) { short }.recomputePending())
        assertEquals(64, repo.pendingEmbeddings().size)
    }

    @Test fun valueTypesBuiltComparedAndPrinted() {
        val b = TextEmbedder.TextEmbedderOptions.builder().setQuantize(true)
        // The options builder fails without baseOptions, even when other setters have been called.
        assertEquals("Missing required properties: baseOptions", assertThrows(IllegalStateException::class.java) { b.build() }.message)
        val r = { TextEmbedderResult.create(EmbeddingResult(listOf(Embedding(floatArrayOf(0.5f), ByteArray(0)))), 7) }
        // Results compare, hash and print by value.
        assertEquals(r(), r())
        assertEquals(r().hashCode(), r().hashCode())
        assertEquals("TextEmbedderResult{embeddingResult=${r().embeddingResult()}, timestampMs=7}", r().toString())
    }

    @Test fun builderRules() {
        val base = BaseOptions.builder().setModelAssetPath("m.tflite").build()
        val te = TextEmbedder.TextEmbedderOptions.builder()
        // A null base options value is rejected at once.
        assertEquals("Null baseOptions", assertThrows(NullPointerException::class.java) { te.setBaseOptions(null) }.message)
        // Flags that are not set default to false.
        assertEquals("TextEmbedderOptions{baseOptions=$base, l2Normalize=false, quantize=false}", te.setBaseOptions(base).build().toString())
        val fc = TextEmbedder.TextFormatContext.builder()
        // TextFormatContext needs both taskType and role, and its title stays empty when not set.
        assertEquals("Missing required properties: taskType role", assertThrows(IllegalStateException::class.java) { fc.build() }.message)
        assertEquals(Optional.empty<String>(), fc.setTaskType(TextEmbedder.EmbeddingType.CLUSTERING).setRole(TextEmbedder.TextRole.QUERY).build().title())
        val ld = LanguageDetector.LanguageDetectorOptions.builder()
        assertEquals("Missing required properties: baseOptions", assertThrows(IllegalStateException::class.java) { ld.build() }.message)
        val lo = ld.setBaseOptions(base).setMaxResults(3).build()
        // maxResults is kept as given, and the allowlist defaults to empty.
        assertEquals(listOf(Optional.of(3), emptyList<String>()), listOf(lo.maxResults(), lo.categoryAllowlist()))
    }
}
