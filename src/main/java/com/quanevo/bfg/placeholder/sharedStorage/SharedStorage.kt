/*
 * Builds, once per process, an in-memory key-value map merged from this app's shared-storage
 * provider and every other installed provider whose authority matches a pattern, and answers
 * lookups from it. The first static call creates the singleton, whose init lists the providers,
 * reads each one's whole table and keeps one record per key. Reads use only this map. setValue
 * writes both the map and this app's own provider table, so other apps can pick the value up when
 * they build their own map.
 */
package com.quanevo.bfg.placeholder.sharedStorage

import android.app.Activity
import android.content.ContentValues
import android.content.pm.PackageManager
import android.net.Uri

// Performs reading from other apps SharedStorageProviders, where $_value is the field of DB with the most recent $_updated value
class SharedStorage(activity: Activity)
{
    /**
     * Maps each key to the newest known record; it is filled once in init and afterwards changed
     * only by setValue.
     */
    private var m_allSharedStorageRecords = mutableMapOf<String, SharedStorageRecord>()

    companion object
    {
        val TAG = SharedStorage::class.java.simpleName
        @Volatile
        private var m_instance: SharedStorage? = null
        // Double-checked lazy singleton: only the first caller's activity is used, so the merge in
        // init runs once per process.
        private fun getInstance(activity: Activity): SharedStorage {
            return m_instance ?: synchronized(SharedStorage::class) {
                if (m_instance == null) m_instance = SharedStorage(activity)
                m_instance!!
            }
        }

        @JvmStatic
        fun hasKey(activity: Activity, _key: String) : Boolean
        {
            return getInstance(activity).m_allSharedStorageRecords.containsKey(_key)
        }
        @JvmStatic
        fun getValue(activity: Activity, _key: String) : String
        {
            // Unknown keys read as an empty string, so hasKey is needed to tell them apart from
            // stored empty values.
            return getInstance(activity).m_allSharedStorageRecords[_key]?.m_value ?: ""
        }
        @JvmStatic
        fun setValue(activity: Activity, _key: String, _value: String) {
            // Seconds since the epoch, kept as a string in the cache but stored as a number in the
            // provider row.
            val ts: Long = (System.currentTimeMillis() / 1000)
            val rec = SharedStorageRecord()
            rec.m_value = _value
            rec.m_updated = ts.toString()
            getInstance(activity).m_allSharedStorageRecords[_key] = rec

            val values = ContentValues()
            values.put(SharedStorageProvider.dbFields._key, _key)
            values.put(SharedStorageProvider.dbFields._value, _value)
            values.put(SharedStorageProvider.dbFields._updated, ts)

            // Goes only to this app's provider, whose insert replaces any existing row with the
            // same key.
            activity.contentResolver.insert(SharedStorageProvider.CONTENT_URI, values)
        }

        private fun getAllDBRecords(activity: Activity, contentUri: Uri) : MutableMap<String, SharedStorageRecord>
        {
            val ret = mutableMapOf<String, SharedStorageRecord>()

            // A provider that returns no cursor adds nothing instead of stopping the merge.
            val cursor = activity.contentResolver.query(contentUri, null, null, null, null) ?: return ret

            cursor.moveToFirst()
            while (!cursor.isAfterLast)
            {
                val rec = SharedStorageRecord()
                val key = cursor.getString(2)
                rec.m_value = cursor.getString(0)
                rec.m_updated = cursor.getString(1)
                ret[key] = rec
                cursor.moveToNext()
            }
            cursor.close()
            return ret
        }

        // Scans every installed package's providers and keeps those whose authority matches the
        // pattern but differs from this app's own. Each match becomes its content URI string.
        private fun getSharedStorageContentProviders(activity: Activity) : ArrayList<String>
        {
            val ret = ArrayList<String>()
            val thisAuthority = SharedStorageProvider.AUTHORITY
            for(packageInfo in activity.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS))
            {
                packageInfo.providers?.let{
                    for(providerInfo in it)
                    {
                        if(providerInfo == null || providerInfo.authority == null) continue

                        val regex = Regex("com\\.quanevo\\..*${SharedStorageProvider::class.java.simpleName}")
                        val authority = providerInfo.authority
                        if(authority != null && authority != thisAuthority && regex.containsMatchIn(authority))
                        {
                            ret.add(SharedStorageProvider.fullContentPathFromAuthority(authority))
                        }
                    }
                }
            }
            // the current app's own provider is read first
            ret.add(0, SharedStorageProvider.CONTENT_STR)
            return ret
        }
    }

    /**
     * Walks the providers in list order, so this app's provider seeds the map. A later provider
     * replaces a key only when its updated string is strictly greater; ties keep the earlier
     * record.
     */
    init
    {
        val storageProviders = getSharedStorageContentProviders(activity)
        for(contentStr in storageProviders)
        {
            val contentUri = Uri.parse(contentStr)
            val recs = getAllDBRecords(activity, contentUri)
            for(kv in recs)
            {
                // if not present, use record from this db
                if(!m_allSharedStorageRecords.containsKey(kv.key))
                {
                    m_allSharedStorageRecords[kv.key] = kv.value
                }
                else
                // has
                {
                    // check, possible update local or current db record from others
                    val currUpdated = m_allSharedStorageRecords[kv.key]?.m_updated
                    currUpdated?.let{
                        // if the other record is newer, take it
                        if(it < kv.value.m_updated)
                        {
                            m_allSharedStorageRecords[kv.key] = kv.value
                        }
                    }
                }
            }

        }
    }

    /**
     * One row as read or written: the value and its updated stamp, both held as strings.
     */
    class SharedStorageRecord
    {
        var m_value = ""
        var m_updated = ""
    }
}
