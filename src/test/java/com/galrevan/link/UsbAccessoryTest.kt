/*
 * Tests the USB accessory path. It covers USBAccessoryAttachmentActivity handling an attach
 * intent, the EY_AOA broadcast that opens the accessory for LinkCore's AOA receive and send, and
 * the detach broadcast that closes it. It also covers AoaUnit waiting for charging and a 117 reply
 * before reporting a connection. Tests prefill accessoryFile with what the car sends and read it
 * back for what the phone wrote.
 */
package com.galrevan.link

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.BatteryManager
import com.galrevan.link.aoa.AoaLinkListener
import com.galrevan.link.aoa.AoaUnit
import com.galrevan.linkcore.LinkCore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UsbAccessoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val usb = app.getSystemService(UsbManager::class.java)
    private val accessory = UsbAccessory("maker", "car", "head unit", "1", "uri", "serial")
    private val attached = Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
    private val accessoryFile =
        File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(), "usb-accessory-file")

    @Test
    fun attachedAsTheOnlyActivityRelaunchesTheAppEntry() {
        val entry = ComponentName(app, "com.example.host.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(entry)
        // Registered as the launcher activity, so the attachment activity has a launch target to
        // find.
        shadowOf(app.packageManager).addIntentFilterForActivity(
            entry, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        // No other activity is running here, so the attachment activity restarts the app entry
        // with the attach action and finishes.
        val activity = Robolectric.buildActivity(USBAccessoryAttachmentActivity::class.java, attached).create().get()

        val launched = shadowOf(activity).nextStartedActivity
        assertEquals(entry, launched.component)
        assertEquals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED, launched.action)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun attachedWhileBoundOpensTheAccessoryForTheLinkCoreUntilDetached() {
        val service = startLinked(app, EyInitializer.eyInitializer)
        // A running host activity means the attachment activity is not alone, unlike in the test
        // above.
        Robolectric.buildActivity(Activity::class.java).setup()
        shadowOf(usb).setAttachedUsbAccessory(accessory)
        accessoryFile.writeBytes("from car".toByteArray())
        val core = LinkCore.getInstance()

        // without permission it asks, and the system's answer opens the accessory
        Robolectric.buildActivity(USBAccessoryAttachmentActivity::class.java, attached).create()
        // The accessory is not yet permitted, so no AOA connection exists at this point.
        assertEquals(0, core.aoaConnections)
        shadowOf(usb).grantPermission(accessory)
        // The test sends EY_AOA itself with the accessory and a granted flag; receiving it is what
        // opens the accessory.
        app.sendBroadcast(Intent("EY_AOA").putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        waitUntil("AOA connection") { core.aoaConnections == 1 }

        val buffer = ByteArray(8)
        assertEquals(8, core.aoaRecv.RecvData(0, buffer, 8))
        assertArrayEquals("from car".toByteArray(), buffer)
        assertEquals(3, core.aoaSend.SendData(0, "out".toByteArray(), 3))
        // The send lands after the eight bytes already in the file, so the file ends as the two
        // texts joined.
        assertEquals("from carout", accessoryFile.readText())

        app.sendBroadcast(Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // After detach, both directions report -1 instead of reading or writing.
        assertEquals(-1, core.aoaRecv.RecvData(0, buffer, 8))
        assertEquals(-1, core.aoaSend.SendData(0, buffer, 8))
        service.destroy()
    }

    @Test
    fun repeatedUseWhileChargingWaitsForThe117Reply() {
        var connected = 0
        val unit = AoaUnit().apply { setAoaLinkListener(object : AoaLinkListener { override fun onAoaConnected() { connected++ } }) }
        shadowOf(usb).setAttachedUsbAccessory(accessory)
        shadowOf(usb).grantPermission(accessory)

        // No charging status has been broadcast yet, so this call opens nothing and leaves the
        // file unwritten.
        unit.checkAndInit(true)
        assertEquals(0, connected)
        assertFalse(accessoryFile.exists())

        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        // the 116 frame is written over the first 50 bytes, then the car's 117 frame after them is read
        accessoryFile.writeBytes(ByteArray(50 + 32) + "{\"businessId\":117}".toByteArray())
        unit.checkAndInit(true)
        waitUntil("onAoaConnected") { connected == 1 }

        val frame = accessoryFile.readBytes().copyOf(50)
        // The 116 frame is 50 bytes long: byte 3 holds 0x32, which is 50, and its 18-byte JSON
        // starts at offset 32.
        assertEquals(0x32, frame[3].toInt())
        assertEquals("{\"businessId\":116}", String(frame, 32, 18))
        unit.release()
    }
}
