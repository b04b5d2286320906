package com.galrevan.link

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.galrevan.link.constant.Global
import com.galrevan.link.user.clearUser
import com.galrevan.linkcore.LinkCore
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EyInitializerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        clearUser()
        server = accountServer(mapOf("register" to json(USER_JSON), "config" to json("""{"statusCode":200,"errorMsg":"","data":[]}""")))
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    @Test
    fun initializerRegistersStartsAndBindsTheLinkService() {
        val intent = Intent(app, EyLinkService::class.java)
            .putExtra("EXTRA_KEY_APPID", "app1").putExtra("EXTRA_KEY_USERID", "u1")
        val service = Robolectric.buildService(EyLinkService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, EyLinkService::class.java), service.get().onBind(intent)
        )
        val callback = RecordingCallback()
        val initializer = EyInitializer.eyInitializer

        initializer.initializer("13800000000", callback, "app1")
        waitUntil("BINDED") { initializer.state == EyInitializer.BINDED }

        assertEquals("u1", Global.USER_ID)
        val started = shadowOf(app).nextStartedService
        assertEquals(EyLinkService::class.java.name, started.component!!.className)
        assertEquals("app1", started.getStringExtra("EXTRA_KEY_APPID"))
        assertEquals("u1", started.getStringExtra("EXTRA_KEY_USERID"))
        service.withIntent(started).startCommand(0, 1)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertTrue(LinkCore.getInstance().lifecycleStarts.last().contains("\"mobileAppId\":\"app1\""))
        waitUntil("config request") { server.requestCount == 2 }

        // the car connects: the host's Callback hears it on the main thread
        LinkCore.getInstance().connected.processStateConnected(processState(1), 0)
        waitUntil("onConnectSuccess") { "onConnectSuccess" in callback.calls }
        assertEquals(emptyList<String>(), callback.offMain)

        // a second initializer once BINDED registers again but binds no second time
        initializer.initializer("13800000000", callback, "app1")
        waitUntil("BINDED again") { initializer.state == EyInitializer.BINDED }
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        service.destroy()
    }
}
