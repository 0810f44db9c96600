package com.quanevo.dominiclub

import com.android.volley.VolleyError

class HelperStaticFieldsGetDominiClubConfigClosure2(val onComplete: () -> Unit) : (VolleyError) -> Unit {
    override fun invoke(p1: VolleyError) {
        val msg = p1.localizedMessage
        print(msg)
        onComplete()
    }

}
