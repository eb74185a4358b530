/*
 * TV provider stand-in, written for this project: the system TV provider (authority
 * android.media.tv, TvContract) is not in this host. This content provider keeps channel rows in
 * memory: insert, query and delete, a `?input=` query parameter selecting one input's rows.
 * Tests and the start register it with Robolectric: TvProviderStandIn.register().
 */
package stubs.tvprovider

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.tv.TvContract
import android.net.Uri
import org.robolectric.Robolectric

class TvProviderStandIn : ContentProvider() {
    /** The stored rows, each a column → value map with its `_id`. */
    val rows = mutableListOf<Map<String, Any?>>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1L
        rows += values!!.keySet().associateWith { values.get(it) } + (TvContract.Channels._ID to id)
        return ContentUris.withAppendedId(uri, id)
    }

    /**
     * The selection, its args and sortOrder are ignored here, unlike the system TV provider, which
     * applies them.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        val selected = rowsFor(uri)
        val columns = projection ?: selected.flatMap { it.keys }.distinct().toTypedArray()
        return MatrixCursor(columns).apply { selected.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val gone = rowsFor(uri)
        rows.removeAll(gone)
        return gone.size
    }

    /**
     * Update changes nothing and reports 0 rows, unlike the system TV provider, which updates the
     * matching rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    override fun getType(uri: Uri) = TvContract.Channels.CONTENT_TYPE

    private fun rowsFor(uri: Uri) = uri.getQueryParameter("input")
        ?.let { input -> rows.filter { it[TvContract.Channels.COLUMN_INPUT_ID] == input } } ?: rows.toList()

    companion object {
        fun register(): TvProviderStandIn = Robolectric.setupContentProvider(TvProviderStandIn::class.java, TvContract.AUTHORITY)
    }
}
