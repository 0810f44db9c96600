/*
 * Forwards a no-argument call to Helper.staticFields.onInitDCClub and keeps no state.
 */
package com.quanevo.dominiclub

object HelperStaticFieldsInitDClubClosure : () -> Unit {
    override fun invoke() {
        Helper.staticFields.onInitDCClub()

    }

}
