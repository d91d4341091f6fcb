package unnamed

import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

/** What a model download is doing; a queued one carries the last running progress. */
sealed interface DownloadState
data class DownloadQueued(val progress: Int) : DownloadState
data class DownloadRunning(val progress: Int) : DownloadState

data class ModelDownload(val fileName: String, val state: DownloadState)

object ModelDownloads {
    const val PROGRESS = "progress"

    /** Finished work has no download state. */
    fun stateOf(info: im9, lastProgress: Int): DownloadState? = when (info.b) {
        im9.State.RUNNING -> DownloadRunning(info.progress[PROGRESS] as? Int ?: lastProgress)
        im9.State.ENQUEUED, im9.State.BLOCKED -> DownloadQueued(lastProgress)
        else -> null
    }

    /** The active download among the model download work items, as WorkManager reports them. */
    fun active(workInfos: Flow<List<im9>>): Flow<ModelDownload?> = flow {
        workInfos.collect(DispatchingCollector(0).also { it.downstream = this; it.owner = Ref.IntRef() })
    }
}

enum class ModelFormat(val extension: String, private val label: String) {
    TASK("task", "Task"), LITERT_LM("litertlm", "LiteRT-LM"), TFLITE("tflite", "TFLite");

    fun displayName() = label
}

object FormatLookup {
    fun find(formats: List<ModelFormat>, fileName: String) =
        formats.firstOrNull { fileName.endsWith(".${it.extension}", ignoreCase = true) }
}

data class DownloadRecord(val id: String, val fileName: String, val path: String, val sizeBytes: Long)

data class DownloadedModel(val id: String, val fileName: String, val sizeBytes: Long, val format: String?, val updatedAt: Long?)

class LocalModelRepository(private val modelsDir: File) {
    /** The file name of the model in the models folder that [ref] names (by file name or path, with or without extension). */
    suspend fun resolveName(ref: String): String? = withContext(Dispatchers.IO) {
        val name = File(ref).name
        modelsDir.listFiles()?.firstOrNull {
            it.isFile && FormatLookup.find(formats, it.name) != null && (it.name == name || it.nameWithoutExtension == name)
        }?.name
    }

    /** Details of the downloaded model that each record describes. */
    fun details(records: Flow<DownloadRecord?>): Flow<DownloadedModel?> = flow {
        records.collect(DispatchingCollector(7).also { it.downstream = this })
    }

    companion object {
        val formats = ModelFormat.entries
    }
}

data class CatalogItem(val id: String, val name: String, val url: String)

data class CatalogModel(val id: String, val name: String, val url: String, val fileName: String, val format: ModelFormat)

class ModelCatalog {
    /** Null when the item's file is not in a model format the app runs. */
    fun toModel(item: CatalogItem): CatalogModel? {
        val fileName = item.url.substringBefore('?').substringAfterLast('/')
        return FormatLookup.find(LocalModelRepository.formats, fileName)?.let { CatalogModel(item.id, item.name, item.url, fileName, it) }
    }

    fun models(items: Flow<List<CatalogItem>>): Flow<List<CatalogModel>> = flow {
        items.collect(DispatchingCollector(8).also { it.downstream = this; it.owner = this@ModelCatalog })
    }
}
