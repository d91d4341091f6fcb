/*
 * Keeps prompt presets in one table of presets.db, one row per id. Tags are stored as a JSON array
 * string and built_in as 0 or 1. The node type round-trips through its StageKind name. load and
 * save run on the IO dispatcher and convert between rows and PromptPreset.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** The app's prompt presets: one SQLite table, tags as a JSON array. */
class PresetStore(context: Context) : SQLiteOpenHelper(context, "presets.db", null, 1), PresetRepository {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE presets (id TEXT PRIMARY KEY, name TEXT NOT NULL, description TEXT NOT NULL, " +
                "node_type TEXT NOT NULL, system_prompt TEXT NOT NULL, tags TEXT NOT NULL, built_in INTEGER NOT NULL)"
        )
    }

    /**
     * The schema stays at version 1, so there are no upgrade steps.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    override suspend fun load(id: String): PromptPreset? = withContext(Dispatchers.IO) {
        // The id is bound as a query argument; use closes the cursor on both the early null return
        // and the normal path.
        readableDatabase.rawQuery("SELECT * FROM presets WHERE id = ?", arrayOf(id)).use { c ->
            if (!c.moveToFirst()) return@withContext null
            // The tags column must hold a JSON array, or JSONArray throws JSONException.
            val tags = JSONArray(c.getString(c.getColumnIndexOrThrow("tags")))
            // StageKind.valueOf throws IllegalArgumentException for a stored node type name that
            // the enum lacks.
            PromptPreset(
                id,
                c.getString(c.getColumnIndexOrThrow("name")),
                c.getString(c.getColumnIndexOrThrow("description")),
                StageKind.valueOf(c.getString(c.getColumnIndexOrThrow("node_type"))),
                c.getString(c.getColumnIndexOrThrow("system_prompt")),
                List(tags.length()) { tags.getString(it) },
                c.getInt(c.getColumnIndexOrThrow("built_in")) != 0,
            )
        }
    }

    override suspend fun save(preset: PromptPreset): Unit = withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            put("id", preset.id)
            put("name", preset.name)
            put("description", preset.description)
            put("node_type", preset.nodeType.name)
            put("system_prompt", preset.systemPrompt)
            // Written as a JSON array string so that load can read it back with JSONArray.
            put("tags", JSONArray(preset.tags).toString())
            put("built_in", if (preset.builtIn) 1 else 0)
        }
        // CONFLICT_REPLACE makes this an upsert: a preset whose id already exists overwrites the
        // whole row.
        writableDatabase.insertWithOnConflict("presets", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
