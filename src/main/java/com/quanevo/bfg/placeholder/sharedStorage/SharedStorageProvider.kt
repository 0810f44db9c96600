/*
 * Shares one SQLite table of key, value and updated columns with other apps through a
 * ContentProvider. A UriMatcher splits URIs under AUTHORITY into the whole table and a single row
 * keyed by the last path segment. insert accepts only the table form and upserts by key, while
 * query, update and delete narrow to one key for the row form. DBHelper creates the table on first
 * open, and every write notifies observers of the affected URI.
 */
package com.quanevo.bfg.placeholder.sharedStorage

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.util.Log

class SharedStorageProvider : ContentProvider()
{
    private val TAG = SharedStorageProvider::class.java.simpleName
    /**
     * Set up in init with the two URI forms below; any other URI matches NO_MATCH.
     */
    private val sUriMatcher: UriMatcher              // to handle incoming URI
    private var m_dbHelper: DBHelper? = null  // db helper
    private var m_db: SQLiteDatabase? = null   // db object

    companion object {
        val m_dbName = "shared_storage"
        val m_dbVersion = 1
        /**
         * _key is the primary key, which lets insert's replace act as an upsert.
         */
        val m_dbCreateQuery = "CREATE TABLE IF NOT EXISTS `$m_dbName` (\n" +
                "  `${dbFields._key}` varchar(255) primary key,\n" +
                "  `${dbFields._value}` varchar(255),\n" +
                "  `${dbFields._updated}` timestamp default current_timestamp\n" +
                ");"

        /**
         * Authority of this app's own provider; SharedStorage leaves it out of the package scan
         * and reads it first.
         */
        val AUTHORITY: String = "com.quanevo.mor2.${SharedStorageProvider::class.java.simpleName}"
        fun fullContentPathFromAuthority(authority: String) : String
        {
            return "content://$authority/$m_dbName"}

        val CONTENT_STR = fullContentPathFromAuthority(AUTHORITY)
        val CONTENT_URI: Uri = Uri.parse(CONTENT_STR)
    }

    object dbFields
    {
        val _key = "_key"
        val _value = "_value"
        val _updated = "_updated"
    }

    object requestType {
        const val WHOLE_TABLE = 1
        const val ROW_BY_KEY = 2
    }

    init {
        sUriMatcher = UriMatcher(UriMatcher.NO_MATCH)
        sUriMatcher.addURI(AUTHORITY, m_dbName, requestType.WHOLE_TABLE)
        sUriMatcher.addURI(AUTHORITY, "$m_dbName/*", requestType.ROW_BY_KEY)
    }

