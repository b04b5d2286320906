/*
 * Declares the events a host receives: connect, disconnect, display changes, mirroring on and off,
 * and incoming messages.
 */
package com.galrevan.link

import android.view.Display

interface Callback {

    fun onConnectSuccess()

    fun onDisConnect()

    fun applyDisplay(display: Display?, isNewDisplay: Boolean)

    fun mirrorOn()

    fun mirrorOff()

    fun receive(requestID: String?, message: String)

}
