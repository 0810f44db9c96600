/*
 * Forwards a no-argument call to Helper.staticFields.subResCallback and keeps no state.
 */
package com.quanevo.dominiclub

object HelperStaticFieldsSubResCPPClosure : () -> Unit {
    override fun invoke() {
        Helper.staticFields.subResCallback()
    }

}
