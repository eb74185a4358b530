/*
 * Serializes app data into one JSON object and restores it. export reads every setting, plus the
 * rows of each table listed in SECTIONS under a top-level key named after that table. Settings are
 * split by key prefix into "preferences" and "multiViewPresets". preview counts what a document
 * holds without changing anything. import writes the chosen parts back: settings through
 * PreferencesRepository, and rows through raw SQLite inserts that keep every exported column. Each
 * setting carries a type tag so Int, Long, Float, Boolean, String and string sets come back with
 * their own types.
 */
package com.bririro.data.backup

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.bririro.data.local.AppDatabase
import com.bririro.data.repository.PreferencesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

/** What a backup file holds, counted for the restore preview. */
data class BackupPreview(
    val createdAt: Long, val preferences: Int, val providers: Int, val savedLibrary: Int,
    val playbackHistory: Int, val multiViewPresets: Int, val recordingSchedules: Int
)

/** On restore, what happens to a row or setting already here under the same id or key. */
enum class BackupConflictStrategy { KEEP_EXISTING, REPLACE_EXISTING }

/** What a restore takes from the file, and how it meets what is already here. */
data class BackupImportPlan(
    val conflictStrategy: BackupConflictStrategy = BackupConflictStrategy.KEEP_EXISTING,
    val importPreferences: Boolean = true,
    val importProviders: Boolean = true,
    val importSavedLibrary: Boolean = true,
    val importPlaybackHistory: Boolean = true,
    val importMultiViewPresets: Boolean = true,
    val importRecordingSchedules: Boolean = true
)

/**
 * Writes the app's data to one JSON document and reads it back: settings, sources (their
 * credentials as stored, encrypted), favourites and groups, playback history, multi-view presets
 * (the settings under [MULTI_VIEW_PREFIX]) and recording schedules.
 */
class BackupManager(private val database: AppDatabase, private val preferences: PreferencesRepository) {

    /** The backup document of everything there is now. */
    suspend fun export(): String = withContext(Dispatchers.IO) {
        // One snapshot feeds both filters, so each setting lands in exactly one of the two
        // settings objects.
        val settings = preferences.snapshot()
        // Besides version, createdAt and the two settings objects, every table gets its own key,
        // so the saved library appears as both "favorite_groups" and "favorites".
        val json = JsonObject(
            mapOf(
                "version" to JsonPrimitive(1),
                "createdAt" to JsonPrimitive(System.currentTimeMillis()),
                PREFERENCES to settingsJson(settings.filterKeys { !it.startsWith(MULTI_VIEW_PREFIX) }),
                MULTI_VIEW to settingsJson(settings.filterKeys { it.startsWith(MULTI_VIEW_PREFIX) })
            ) + SECTIONS.values.flatten().associateWith { table -> JsonArray(rows(table)) }
        )
        json.toString()
    }

    fun preview(document: String): BackupPreview {
        val json = Json.parseToJsonElement(document).jsonObject
        // Sums the array sizes of a section's tables, with a missing table counting 0: 2 favourite
        // groups and 5 favourites give savedLibrary = 7.
        fun rows(section: String) = SECTIONS.getValue(section).sumOf { json[it]?.jsonArray?.size ?: 0 }
        return BackupPreview(
            createdAt = json["createdAt"]?.jsonPrimitive?.long ?: 0L,
            preferences = json[PREFERENCES]?.jsonObject?.size ?: 0,
            providers = rows(PROVIDERS),
            savedLibrary = rows(SAVED_LIBRARY),
            playbackHistory = rows(PLAYBACK_HISTORY),
            multiViewPresets = json[MULTI_VIEW]?.jsonObject?.size ?: 0,
            recordingSchedules = rows(RECORDING_SCHEDULES)
        )
    }

    /** Restores what [plan] selects from [document]; returns the ids of the sources it brought in. */
    suspend fun import(document: String, plan: BackupImportPlan): List<Long> = withContext(Dispatchers.IO) {
        val json = Json.parseToJsonElement(document).jsonObject
        val replace = plan.conflictStrategy == BackupConflictStrategy.REPLACE_EXISTING
        // Settings are restored before the database transaction and outside it, so they stay even
        // if a later table insert throws; the replace flag is passed on to PreferencesRepository
        // to apply.
        if (plan.importPreferences) json[PREFERENCES]?.let { preferences.restore(settingsOf(it.jsonObject), replace) }
        if (plan.importMultiViewPresets) json[MULTI_VIEW]?.let { preferences.restore(settingsOf(it.jsonObject), replace) }
        val chosen = mapOf(
            PROVIDERS to plan.importProviders, SAVED_LIBRARY to plan.importSavedLibrary,
            PLAYBACK_HISTORY to plan.importPlaybackHistory, RECORDING_SCHEDULES to plan.importRecordingSchedules
        )
        // With IGNORE, a row whose key already exists is skipped and insert returns -1; with
        // REPLACE, the backup's row takes its place.
        val conflict = if (replace) SQLiteDatabase.CONFLICT_REPLACE else SQLiteDatabase.CONFLICT_IGNORE
        val imported = mutableListOf<Long>()
        // All table inserts share one transaction, so a failure on any row rolls back every table
        // restored in this call.
        database.runInTransaction {
            val db = database.openHelper.writableDatabase
            // SECTIONS keeps its declared order, so providers go in first and favorite_groups go
            // in before the favorites that point at them by groupId.
            SECTIONS.filterKeys { chosen.getValue(it) }.values.flatten().forEach { table ->
                json[table]?.jsonArray?.forEach { row ->
                    val id = db.insert(table, conflict, contentValues(row.jsonObject))
                    // Only provider rows actually written are reported; ignored duplicates return
                    // -1 and are left out.
                    if (table == "providers" && id != -1L) imported += id
                }
            }
        }
        imported
    }

