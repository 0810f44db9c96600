/*
 * Loads key-value rows from a content URI into an in-memory map through a CursorLoader, then runs
 * a completion callback. The constructor starts loader 0 at once; onLoadFinished fills the map,
 * destroys that loader and fires the callback, which is then cleared. getValue reads only the map,
 * so it returns null before loading finishes. setValue and removeValue change the map and the
 * provider together.
 */
package com.quanevo.dominiclub

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

class DBHelper(
    fragmentActivity: FragmentActivity,
    val m_contentURI: Uri,
    onComplete: () -> Unit
) : LoaderManager.LoaderCallbacks<Cursor> {
    val m_fragmentActivity: FragmentActivity = fragmentActivity
    var m_onComplete: (() -> Unit)? = onComplete
    var m_dbContent: HashMap<String, String> = HashMap()

    init {
        LoaderManager.getInstance(m_fragmentActivity).initLoader(0, null, this)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // No projection, so reads rely on the key being column 0 and the value column 1.
        return CursorLoader(
            m_fragmentActivity,
            m_contentURI, null, null, null,
            DCContentProvider.Companion.dbFields._key
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        // A null cursor still fires the callback so callers are not left waiting.
        if (data == null) { onCompleteFun(); return }

        // Cleared so a reload replaces entries instead of merging them.
        m_dbContent.clear()
        data.moveToFirst()
        while (!data.isAfterLast) {
            m_dbContent[data.getString(0)] = data.getString(1)
            data.moveToNext()
        }

        // Same id 0 as initLoader.
        LoaderManager.getInstance(m_fragmentActivity).destroyLoader(0)
        onCompleteFun()
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
    }

    private fun onCompleteFun() {
        m_onComplete?.let { it() }
        // Nulling after the call makes the callback run at most once.
        m_onComplete = null
    }

    fun getValue(_key: String): String? {
        return m_dbContent[_key]
    }

    fun setValue(_key: String, _value: String) {
        val cv = ContentValues().apply {
            put(DCContentProvider.Companion.dbFields._key, _key)
            put(DCContentProvider.Companion.dbFields._value, _value)
        }

        m_dbContent[_key] = _value

        // contentUri is the Uri that represent database
        m_fragmentActivity.contentResolver.insert(
            DCContentProvider.Companion.contentProviderStuff.contentUri, cv
        )
    }

    fun removeValue(_key: String) {
        m_dbContent.remove(_key)
        m_fragmentActivity.contentResolver.delete(
            m_contentURI,
            DCContentProvider.Companion.dbFields._key + " = " + DatabaseUtils.sqlEscapeString(_key),
            null
        )
    }

    companion object staticFields {
        enum class dbKeys(val _key: String) { LOGGED_OUT("LOGGED_OUT"), USER_ID("USER_ID") }
    }

}
