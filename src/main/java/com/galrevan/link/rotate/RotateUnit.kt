/*
 * Reports the device's display rotation and its lock and unlock state to a mirror peer, and can
 * force the screen into portrait or landscape. currentScreen starts or stops a broadcast receiver.
 * The receiver turns screen-off, user-present and configuration-change events into JSON beans and
 * sends them through SubAppManager on the MIRROR_CONTROL channel. release also clears the
 * top-level rotateUnit reference.
 */
package com.galrevan.link.rotate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.Surface
import com.galrevan.link.ext.getWindowManager
import com.galrevan.link.ext.requestWriteSettings
import com.galrevan.link.mirror.MIRROR_CONTROL
import com.galrevan.link.mirror.bean.MirrorLockStateBean
import com.galrevan.link.mirror.bean.MirrorRotateBean
import com.galrevan.link.socket.SubAppManager
import com.helper.utils.GsonUtils
import com.helper.utils.Utils

class RotateUnit {

    /**
     * Maps user-present to state 0 and screen-off to state 1; every configuration change resends
     * the current rotation in degrees, even when the change was not a rotation.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_USER_PRESENT -> notifyLockScreen(0/*foreground*/)
                Intent.ACTION_SCREEN_OFF -> notifyLockScreen(1/*background*/)
                Intent.ACTION_CONFIGURATION_CHANGED -> notifyRotationChanged(getDisplayRotation())
            }
        }
    }

    /**
     * Code 1 registers the receiver and code 2 unregisters it; any other value does nothing.
     */
    fun currentScreen(screen: Int) {
        when (screen) {
            1 -> {
                createWindow()
                registerReceiver()
            }
            2 -> {
                destroyWindow()
                unRegisterReceiver()
            }
            else -> {}
        }
    }

    private fun createWindow() {
    }


    private fun destroyWindow() {

    }

    private fun registerReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED)
        Utils.getApp().registerReceiver(receiver, filter)
        // Sends the current rotation at once, so the peer knows the orientation before any
        // configuration change arrives.
        notifyRotationChanged(getDisplayRotation())
    }

    private fun unRegisterReceiver() {
        // Unregistering a receiver that is not registered throws, so stopping twice, or calling
        // release after code 2, is swallowed here.
        try {
            Utils.getApp().unregisterReceiver(receiver)
        } catch (e: Exception) {
        }
    }

    /**
     * 设备旋转角度
     * @return [0, 90, 180, 270]
     */
    fun getDisplayRotation(): Int {
        // Returns 0 when no window manager is available, the same as for an unknown rotation
        // constant.
        return when ((Utils.getApp().getWindowManager() ?: return 0).defaultDisplay.rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }

    /**
     * @param landscape true横屏false竖屏
     */
    fun rotate(landscape: Boolean, packageName: String? = null) {
        requestWriteSettings {
            val resolver = Utils.getApp().contentResolver
            // Auto-rotation is switched off first so the accelerometer cannot override the fixed
            // USER_ROTATION written next; landscape means ROTATION_90.
            Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0)
            Settings.System.putInt(resolver, Settings.System.USER_ROTATION, if (landscape) Surface.ROTATION_90 else Surface.ROTATION_0)
        }
    }

    /**
     * 根据当前显示角度切换横竖屏
     */
    fun rotate() {
        // Toggles orientation: 0° gives (0+1)%2=1, so landscape; 90° gives (1+1)%2=0, so portrait;
        // 180° gives landscape and 270° gives portrait.
        rotate((getDisplayRotation() / 90 + 1) % 2 == 1)
    }

    private fun sendMessage(message: String) {
        SubAppManager.getSubAppManager().sendMessage(MIRROR_CONTROL, message)
    }

    /*横竖屏切换*/
    fun notifyRotationChanged(degree: Int) {
        val json = GsonUtils.toJson(MirrorRotateBean(degree))
        sendMessage(json)
    }

    /*解锁/锁定屏幕 0为解锁 1为锁定*/
    fun notifyLockScreen(state: Int/*0:foreground, 1:background*/) {
        // Any state other than 0 is sent as background.
        val json = GsonUtils.toJson(MirrorLockStateBean(if (state == 0) "foreground" else "background"))
        sendMessage(json)
    }

    /**
     * Stops the receiver and drops the shared rotateUnit, so later callers need a new instance.
     */
    fun release() {
        destroyWindow()
        unRegisterReceiver()
        rotateUnit = null
    }
}

@Volatile
var rotateUnit: RotateUnit? = null
