/*
 * Exercises EyInitializer's life cycle against a MockWebServer account server that answers
 * register and config. The tests cover registering, then starting and binding EyLinkService, and
 * Callback delivery on the main thread. They also check that no second bind happens when already
 * BINDED, and that release unbinds and stops the service. An empty phone number is rejected, and a
 * failed register binds nothing. started and scan results are forwarded to the bound binder until
 * it dies. Each test starts with the user cleared and ends with the server shut down.
 */
package com.galrevan.link

import android.app.Application
import android.content.ComponentName
import org.robolectric.RuntimeEnvironment
import com.galrevan.link.constant.Global
import com.galrevan.link.mirror.MIRROR_CONTROL_PORT
import com.galrevan.link.user.clearUser
import com.galrevan.linkcore.LinkCore
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EyInitializerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        clearUser()
        // Register answers with USER_JSON and config with an empty data list.
        server = accountServer(mapOf("register" to json(USER_JSON), "config" to json("""{"statusCode":200,"errorMsg":"","data":[]}""")))
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    @Test
    fun initializerRegistersStartsAndBindsTheLinkService() {
        val service = bindRealService(app)
        val callback = RecordingCallback()
        val initializer = EyInitializer.eyInitializer

        initializer.initializer("13800000000", callback, "app1")
        // BINDED is reached only after the register answer and the service bind.
        waitUntil("BINDED") { initializer.state == EyInitializer.BINDED }

        // The user id from the register answer lands in Global and travels in the start intent.
        assertEquals("u1", Global.USER_ID)
        val started = shadowOf(app).nextStartedService
        assertEquals(EyLinkService::class.java.name, started.component!!.className)
        assertEquals("app1", started.getStringExtra("EXTRA_KEY_APPID"))
        assertEquals("u1", started.getStringExtra("EXTRA_KEY_USERID"))
        // Delivers the recorded start intent, so the service reads its ids and goes foreground.
        service.withIntent(started).startCommand(0, 1)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        // The app id given to initializer reaches the link core's lifecycle start as mobileAppId.
        assertTrue(LinkCore.getInstance().lifecycleStarts.last().contains("\"mobileAppId\":\"app1\""))
        // Register followed by config makes two requests.
        waitUntil("config request") { server.requestCount == 2 }

        // the car connects: the host's Callback hears it on the main thread
        LinkCore.getInstance().connected.processStateConnected(processState(1), 0)
        waitUntil("onConnectSuccess") { "onConnectSuccess" in callback.calls }
        // The host's callback must hear nothing off the main thread.
        assertEquals(emptyList<String>(), callback.offMain)

        // a second initializer once BINDED registers again but binds no second time
        initializer.initializer("13800000000", callback, "app1")
        waitUntil("BINDED again") { initializer.state == EyInitializer.BINDED }
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        service.destroy()
    }

    @Test
    fun releaseUnbindsAndStopsTheServiceWhoseDestroyStopsTheLink() {
        val initializer = EyInitializer()
        val service = startLinked(app, initializer)
        val stops = LinkCore.getInstance().lifecycleStops

        // The assertions below run without waiting, so unbinding and stopping happen within
        // release itself.
        initializer.release()

        assertEquals(EyInitializer.IDLE, initializer.state)
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        assertEquals(EyLinkService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Destroying the service is what stops the link: one more lifecycle stop, and the mirror
        // control port refuses connections.
        service.destroy()
        assertEquals(stops + 1, LinkCore.getInstance().lifecycleStops)
        assertThrows(java.io.IOException::class.java) { java.net.Socket("127.0.0.1", MIRROR_CONTROL_PORT) }
    }

    @Test
    fun emptyPhoneThrowsAndFailedRegisterBindsNothing() {
        val initializer = EyInitializer()
        // An empty phone number is rejected at once, before any request.
        assertThrows(IllegalArgumentException::class.java) { initializer.initializer("", RecordingCallback()) }

        // Every request now gets status 500 with an empty body, so registration fails.
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) = json("", 500)
        }
        initializer.initializer("13800000000", RecordingCallback())
        // A failed register still ends in REGISTERED. After the main looper is drained, no service
        // has been started or bound.
        waitUntil("register answered") { initializer.state == EyInitializer.REGISTERED }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).peekNextStartedService())
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test
    fun startedAndScanResultReachTheBoundServiceUntilItDies() {
        val calls = mutableListOf<String?>()
        var death: android.os.IBinder.DeathRecipient? = null
        // Binding EyLinkService yields this binder, which records each call and keeps the death
        // recipient.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, EyLinkService::class.java), object : IEyLinkService.Stub() {
                override fun registerConnectCallback(callback: IConnect?) = Unit
                override fun registerMirrorCallback(callback: IMirror?) = Unit
                override fun initialized() { calls.add("initialized") }
                override fun started() { calls.add("started") }
                override fun setScanResult(result: String?) { calls.add(result) }
                override fun linkToDeath(recipient: android.os.IBinder.DeathRecipient, flags: Int) { death = recipient }
            })
        val initializer = EyInitializer()
        // With nothing bound, neither call reaches the binder. After binding, the binder hears
        // initialized and started but never this scan result.
        initializer.setScanResult("EYDF01=lost")
        initializer.started()
        assertEquals(emptyList<String?>(), calls)

        initializer.initializer("13800000000", RecordingCallback())
        waitUntil("BINDED") { initializer.state == EyInitializer.BINDED }
        assertEquals(listOf("initialized", "started"), calls)

        calls.clear()
        // Only a leading "EYDF01=" is stripped, so "abcEYDF01=" passes whole, while an empty
        // string and null both arrive as null.
        initializer.setScanResult("EYDF01={\"p2p\":\"car\"}")
        initializer.setScanResult("abcEYDF01=")
        initializer.setScanResult("")
        initializer.setScanResult(null)
        assertEquals(listOf("{\"p2p\":\"car\"}", "abcEYDF01=", null, null), calls)

        // When the binder dies, the state falls back to REGISTERED.
        death!!.binderDied()
        assertEquals(EyInitializer.REGISTERED, initializer.state)
    }
}
