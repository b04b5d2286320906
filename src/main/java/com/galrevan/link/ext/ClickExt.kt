/*
 * Attaches click handlers to views; the no-repeat variants drop any click arriving within interval
 * ms of the last accepted click on any view, since one timestamp is shared by all.
 */
package com.galrevan.link.ext

import android.view.View

var lastClickTime: Long = 0L

// 防止快速点击事件
fun View.clickNoRepeat(interval: Long = 500, action: (View) -> Unit) =
    setOnClickListener {
        val currentTime = System.currentTimeMillis()
        // Dropped clicks leave the timestamp alone: at 500 ms, clicks at 1000, 1300 and 1500 run
        // only at 1000 and 1500.
        if (lastClickTime != 0L && (currentTime - lastClickTime < interval)) return@setOnClickListener
        lastClickTime = currentTime
        action(it)
    }

// 设置多个View的点击事件监听，并确保不会出现快速点击事件
fun setOnClickNoRepeat(views: Array<View?>, interval: Long = 500, onClick: (view: View) -> Unit) {
    views.forEach { view ->
        view?.clickNoRepeat(interval) {
            onClick(it)
        }
    }
}

// 设置多个View的点击事件监听
fun setOnClick(views: Array<View?>, onClick: (view: View) -> Unit) {
    views.forEach { view ->
        view?.setOnClickListener {
            onClick(it)
        }
    }
}
