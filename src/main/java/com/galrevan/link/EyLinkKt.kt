/*
 * Holds the one process-wide EyLink, created on first access under a lock.
 */
package com.galrevan.link

val eyLink by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    EyLink()
}
