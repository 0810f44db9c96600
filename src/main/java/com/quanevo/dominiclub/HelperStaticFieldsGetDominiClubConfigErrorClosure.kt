/*
 * Prints the Volley error's localized message to standard output, then runs onComplete so the
 * caller still proceeds.
 */
package com.quanevo.dominiclub

import com.android.volley.VolleyError

class HelperStaticFieldsGetDominiClubConfigErrorClosure(val onComplete: () -> Unit) : (VolleyError) -> Unit {
    override fun invoke(p1: VolleyError) {
        print(p1.localizedMessage)
        onComplete()
    }

}
