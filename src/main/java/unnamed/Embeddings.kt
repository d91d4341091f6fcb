/*
 * Keeps texts awaiting an embedding vector in SQLite, and computes vectors with MediaPipe's
 * on-device text embedder. The repository lists the rows whose vector is null and stores a vector
 * as a float blob. The resolver builds an embedder from a model asset path, and the embedder
 * embeds each text of a batch in turn. RecomputePendingEmbeddingsUseCase just holds a repository
 * and a resolver.
 */
package unnamed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.text.textembedder.TextEmbedder
import java.nio.ByteBuffer

class RecomputePendingEmbeddingsUseCase(val repository: EmbeddingRepository, val resolver: EmbedderResolver)

data class PendingEmbedding(val id: String, val text: String)

interface EmbeddingRepository {
    fun pendingEmbeddings(): List<PendingEmbedding>
    fun saveEmbedding(id: String, vector: FloatArray)
}

/** Texts and their vectors; a row without a vector is pending. */
class SqliteEmbeddingRepository(context: Context) : SQLiteOpenHelper(context, "embeddings.db", null, 1), EmbeddingRepository {
    override fun onCreate(db: SQLiteDatabase) =
        db.execSQL("CREATE TABLE embeddings (id TEXT PRIMARY KEY, text TEXT NOT NULL, vector BLOB)")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * ORDER BY rowid returns pending rows in insertion order, and use closes the cursor even if
     * reading throws.
     */
    override fun pendingEmbeddings() =
        readableDatabase.rawQuery("SELECT id, text FROM embeddings WHERE vector IS NULL ORDER BY rowid", null).use {
            buildList { while (it.moveToNext()) add(PendingEmbedding(it.getString(0), it.getString(1))) }
        }

    override fun saveEmbedding(id: String, vector: FloatArray) {
        // Takes four bytes per float in ByteBuffer's default big-endian order, so 384 floats make
        // 1536 bytes. An unknown id updates no row and raises no error.
        val blob = ByteBuffer.allocate(vector.size * 4).apply { asFloatBuffer().put(vector) }.array()
        writableDatabase.execSQL("UPDATE embeddings SET vector = ? WHERE id = ?", arrayOf(blob, id))
    }
}

fun interface EmbedderResolver {
    suspend fun resolve(): Embedder
}

fun interface Embedder {
    suspend fun embedBatch(texts: List<String>): List<FloatArray>
}

/** Resolves the on-device text embedder of the model at [modelPath]. */
class MediaPipeEmbedderResolver(private val context: Context, private val modelPath: String) : EmbedderResolver {
    override suspend fun resolve(): Embedder = MediaPipeEmbedder(context, modelPath)
}

class MediaPipeEmbedder(context: Context, modelPath: String) : Embedder {
    /**
     * L2 normalisation gives every vector unit length.
     */
    private val embedder = TextEmbedder.createFromOptions(
        context,
        TextEmbedder.TextEmbedderOptions.builder()
            .setBaseOptions(BaseOptions.builder().setModelAssetPath(modelPath).build())
            .setL2Normalize(true)
            .build(),
    )

    /**
     * Makes one embed call per text and keeps the first embedding of each result.
     */
    override suspend fun embedBatch(texts: List<String>) =
        texts.map { embedder.embed(it).embeddingResult().embeddings()[0].floatEmbedding() }
}
