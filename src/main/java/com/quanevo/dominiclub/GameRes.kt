/*
 * Keeps resource balances in one nested JSON object: each resource kind (COINS, CRYSTALS) maps to
 * an object holding one integer per currency source (ADS, FREE, PAID). The companion functions do
 * every read and write on any such object, so stored or received JSON can be handled without a
 * GameRes instance. The instance methods only forward to them with m_resObj. Totals add up all
 * sources of one kind, and add and subtract use the absolute amount, so the sign of the argument
 * never changes the direction.
 */
package com.quanevo.dominiclub

import org.json.JSONObject
import kotlin.math.abs

// можно разметить на рекламные и покупные, рекламные робить слетать через сутки к примеру

class GameRes {
    /**
     * Starts empty; init fills it so every kind and source exists with value 0 before any instance
     * method runs.
     */
    var m_resObj: JSONObject = JSONObject()

    enum class ResType(val _field:String) {
        COINS("COINS"),
        CRYSTALS("CRYSTALS")
    }

    enum class CurrencyType(val _field:String) {
        ADS("ADS"),
        FREE("FREE"),
        PAID("PAID")
    }

    // правила работы с типом
    enum class TypeBonusServer(val _field:String) {
        registrationBonus("registrationBonus"),
        inviteBonus("inviteBonus")
    }


    /**
     * Builds {"COINS":{"ADS":0,"FREE":0,"PAID":0},"CRYSTALS":{"ADS":0,"FREE":0,"PAID":0}}.
     */
    init {
        // инициализация всех начальными значениями
        for (resType: ResType in ResType.entries.toTypedArray()) {
            val amountsByCurrency = JSONObject()
            for (valueType: CurrencyType in CurrencyType.entries.toTypedArray()) {
                amountsByCurrency.put(valueType._field, 0)
            }
            m_resObj.put(resType._field, amountsByCurrency)
        }
    }

    companion object staticFields {
        /**
         * Returns the stored inner object itself, so a put on it changes resObj; a missing kind
         * yields a new object that is not attached to resObj.
         */
        fun getResByType(resObj: JSONObject, resType: ResType): JSONObject {
            if(resObj.has(resType._field)) {
                return resObj.getJSONObject(resType._field)
            } else {
                return JSONObject()
            }
        }
        fun setResByType(resObj: JSONObject, resType: ResType, resValue: JSONObject) {
            resObj.put(resType._field, resValue)
        }
        /**
         * A missing source reads as 0; a stored value that is not numeric makes getInt throw
         * JSONException.
         */
        fun getResByTypeAndCurrency(resObj: JSONObject, resType: ResType, resCurrency: CurrencyType): Int { // универсальный метод получения значения для валюты
            var value = getResByType(resObj, resType)
            if(value.has(resCurrency._field)) {
                return value.getInt(resCurrency._field)
            } else {
                return 0
            }
        }
        /**
         * Writes through the object from getResByType, so the kind must already be present in
         * resObj for the value to be kept.
         */
        fun setResByTypeAndCurrency(resObj: JSONObject, resType: ResType, resCurrency: CurrencyType, resValue: Int) {
            getResByType(resObj, resType).put(resCurrency._field, resValue)
        }
        @JvmStatic
        fun getResTotalByTypeCPP(resObj: JSONObject, resType: String): Int { // получение итоговой суммы валюты
            return getResTotalByType(resObj, ResType.valueOf(resType))
        }
        /**
         * Example: ADS 5, FREE 0, PAID 10 gives 15.
         */
        fun getResTotalByType(resObj: JSONObject, resType: ResType): Int { // получение итоговой суммы валюты
            var resTotal = 0
            // пробегаемся по типам валют
            for(valueType: CurrencyType in CurrencyType.entries.toTypedArray()) {
                resTotal += getResByTypeAndCurrency(resObj, resType, valueType)
            }
            return resTotal
        }
        /**
         * With a stored 10, both 7 and -7 give 17.
         */
        fun addResByTypeAndCurrency(resObj: JSONObject, resType: ResType, resCurrency: CurrencyType, resValue: Int) {
            var currentValue: Int  = getResByTypeAndCurrency(resObj, resType, resCurrency)
            // проверка на знак
            val localResValue = abs(resValue)
            setResByTypeAndCurrency(resObj, resType, resCurrency, currentValue + localResValue)
        }
        /**
         * With a stored 10, both 3 and -3 give 7; there is no lower bound, so 2 minus 5 stores -3.
         */
        fun subResByTypeAndCurrency(resObj: JSONObject, resType: ResType, resCurrency: CurrencyType, resValue: Int) {
            var currentValue: Int  = getResByTypeAndCurrency(resObj, resType, resCurrency)
            // проверка на знак
            val localResValue = abs(resValue)
            setResByTypeAndCurrency(resObj, resType, resCurrency, currentValue - localResValue)
        }
    }

    fun getResByType(resType: ResType): JSONObject { // получение значения для типа валют
        return getResByType(m_resObj, resType)
    }
    fun getResByTypeAndCurrency(resType: ResType, resCurrency: CurrencyType): Int { // универсальный метод получения значения для валюты
        return getResByTypeAndCurrency(m_resObj, resType, resCurrency)
    }
    fun getResTotalByType(resType: ResType): Int { // получение итоговой суммы валюты
        return getResTotalByType(m_resObj, resType)
    }
    fun addResByTypeAndCurrency(resType: ResType, resCurrency: CurrencyType, resValue: Int) {
        addResByTypeAndCurrency(m_resObj, resType, resCurrency, resValue)
    }

    /**
     * Serializes the whole nested structure, zero entries included.
     */
    fun toJSON(): String { // получение данных в виде json
        return m_resObj.toString()
    }
}
