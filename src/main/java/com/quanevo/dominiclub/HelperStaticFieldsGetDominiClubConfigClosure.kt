/*
 * Parses a response string into Helper.staticFields.m_dominiClubConfig, then reads the
 * registration and invite coin amounts from it into m_coinsRegistration and m_coinsInvite. If
 * parsing fails, the previous config stays in place, and onComplete runs in every case.
 */
package com.quanevo.dominiclub

import android.util.Log

import org.json.JSONObject

class HelperStaticFieldsGetDominiClubConfigClosure(val onComplete: () -> Unit) : (String) -> Unit {
    override fun invoke(p1: String) {
        try {
            with(Helper.staticFields) {
                m_dominiClubConfig = JSONObject(p1)
                Log.d("m_dominiClubConfig", m_dominiClubConfig.toString())
                // The lookup path is the bonus type, then COINS, then FREE as an int. A missing
                // key throws, which skips the invite read below.
                m_coinsRegistration = m_dominiClubConfig!!
                    .getJSONObject(GameRes.TypeBonusServer.registrationBonus.name)
                    .getJSONObject(GameRes.ResType.COINS.name)
                    .getInt(GameRes.CurrencyType.FREE.name)
                Log.d("registrationBonus", m_coinsRegistration.toString())

                m_coinsInvite = m_dominiClubConfig!!
                    .getJSONObject(GameRes.TypeBonusServer.inviteBonus.name)
                    .getJSONObject(GameRes.ResType.COINS.name)
                    .getInt(GameRes.CurrencyType.FREE.name)
                Log.d("coinsInvite", m_coinsInvite.toString())
            }
        } catch (e: Exception) {
            print(e.localizedMessage)
        } finally {
            // Runs after both success and a caught failure, so the caller's chain keeps moving.
            onComplete()
        }
    }

}