    /**
     * Reads a whole table with SELECT *, so every column, key included, is exported under its
     * column name and restored ids match the backup's.
     */
    private fun rows(table: String): List<JsonObject> = database.query("SELECT * FROM $table", null).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(JsonObject(cursor.columnNames.indices.associate { i ->
                    cursor.getColumnName(i) to when (cursor.getType(i)) {
                        // Null, integer and float columns map to the JSON value of the same kind;
                        // text and any other type are read as strings.
                        Cursor.FIELD_TYPE_NULL -> JsonNull
                        Cursor.FIELD_TYPE_INTEGER -> JsonPrimitive(cursor.getLong(i))
                        Cursor.FIELD_TYPE_FLOAT -> JsonPrimitive(cursor.getDouble(i))
                        else -> JsonPrimitive(cursor.getString(i))
                    }
                }))
            }
        }
    }

    private fun contentValues(row: JsonObject) = ContentValues().apply {
        row.forEach { (column, value) ->
            val primitive = value as? JsonPrimitive
            // Strings are checked before numbers, so a text value such as "123" is restored as
            // text, not as an integer.
            when {
                // A null, or an array or object that is not a primitive, is written as SQL NULL.
                primitive == null || primitive is JsonNull -> putNull(column)
                primitive.isString -> put(column, primitive.content)
                // Whole numbers are stored as Long; anything else goes through doubleOrNull, so
                // 2.5 is stored as a double.
                primitive.longOrNull != null -> put(column, primitive.longOrNull)
                else -> put(column, primitive.doubleOrNull)
            }
        }
    }

    /** Settings as {key: {"type": ..., "value": ...}}, so each comes back with its own type. */
    private fun settingsJson(settings: Map<String, Any?>) = JsonObject(settings.mapNotNull { (key, value) ->
        val (type, json) = when (value) {
            is String -> "string" to JsonPrimitive(value)
            is Int -> "int" to JsonPrimitive(value)
            is Long -> "long" to JsonPrimitive(value)
            is Float -> "float" to JsonPrimitive(value)
            is Boolean -> "boolean" to JsonPrimitive(value)
            is Set<*> -> "set" to JsonArray(value.map { JsonPrimitive(it.toString()) })
            else -> return@mapNotNull null
        }
        // For example, an Int 5 becomes {"type": "int", "value": 5}; nulls and values of other
        // types are dropped, and set elements are written with toString.
        key to JsonObject(mapOf("type" to JsonPrimitive(type), "value" to json))
    }.toMap())

    /**
     * Reverses settingsJson. An entry missing "type" or "value" makes getValue throw, and an
     * unknown or "string" type comes back as the value's text.
     */
    private fun settingsOf(json: JsonObject): Map<String, Any> = json.mapValues { (_, entry) ->
        val value: JsonElement = entry.jsonObject.getValue("value")
        // An Int travels as a whole number and a Float as a double, so both are narrowed back
        // here.
        when (entry.jsonObject.getValue("type").jsonPrimitive.content) {
            "int" -> value.jsonPrimitive.long.toInt()
            "long" -> value.jsonPrimitive.long
            "float" -> value.jsonPrimitive.doubleOrNull!!.toFloat()
            "boolean" -> value.jsonPrimitive.booleanOrNull!!
            "set" -> value.jsonArray.map { it.jsonPrimitive.content }.toSet()
            else -> value.jsonPrimitive.content
        }
    }

    companion object {
        /**
         * Settings whose key starts with this go only into multiViewPresets in a backup, and
         * preview counts them as presets.
         */
        const val MULTI_VIEW_PREFIX = "multi_view_"
        private const val PREFERENCES = "preferences"
        private const val MULTI_VIEW = "multiViewPresets"
        private const val PROVIDERS = "providers"
        private const val SAVED_LIBRARY = "savedLibrary"
        private const val PLAYBACK_HISTORY = "playbackHistory"
        private const val RECORDING_SCHEDULES = "recordingSchedules"

        /** Each switchable part and the tables it holds, in the order they are restored. */
        private val SECTIONS = mapOf(
            PROVIDERS to listOf("providers"),
            SAVED_LIBRARY to listOf("favorite_groups", "favorites"),
            PLAYBACK_HISTORY to listOf("playback_history"),
            RECORDING_SCHEDULES to listOf("recording_schedules")
        )
    }
}
