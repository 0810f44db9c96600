/*
 * Polls connectivity every second on a timer thread by resolving a host name, and publishes the
 * last result in a shared flag that reads false until a probe succeeds.
 */
package com.quanevo.dominiclub

import java.net.InetAddress
import java.util.Timer
import kotlin.concurrent.scheduleAtFixedRate

class ConnectionChecker {

    companion object {
        fun startChecks() {
            // No initial delay, 1000 ms period; each call starts another timer.
            Timer().scheduleAtFixedRate(0, 1000) {
                checkConnection()
            }
        }

        fun isInternetAvailable(): Boolean {
            return m_isInternetAvailable
        }

        // Resolving a known host is used as the connectivity probe
        private fun checkConnection(){
            try {
                val ipAddr: InetAddress = InetAddress.getByName("apple.com")
                m_isInternetAvailable = !ipAddr.equals("")

            } catch (exp: Exception) {
                // Any lookup failure, such as an unknown host, counts as offline.
                m_isInternetAvailable = false
            }
        }

        /**
         * Volatile so the timer thread's writes are seen by callers on other threads.
         */
        @Volatile
        var m_isInternetAvailable = false

    }

}
