/*
 * Runs two server steps strictly in order: sendLocalBallance with m_gameInfo, then getUserInfo
 * inside its completion. Only after both finish does it call onDominiClubInfoUpdatedInternal and
 * then onComplete.
 */
package com.quanevo.dominiclub

import android.content.Context

class HelperStaticFieldsUpdateDominiClubInfoClosure(
    val context: Context,
    val onComplete: () -> Unit
) : () -> Unit {
    override fun invoke() {
        with(Helper.staticFields)
        {
            sendLocalBallance(
                context, m_gameInfo
            ) {
                getUserInfo(context) {
                    onDominiClubInfoUpdatedInternal()
                    onComplete()
                }
            }
        }
    }

}
