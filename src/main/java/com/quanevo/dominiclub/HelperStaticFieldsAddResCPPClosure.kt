/*
 * Forwards a no-argument call to Helper.staticFields.addResCallback and keeps no state.
 */
package com.quanevo.dominiclub

object HelperStaticFieldsAddResCPPClosure : () -> Unit {
    override fun invoke() {
        Helper.staticFields.addResCallback()
    }

}
