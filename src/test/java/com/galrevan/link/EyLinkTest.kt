/*
 * Tests the link entry points against the single LinkCore instance, whose recorded lifecycle
 * starts and stops, control messages and proxy requests are what the tests check. One test drives
 * the bound EyLinkService from initialization to destroy. The others feed processState reports
 * into the core's connected and disconnect handlers and check the connect callback, the Global
 * flags and the connection set. The core, EyLink.subAppSet and Global keep their state between
 * tests, so setUp clears the recorded lists and tearDown stops eyLink.
 */
package com.galrevan.link

import android.content.Intent
import com.galrevan.link.bean.SubAppPortRequestBean
import com.galrevan.link.constant.Global
import com.galrevan.linkcore.LinkCore
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EyLinkTest {
    private val core = LinkCore.getInstance()
    /**
     * Records each callback by name, so tests can check both order and count; a second connection,
     * for example, must not add a second onConnectSuccess.
     */
    private val connect = object : IConnect.Stub() {
        val calls = mutableListOf<String>()
        override fun onConnectSuccess() { calls.add("onConnectSuccess") }
        override fun onDisConnect() { calls.add("onDisConnect") }
    }

    @Before
    fun setUp() {
        // The core is shared across tests, so without this, messages left by an earlier test could
        // satisfy the waits on the last message.
        core.controlMessages.clear()
        core.proxyRequests.clear()
        EyLink.subAppSet.clear()
    }

    @After
    fun tearDown() {
        eyLink.stop()
    }

    @Test
    fun serviceStartsTheLinkWithTheDeviceJsonThenPollsAndStopsOnDestroy() {
        // These two extras become mobileAppId and userId in the device JSON checked below.
        val intent = Intent(RuntimeEnvironment.getApplication(), EyLinkService::class.java)
            .putExtra("EXTRA_KEY_APPID", "app1").putExtra("EXTRA_KEY_USERID", "u1")
        val service = Robolectric.buildService(EyLinkService::class.java, intent).create()
        val link = IEyLinkService.Stub.asInterface(service.get().onBind(intent))
        link.registerConnectCallback(connect)

        link.initialized()

        val device = org.json.JSONObject(core.lifecycleStarts.last())
        assertEquals("app1", device.getString("mobileAppId"))
        assertEquals("u1", device.getString("userId"))
        assertEquals(RuntimeEnvironment.getApplication().packageName, device.getString("pkgName"))
        assertEquals("0.0.41", device.getString("versionName"))
        // The first control message is the 118 log setup. After it, 112 repeats while no car is
        // connected, and requiring three copies shows it repeats rather than being sent once.
        assertEquals("""{"logLevel":5,"logState":0,"businessId":118}""", core.controlMessages.first())
        waitUntil("112 polling") { core.controlMessages.count { it == """{"businessId":112}""" } >= 3 }
        assertTrue(EyLink.subAppSet.isNotEmpty())

        val stops = core.lifecycleStops
        service.destroy()
        assertEquals(stops + 1, core.lifecycleStops)
        assertTrue(EyLink.subAppSet.isEmpty())
        val sent = core.controlMessages.size
        // Any message sent after destroy would grow the list during this pause, so an unchanged
        // size shows the 112 polling has ended.
        Thread.sleep(300)
        assertEquals(sent, core.controlMessages.size)
    }

    @Test
    fun carConnectionsAndDisconnections() {
        // Registered before start, this sub-app is proxied as soon as the first car connects.
        EyLink.subAppSet.add(SubAppPortRequestBean("music", 9001, 0))
        eyLink.start("app1", "u1", connect)
        eyLink.registerProxyLater(SubAppPortRequestBean("early", 9002, 0))
        // With no car connected yet, a later registration still produces a proxy request, but with
        // an empty device list.
        assertArrayEquals(IntArray(0), core.proxyRequests.last().devices)

        // Connection type 1 sets isUsbConnect and type 4 sets isWifiConnect. The CarVersion inside
        // processState is split into the vehicle code and the vehicle date asserted next.
        core.connected.processStateConnected(processState(connectionId = 1, connectionType = 1, deviceId = 7), 0)

        assertEquals(listOf("onConnectSuccess"), connect.calls)
        assertTrue(Global.isConnect && Global.isUsbConnect)
        assertEquals("ABC1234", Global.carInfoBean.getVehicleCode())
        assertEquals("2026.05", Global.carInfoBean.getVehicleDate())
        // The newest proxy request is the pre-registered music app, which now carries the
        // connected device id 7.
        assertEquals("music", core.proxyRequests.last().name)
        assertArrayEquals(intArrayOf(7), core.proxyRequests.last().devices)
        waitUntil("113") { core.controlMessages.last() == """{"businessId":113}""" }

        // a second connection joins without a second onConnectSuccess; a later sub-app reaches both
        core.connected.processStateConnected(processState(connectionId = 2, connectionType = 4, deviceId = 8), 0)
        assertEquals(listOf("onConnectSuccess"), connect.calls)
        assertTrue(Global.isWifiConnect)
        eyLink.registerProxyLater(SubAppPortRequestBean("late", 9003, 0))
        // Compared as a set, because the test does not fix the order of device ids.
        assertEquals(setOf(7, 8), core.proxyRequests.last().devices.toSet())

        // dropping one of two connections removes only that one
        core.disconnect.processStateDisconnect(processState(connectionId = 2, connectionType = 4), 0)
        assertEquals(1, EyLink.connectStateSet.size)
        assertTrue(Global.isConnect)

        // the last connection leaving by its own id tears everything down and polls with 112 again
        core.disconnect.processStateDisconnect(processState(connectionId = 1, connectionType = 1), 0)
        assertEquals(listOf("onConnectSuccess", "onDisConnect"), connect.calls)
        assertFalse(Global.isConnect || Global.isUsbConnect)
        waitUntil("112 after the last") { core.controlMessages.last() == """{"businessId":112}""" }

        // connection id 0 tears everything down and polls with 112 again
        core.connected.processStateConnected(processState(connectionId = 3, connectionType = 1, deviceId = 7), 0)
        core.disconnect.processStateDisconnect(processState(connectionId = 0), 0)
        assertEquals(listOf("onConnectSuccess", "onDisConnect", "onConnectSuccess", "onDisConnect"), connect.calls)
        assertFalse(Global.isConnect || Global.isUsbConnect || Global.isWifiConnect)
        // A full teardown also drops the parsed car info and empties the connection set, not only
        // the flags.
        assertNull(Global.carInfoBean)
        assertTrue(EyLink.connectStateSet.isEmpty())
        waitUntil("112 again") { core.controlMessages.last() == """{"businessId":112}""" }
    }

    @Test
    fun disconnectOfAnUnknownConnectionWithNothingOnRecordTearsDown() {
        eyLink.start("app1", "u1", connect)
        // Set by hand so the teardown has a flag to clear, even though no connection was ever
        // recorded.
        Global.isWifiConnect = true

        core.disconnect.processStateDisconnect(processState(connectionId = 5, connectionType = 4), 0)

        assertEquals(listOf("onDisConnect"), connect.calls)
        assertFalse(Global.isWifiConnect)
    }
}
