package com.galrevan.link.mirror

/**
 * Volatile so a write on one thread is seen by other threads.
 */
@Volatile
var mirrorUnit: MirrorUnit? = null
