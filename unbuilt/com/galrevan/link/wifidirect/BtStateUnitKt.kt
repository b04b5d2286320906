/*
 * Holds one shared BtStateUnit, created on first access under a lock.
 */
package com.galrevan.link.wifidirect

val btStateUnit by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    BtStateUnit()
}
