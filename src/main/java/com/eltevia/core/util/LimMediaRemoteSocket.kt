/*
 * Keeps one running flag, which init sets and stopAll clears.
 */
package com.eltevia.core.util

class LimMediaRemoteSocket {
    companion object {
        private var isRunning = false

        fun init(){
            isRunning = true
        }

        fun stopAll(){
            isRunning = false
        }
    }
}
