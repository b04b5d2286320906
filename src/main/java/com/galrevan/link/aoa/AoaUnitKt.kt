/*
 * Exposes one process-wide AoaUnit, created on first access under a lock.
 */
package com.galrevan.link.aoa

/**
 * 双重检查锁（Double-Checked Locking）模式
 * */
val aoaUnit by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    AoaUnit()
}
