/*
 * Holds one shared DirectUnit, created on first access under a lock.
 */
package com.galrevan.link.wifidirect

val directUnit by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    DirectUnit()
}
