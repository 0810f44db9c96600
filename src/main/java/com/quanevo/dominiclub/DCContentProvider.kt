/*
 * Keeps string key/value pairs in one SQLite table named config and exposes them through a
 * ContentProvider, so several game apps can read each other's settings. The companion object
 * builds this game's authority and URL from its game id. It also lists other installed providers
 * whose authority fits the DCContentProvider pattern. onCreate opens the database once. Each
 * query, update, delete and getType call builds a new UriMatcher from the incoming URI's
 * authority. That matcher tells the whole table apart from config/<key> for a single row, and the
 * write methods notify the content resolver afterwards.
 */
package com.quanevo.dominiclub

import android.annotation.SuppressLint
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri


class DCContentProvider : ContentProvider() {
    companion object {
        //region DB Stuff
        object dbStuff {
            //region Members
            val m_dbName: String = "DClub"
            val m_tableName: String = "config"
            val m_dbVersion: Int = 1
            /**
             * _key is the primary key, so there is at most one row per key, and the replace in
             * insert overwrites the row that already holds that key.
             */
            val m_createDbTable: String = "CREATE TABLE " + m_tableName + " (_key CHAR(64) PRIMARY KEY NOT NULL, _value CHAR(128) NOT NULL);"
            val m_dropDbTable: String = "DROP TABLE IF EXISTS $m_tableName"
            /**
             * Shared by every provider instance in the process; query assigns a new map to it on
             * each call instead of adding to the old one.
             */
            var m_keysProjectionMap: HashMap<String, String> = HashMap()
            //endregion
        }
        class DatabaseHelper (context: Context?, name:String?, factory: SQLiteDatabase.CursorFactory?, version:Int) : SQLiteOpenHelper(context, name, factory, version) {
            override fun onCreate(db: SQLiteDatabase?) {
                if (db == null) {
                    return
                }
                db.execSQL(dbStuff.m_createDbTable)
            }
            /**
             * Any version change drops the table and creates it again, so all stored pairs are
             * lost rather than migrated.
             */
            override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
                if (db == null) {
                    return
                }
                db.execSQL(dbStuff.m_dropDbTable)
                onCreate(db)
            }
        }
        object possilbleRequests {
            const val CONFIG = 1
            const val CONFIG_BY_KEY = 2
        }
        object dbFields {
            //region Members
            val _key = "_key"
            val _value = "_value"
            //endregion
        }
        //endregion
        object contentProviderStuff {
            // system's content provider essensials
            //region Members
            val CURSOR_DIR = "vnd.android.cursor.dir"
            val CURSOR_ITEM = "vnd.android.cursor.item"
            //endregion
            fun getProviderNameByUri(uri: Uri): String {
                // Removes every occurrence of the suffix and then appends it once. For example,
                // com.quanevo.a.DCContentProvider becomes com.quanevo.a and then
                // com.quanevo.a.DCContentProvider again, while com.quanevo.a simply gains the
                // suffix.
                val postfix = ".${DCContentProvider::class.simpleName}"
                val oldPath = uri.authority.orEmpty().replace(postfix, "")
                return "$oldPath$postfix"
            }
            public val providerNameByGameInfo: String
                get() = (".${DCContentProvider::class.simpleName}").run { "${Helper.m_gameInfo.m_gameId}$this" }
            public val URL: String
                get() = "content://$providerNameByGameInfo/${dbStuff.m_tableName}"
            public val contentUri: Uri
                get() = Uri.parse(URL)
        }
        object Matcher {
            /**
             * The matcher is registered under the suffix-normalised form of the URI's own
             * authority, so it only recognises URIs whose authority already ends with the suffix
             * exactly once; any other authority gives NO_MATCH.
             */
            public fun get(uri: Uri): UriMatcher {
                val matcher = UriMatcher(UriMatcher.NO_MATCH)
                matcher.addURI(contentProviderStuff.getProviderNameByUri(uri), dbStuff.m_tableName, possilbleRequests.CONFIG)
                matcher.addURI(contentProviderStuff.getProviderNameByUri(uri), "${dbStuff.m_tableName}/*", possilbleRequests.CONFIG_BY_KEY)
                return matcher
            }
        }

