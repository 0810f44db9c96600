/*
 * Holds an event name and lists the event type strings.
 */
package com.quanevo.dominiclub

class MessageEvent(
    val m_eventName: String
)

{
    enum class eventType( val field : String)
    {
        /**
         * The string differs from the constant's name, so compare against field rather than name.
         */
        ON_DOMINICLUB_CLOSE("ON_DOMINIC_CLUB_CLOSE"),
        ON_DOMINICLUB_LOGIN("ON_DOMINICLUB_LOGIN")
    }
}
