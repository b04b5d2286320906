/*
 * Runs the link to the car inside a bound, foreground service. Both the start intent and the bind
 * intent may carry app and user ids, and the binder stores the host's connect and mirror
 * callbacks. initialized() then starts the link with those ids, falling back to Global's, creates
 * the mirror unit and sets up AOA. A connect callback must be registered before initialized(), or
 * nothing starts. onDestroy stops the link and releases the mirror, rotation and sub-app units.
 */
package com.galrevan.link

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.galrevan.link.constant.Global
import com.galrevan.link.mirror.MirrorUnit
import com.galrevan.link.mirror.mirrorUnit
import com.galrevan.link.rotate.rotateUnit
import com.galrevan.link.socket.SubAppManager
import com.galrevan.link.wifidirect.ScanResult
import com.galrevan.link.wifidirect.directUnit
import com.helper.utils.GsonUtils
import lie.assist.xlog.XLog

/**
 * The link service: started and bound by [EyInitializer], it runs the link to the car in the
 * app's process and reports back through the registered [IConnect] and [IMirror].
 */
class EyLinkService : Service() {

    companion object {
        private const val CHANNEL_ID = "ey_link"
        private const val NOTIFICATION_ID = 41
    }

    // The ids the intent carries; without them, those of this process.
    private var appId: String? = null
    private var userId: String? = null
    private var connectCallback: IConnect? = null
    private var mirrorCallback: IMirror? = null

    /**
     * The binder handed out on every bind; its methods only write this service's fields or act on
     * the link units.
     */
    private val binder = object : IEyLinkService.Stub() {
        override fun registerConnectCallback(callback: IConnect?) {
            connectCallback = callback
        }

        override fun registerMirrorCallback(callback: IMirror?) {
            mirrorCallback = callback
        }

        // If no connect callback is registered yet, it returns before starting the link, so no
        // mirror unit is made and AOA is not set up.
        override fun initialized() {
            XLog.i("initialized $appId, $userId")
            eyLink.start(appId ?: Global.APP_ID, userId ?: Global.USER_ID, connectCallback ?: return)
            // The mirror unit gets whatever mirror callback is registered at this moment, which
            // may be null.
            mirrorUnit = MirrorUnit(mirrorCallback)
            eyLink.initAoa(true)
        }

        // Only when the mirror unit already holds a display is the mirror callback told
        // applyDisplay(false), so an existing display is offered to the host again.
        override fun started() {
            if (mirrorUnit?.display != null) {
                mirrorCallback?.applyDisplay(false)
            }
        }

        // A null result is ignored. Otherwise the text is parsed as JSON into a ScanResult and
        // handed to the Wi-Fi Direct unit.
        override fun setScanResult(result: String?) {
            XLog.i("setScanResult $result")
            result ?: return
            directUnit.start(GsonUtils.fromJson(result, ScanResult::class.java))
        }
    }

    /**
     * The ids are read before going foreground. START_NOT_STICKY means the system does not
     * recreate the service after killing it unless it is started again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        readIds(intent)
        startForeground(NOTIFICATION_ID, notification())
        return START_NOT_STICKY
    }

    /**
     * Binding also reads the ids, so a service that is only bound still picks them up.
     */
    override fun onBind(intent: Intent?): IBinder {
        readIds(intent)
        return binder
    }

    /**
     * A missing extra leaves the earlier value in place rather than clearing it.
     */
    private fun readIds(intent: Intent?) {
        intent?.getStringExtra("EXTRA_KEY_APPID")?.let { appId = it }
        intent?.getStringExtra("EXTRA_KEY_USERID")?.let { userId = it }
    }

    @Suppress("DEPRECATION")
    private fun notification(): Notification {
        // From Android O a notification needs a channel, created here with low importance. Older
        // levels use the channel-less builder.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "EyLink", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }
        return builder.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("EyLink")
            .build()
    }

    /**
     * The link is stopped before the units are released. mirrorUnit is set to null so a later
     * started() finds no display to offer.
     */
    override fun onDestroy() {
        XLog.i("onDestroy")
        eyLink.stop()
        mirrorUnit?.release()
        mirrorUnit = null
        rotateUnit?.release()
        SubAppManager.getSubAppManager().release()
        super.onDestroy()
    }
}
