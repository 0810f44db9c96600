/*
 * A no-argument callback whose invoke has an empty body, so calling it has no effect at all.
 */
package com.quanevo.dominiclub

object HelperStaticFieldsUpdateDominiClubInfoCPPClosure : () -> Unit {
    override fun invoke() {
    }

}