        public fun isOurProvider(inProvider: String): Boolean {
            return (getFullProviderPath(contentProviderStuff.providerNameByGameInfo) == inProvider)
        }
        private fun getFullProviderPath(shortPath: String): String {
            return "content://${shortPath}/${dbStuff.m_tableName}"
        }
        @SuppressLint("QueryPermissionsNeeded")
        public fun getDCContentProviders(context: Context): ArrayList<String> {
            val results = ArrayList<String>()
            val ourContentProvider = contentProviderStuff.providerNameByGameInfo
            // containsMatchIn matches anywhere in the authority, so any authority that contains
            // com.quanevo. followed later by DCContentProvider is accepted.
            val regex = ("com\\.quanevo\\..*DCContentProvider").toRegex()
            context.run {
                val installedPackages = packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)
                for (curApp in installedPackages) {
                    if (curApp.providers == null) {
                        continue
                    }
                    curApp.providers.forEach { curProvider: ProviderInfo? ->
                        if ((curProvider == null) || (curProvider.authority == null)) {
                            return@forEach
                        }
                        val providerNameExternal = curProvider.authority
                        if ((providerNameExternal != null) && (providerNameExternal != ourContentProvider) && (regex.containsMatchIn(providerNameExternal))) {
                            results.add(getFullProviderPath(providerNameExternal))
                        }
                    }
                }
            }
            // This game's own URL is always placed at index 0, and the loop skips its authority so
            // that it does not appear twice.
            results.add(0, getFullProviderPath(ourContentProvider))
            return results
        }
    }
    private var db: SQLiteDatabase? = null
    override fun onCreate(): Boolean {
        // Opening the writable database runs DatabaseHelper.onCreate the first time, which creates
        // the config table.
        db = DatabaseHelper(context, dbStuff.m_dbName, null, dbStuff.m_dbVersion).writableDatabase
        return (db != null)
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        var rowId: Long? = -1
        try {
            // replace returns the new row id, or -1 on failure; rowId is null only when db is
            // null, and then insert returns null.
            rowId = db?.replace(dbStuff.m_tableName, "", values)
        } catch (ex: Exception) {
            System.out.print(ex.localizedMessage)
        }
        if (rowId == null) {
            return null
        }
        if (rowId > 0) {//Anything that is bigger than zero is ok
            // The returned URI is built from this game's own content URI plus the stored key, not
            // from the authority of the incoming uri.
            val _uri: Uri = contentProviderStuff.contentUri.buildUpon().appendPath(values?.getAsString(dbFields._key)).build()
            context?.run {contentResolver?.run {notifyChange(_uri, null)} }
            return _uri
        }
        //no new row id, fall back to updating the row of the key
        update(uri, values, "${dbFields._key} = ?", arrayOf(values?.getAsString(dbFields._key) ?: ""))
        return uri
    }
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        var querySelection: String? = selection
        var querySelectionArgs: Array<String>? = selectionArgs
        val sqlBuilder: SQLiteQueryBuilder = SQLiteQueryBuilder()
        sqlBuilder.tables = dbStuff.m_tableName
        // The key/value projection map is installed first, but both matched branches clear it, so
        // it only applies to a URI that matches neither pattern; such a URI runs with the caller's
        // selection unchanged.
        dbStuff.m_keysProjectionMap = HashMap()
        dbStuff.m_keysProjectionMap[dbFields._key] = dbFields._key
        dbStuff.m_keysProjectionMap[dbFields._value] = dbFields._value
        sqlBuilder.setProjectionMap(dbStuff.m_keysProjectionMap)
        val uriMatcher: UriMatcher = Matcher.get(uri)
        when (uriMatcher.match(uri)) {
            possilbleRequests.CONFIG -> {
                sqlBuilder.setProjectionMap(null)
            }
            possilbleRequests.CONFIG_BY_KEY -> {
                querySelection = "${dbFields._key} = ?"
                querySelectionArgs = arrayOf(uri.pathSegments[1])
                sqlBuilder.setProjectionMap(null)
            }
        }
        val c: Cursor = sqlBuilder.query(db, projection, querySelection, querySelectionArgs, null, null, sortOrder)
        // Cursor observers refresh when update or delete later calls notifyChange on this same
        // uri.
        c.setNotificationUri(context?.contentResolver, uri)
        return c
    }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        var count: Int? = 0
        val uriMatcher: UriMatcher = Matcher.get(uri)
        when (uriMatcher.match(uri)) {
            possilbleRequests.CONFIG -> {
                count = db?.update(dbStuff.m_tableName, values, selection, selectionArgs)
            }
            possilbleRequests.CONFIG_BY_KEY -> {
                count = db?.update(dbStuff.m_tableName, values, "${dbFields._key} = ?", arrayOf(uri.pathSegments[1]))
            }
            else -> {
            }
        }
        // Observers are notified even when the URI matched nothing and count stays 0.
        context?.run { contentResolver?.run{notifyChange(uri, null)} }
        return count ?: 0
    }
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        var count: Int? = 0
        val uriMatcher: UriMatcher = Matcher.get(uri)
        when (uriMatcher.match(uri)) {
            possilbleRequests.CONFIG -> {
                // A null selection deletes every row in the table.
                count = db?.delete(dbStuff.m_tableName, selection, selectionArgs)
            }
            possilbleRequests.CONFIG_BY_KEY -> {
                count = db?.delete(dbStuff.m_tableName, "${dbFields._key} = ?", arrayOf(uri.pathSegments[1]))
            }
            else -> {
            }
        }
        context?.run { contentResolver?.run{ notifyChange(uri, null)}}
        return count ?: 0
    }
    /**
     * Unknown URIs throw here, whereas query, update and delete fall through without an error.
     */
    override fun getType(uri: Uri): String? {
        val uriMatcher: UriMatcher = Matcher.get(uri)
        return when (uriMatcher.match(uri)) {
            possilbleRequests.CONFIG -> {
                "${contentProviderStuff.CURSOR_DIR}/vnd.quanevo.${dbStuff.m_dbName}"
            }
            possilbleRequests.CONFIG_BY_KEY -> {
                "${contentProviderStuff.CURSOR_ITEM}/vnd.quanevo.${dbStuff.m_dbName}"
            }
            else -> throw IllegalArgumentException("Unsupported URI: $uri")
        }
    }
}
