/*
 * Bridges native code to Volley GET requests. getRequest queues a string request on one shared
 * queue, and when it finishes, the body or error text goes back through the external functions
 * with the native callback address the caller supplied.
 */
package com.quanevo.bfg.placeholder.server

import android.app.Activity
import android.net.Uri
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.quanevo.bfg.placeholder.App

class AndroidServerHelper(activity: Activity)
{
    companion object
    {
        // Implemented in native code; the Long is the callback address first handed to getRequest,
        // passed back unchanged.
        external fun onRequestComplete(callbackAddr: Long, response: String)
        external fun onRequestError(callbackAddr: Long, localizedMessage: String)

        private val m_retryPolicy: RetryPolicy = DefaultRetryPolicy(/*timeout*/0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // one queue for all requests: each queue runs its own dispatcher threads
        private val m_queue by lazy { Volley.newRequestQueue(App.getApp()) }

        @JvmStatic
        fun getRequest(url: String, onSuccess: Long, onError: Long)
        {
            // A zero address means the caller wants no callback for that outcome; a null error
            // message is sent as an empty string.
            val stringRequest = StringRequest(Request.Method.GET, url,
                    { response ->
                        if(onSuccess != 0L) onRequestComplete(onSuccess, response)
                    },
                    { error ->
                        if (onError != 0L) onRequestError(onError, error.localizedMessage ?: "")
                    })
            stringRequest.retryPolicy = m_retryPolicy
            m_queue.add(stringRequest)
        }

        private fun constructUrl(serverUrl: String, funcName: String, params: Map<String, String>) : String
        {
            val uri = Uri.parse(serverUrl).buildUpon()
            uri.appendPath(funcName)
            for((k, v) in params)
            {
                uri.appendQueryParameter(k, v)
            }
            return uri.build().toString()
        }
    }
}
