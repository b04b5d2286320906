/*
 * Callback that AoaUnit invokes once its accessory link is usable.
 */
package com.galrevan.link.aoa

interface AoaLinkListener {

    fun onAoaConnected()
}
