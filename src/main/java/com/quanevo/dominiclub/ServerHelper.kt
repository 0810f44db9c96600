/*
 * Sends GET and POST calls to named server functions through one shared Volley queue and passes
 * the response body or error to caller callbacks. Both entry points build the URL with
 * constructUrl, attach the same retry policy and enqueue. GET puts params in the query string,
 * while POST puts them in the body. The queue is created on first use and reused afterwards.
 */
package com.quanevo.dominiclub

import android.content.Context
import android.net.Uri
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

class ServerHelper {


    companion object staticFields {

        private val m_serverUrl = "https://functions.example"

        private val serverUrl: String
            get() = m_serverUrl

        /**
         * Every request shares this policy: an initial timeout of 0 ms, with Volley's default
         * retry count and backoff multiplier.
         */
        private val m_retryPolicy: RetryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        // one queue, and its worker threads, for all the requests
        private var m_requestQueue: RequestQueue? = null

        /**
         * Creates the queue on the first call and caches it. It is built from the application
         * context, so the cached queue does not hold on to the caller's Activity.
         */
        private fun getRequestQueue(context: Context): RequestQueue {
            return m_requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { m_requestQueue = it }
        }


        /**
         * Adds funcName as one path segment and each map entry as an encoded query parameter. For
         * example, funcName "getUserInfo" with params {uid=abc} gives the base URL followed by
         * /getUserInfo?uid=abc. An empty map adds no query string.
         */
        private fun constructUrl(funcName: String, params: Map<String, String>): String {
            val builtUri = Uri.parse(serverUrl)
                .buildUpon().apply {
                    appendPath(funcName)
                    for (p in params) {
                        appendQueryParameter(p.key, p.value)
                    }
                }
                .build()

            return builtUri.toString()
        }

        /**
         * Returns at once. The body or error reaches the callbacks later, on Volley's delivery
         * thread, which by default is the main thread.
         */
        fun getRequest(
            context: Context,
            funcName: String,
            params: Map<String, String>,
            onComplete: (String) -> Unit,
            onError: (VolleyError) -> Unit
        ) {

            val url = constructUrl(funcName, params)

            val queue = getRequestQueue(context)

            val stringRequest =
                StringRequest(
                    Request.Method.GET, url,
                    { body ->
                        onComplete(body)
                    },
                    { error ->
                        onError(error);
                    }
                )


            stringRequest.retryPolicy = m_retryPolicy

            queue.add(stringRequest)

        }

        fun postRequest(
            context: Context,
            funcName: String,
            params: Map<String, String>,
            onComplete: (String) -> Unit,
            onError: (VolleyError) -> Unit
        ) {

            // Params are sent in the POST body, not in the query string
            val url = constructUrl(funcName, mutableMapOf<String, String>())



            val queue = getRequestQueue(context)

            val stringRequest =
                object : StringRequest(
                    Request.Method.POST, url,
                    Response.Listener<String> { body ->
                        Log.d("Response", body)
                        onComplete(body)
                    },
                    Response.ErrorListener { error ->
                        Log.d("Error.Response", error.localizedMessage ?: "Response error")
                        onError(error)
                    }
                ) {
                    // Volley form-encodes the map returned here as the POST body, so the caller's
                    // params travel there and not in the URL.
                    override fun getParams(): Map<String, String> {
                        return params
                    }
                }


            stringRequest.retryPolicy = m_retryPolicy


            queue.add(stringRequest)

        }
    }


    enum class Events(val fieldName: String) {
        INVITE_FRIENDS("Invite_friends_new"),
        GET_COINS_FRIENDLINK("Get_coins_friendlink_new"),
        GET_COINS_INVITE("Get_coins_invite_new"),
        REGISTRATION_USER("Registration_user"),
        IS_FIRST_REGISTERED_GAME("isFirstRegisteredGame"),
        UNIQUE_ID_INSTALL_FRIENDLINK("uniqueIdInstallFriendlink"),
        INSTALL_FRIENDLINK("Install_friendlink_new");
    }

    enum class EventParam(val fieldName: String) {
        USER_ID("uid"),
        UNUQIE_ID("unique_id");
    }

    /**
     * Each funcName is the kind of string getRequest and postRequest take as funcName, and it
     * becomes the path segment after the base URL.
     */
    enum class Func(val funcName: String) {
        GET_DOMINI_CLUB_CONFIG("getDominiClubConfig"),
        GET_USER_INFO("getUserInfo"),
        SET_START_RES("setStartRes"),
        ADD_RES("addRes"),
        SUB_RES("subRes");
    }

}