    override fun onCreate(): Boolean {
        Log.d(TAG, "onCreate")
        // Without a context no helper is made, so insert later throws and update or delete return
        // 0.
        val context = context ?: return false
        m_dbHelper = DBHelper(context)
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        Log.d(TAG, "insert: $uri")
        // Only the table URI is accepted; a row URI or any other URI throws.
        if (sUriMatcher.match(uri) != requestType.WHOLE_TABLE) throw IllegalArgumentException("Wrong URI: $uri")
        m_db = m_dbHelper?.writableDatabase
        // replace removes any row with the same _key before inserting, so repeated setValue calls
        // leave one row per key. A null database makes this line throw.
        m_db?.replace(m_dbName, null, values) ?: throw IllegalArgumentException("Unable to insert into db: $uri")
        // The result is the table URI plus the key, e.g. key k gives .../shared_storage/k.
        val resUri = Uri.withAppendedPath(CONTENT_URI, values?.getAsString(dbFields._key))
        context?.contentResolver?.notifyChange(resUri, null)
        return resUri
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        Log.d(TAG, "query: $uri")
        val queryBuilder = SQLiteQueryBuilder()
        queryBuilder.tables = m_dbName

        val projectionMap = HashMap<String, String>()
        projectionMap[dbFields._key] = dbFields._key
        projectionMap[dbFields._value] = dbFields._value
        projectionMap[dbFields._updated] = dbFields._updated
        queryBuilder.setProjectionMap(projectionMap)


        var sel: String? = null
        var selArgs: Array<String>? = null
        // A row URI filters on _key equal to its last path segment. The table URI and any
        // unmatched URI return every row, and the caller's selection, args and sort order are not
        // passed to the query.
        when (sUriMatcher.match(uri)) {
            requestType.WHOLE_TABLE -> {
                Log.d(TAG, "WHOLE_TABLE")
            }
            requestType.ROW_BY_KEY -> {
                Log.d(TAG, "ROW_BY_KEY")
                sel = "${dbFields._key} = ?"
                selArgs = arrayOf(uri.lastPathSegment ?: "")
            }
            else -> {}
        }

        m_db = m_dbHelper?.writableDatabase
        val cursor = queryBuilder.query(m_db, projection, sel, selArgs, null, null, null)
        cursor.setNotificationUri(context?.contentResolver, uri)
        return cursor
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        Log.d(TAG, "update: $uri")
        var sel = selection
        var selArgs = selectionArgs
        when (sUriMatcher.match(uri)) {
            requestType.WHOLE_TABLE -> Log.d(TAG, "WHOLE_TABLE")
            requestType.ROW_BY_KEY -> {
                Log.d(TAG, "ROW_BY_KEY")
                val rowID = uri.lastPathSegment
                Log.d(TAG, "row id = $rowID")
                // The key condition is ANDed onto any caller selection, and the key is added last
                // to the args so it binds to that final placeholder. For example, selection v = ?
                // with args [x] on row k becomes v = ? AND _key = ? with [x, k].
                if (sel.isNullOrEmpty()) {
                    sel = "${dbFields._key} = ?"
                } else {
                    sel = "$sel AND ${dbFields._key} = ?"
                }
                selArgs = (selectionArgs ?: emptyArray()) + (rowID ?: "")
            }
            else -> throw IllegalArgumentException("Wrong URI: $uri")
        }
        m_db = m_dbHelper?.writableDatabase
        val rowsCount: Int = m_db?.update(m_dbName, values, sel, selArgs) ?: 0
        context?.contentResolver?.notifyChange(uri, null)
        return rowsCount
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        Log.d(TAG, "delete: $uri")
        var sel = selection
        var selArgs = selectionArgs
        // Narrows to one key the same way update does; on the table URI a null selection removes
        // every row.
        when (sUriMatcher.match(uri)) {
            requestType.WHOLE_TABLE -> Log.d(TAG, "WHOLE_TABLE")
            requestType.ROW_BY_KEY -> {
                Log.d(TAG, "ROW_BY_KEY")
                val rowID = uri.lastPathSegment
                Log.d(TAG, "row id = $rowID")
                if (sel.isNullOrEmpty()) {
                    sel = "${dbFields._key} = ?"
                } else {
                    sel = "$sel AND ${dbFields._key} = ?"
                }
                selArgs = (selectionArgs ?: emptyArray()) + (rowID ?: "")
            }
            else -> throw IllegalArgumentException("Wrong URI: $uri")
        }
        m_db = m_dbHelper?.writableDatabase
        val rowsCount: Int = m_db?.delete(m_dbName, sel, selArgs) ?: 0
        context?.contentResolver?.notifyChange(uri, null)
        return rowsCount
    }

    override fun getType(uri: Uri): String? {
        Log.d(TAG, "getType: $uri")
        // This is the item type for one row; the table form swaps .item for .dir.
        val contentStr = "vnd.android.cursor.item/vnd.${AUTHORITY}.$m_dbName"
        return when (sUriMatcher.match(uri)) {
            requestType.WHOLE_TABLE -> contentStr.replace(".item", ".dir")
            requestType.ROW_BY_KEY -> contentStr
            else -> null
        }
    }

    /**
     * Opens the shared_storage database and creates the table in onCreate on first use.
     * SQLiteOpenHelper keeps the opened database, so the repeated writableDatabase calls reuse it.
     */
    private class DBHelper(context: Context) : SQLiteOpenHelper(context, m_dbName, null, m_dbVersion)
    {
        override fun onCreate(db: SQLiteDatabase?) {
            db?.execSQL(m_dbCreateQuery)
        }

        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        }
    }
}
