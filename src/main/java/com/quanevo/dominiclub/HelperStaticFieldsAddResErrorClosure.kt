/*
 * Handles a Volley error by discarding it and running onComplete, so the caller carries on either
 * way.
 */
package com.quanevo.dominiclub

import com.android.volley.VolleyError

class HelperStaticFieldsAddResErrorClosure(val onComplete: () -> Unit) : (VolleyError) -> Unit {
    override fun invoke(p1: VolleyError) {
        onComplete()
    }

}
