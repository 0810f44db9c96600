/*
 * Skips any server update and only runs the supplied onComplete callback.
 */
package com.quanevo.dominiclub

class HelperStaticFieldsUpdateDominiClubInfoForTestAppClosure(val onComplete: () -> Unit) : () -> Unit {
    override fun invoke() {
        onComplete()
    }

}
