/*
 * Stores the response, parsed as a JSON object, in Helper.staticFields.m_UserModel. If parsing
 * fails, the previous value is kept. onComplete runs in both cases.
 */
package com.quanevo.dominiclub

import org.json.JSONObject

class HelperStaticFieldsGetUserInfoClosure(val onComplete: () -> Unit) : (String) -> Unit {
    override fun invoke(p1: String) {
        try {
            Helper.staticFields.m_UserModel = JSONObject(p1)
        } catch (e: Exception) {
            print(e.localizedMessage)
        } finally {
            onComplete()
        }
    }

}
