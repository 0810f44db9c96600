/*
 * Ignores the response string it receives and only runs the supplied onComplete callback.
 */
package com.quanevo.dominiclub

class HelperStaticFieldsSubResClosure(val onComplete: () -> Unit) : (String) -> Unit {
    override fun invoke(p1: String) {
        onComplete()
    }

}
