/*
 * Drives the example host end to end under Robolectric. An account server on loopback answers the
 * library's HTTP calls, and Robolectric's shadow binds the link service. The host activity then
 * initializes and starts the library. The test feeds the link core a connected state as if a car
 * joined, sends a startup request over the mirror control socket, and waits for the presentation
 * to show. Once the socket is closed it waits until the presentation's display is no longer valid,
 * then tears down the activity, the service and the server in that order.
 */
package com.galrevan.link.example

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.galrevan.account.AccountServer
import com.galrevan.link.EyInitializer
import com.galrevan.link.EyLinkService
import com.galrevan.link.entities.IFrameIntervalData
import com.galrevan.link.http.okHttpClient
import com.galrevan.link.mirror.MIRROR_CONTROL_PORT
import com.galrevan.link.user.UserBean
import com.galrevan.linkcore.LinkCore
import okhttp3.OkHttpClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.Socket

/**
 * Runs the example host under Robolectric. Android's part (binding the service) is Robolectric's;
 * the account server and the car are played by stand-ins on this machine.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    /**
     * Drains the main looper on each round so posted callbacks run, then sleeps 20 ms so
     * background threads also progress. If the condition is still false after 10 seconds, check
     * throws IllegalStateException with the message "no <what>".
     */
    private fun runUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "no $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun run() {
        val user = UserBean.Data(null, null, 0, "13800000000", null, "token", "user-1", "Driver", null, null)
        val server = AccountServer(user, listOf(IFrameIntervalData("robolectric", 2)))
        // Replaces the library's shared client so every request, whatever its scheme, host and
        // port, goes to plain http on loopback at the account server's port. The path and query
        // are kept.
        okHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme("http").host("127.0.0.1").port(server.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, EyLinkService::class.java)
        val service = Robolectric.buildService(EyLinkService::class.java, intent).create()
        // Stops Robolectric from calling onServiceDisconnected when the host unbinds.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // Makes a bind to EyLinkService hand over the binder of the service built above, so binder
        // calls reach that instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, EyLinkService::class.java), service.get().onBind(intent))

        // setup() runs create, start and resume, so both the activity's initializer call and its
        // started call take place.
        val host = Robolectric.buildActivity(HostActivity::class.java).setup()
        runUntil("bound service") { EyInitializer.eyInitializer.state == EyInitializer.BINDED }
        println("example: link service bound, link core started: ${LinkCore.getInstance().lifecycleStarts.last()}")

        // the car connects through the link core, then opens the mirror channel
        val car = """{\"AppID\":\"car\",\"CarVersion\":\"ABC1234.2026.05\",\"HeadUnitUuid\":\"hu-1\",\"ProductID\":\"p\"}"""
        // The appInfos value is itself JSON, embedded as an escaped string inside the outer JSON.
        // Passing these bytes to processStateConnected plays a car joining.
        LinkCore.getInstance().connected.processStateConnected(
            ("""{"appInfos":"$car","businessId":102,"connectionId":1,"connectionType":1,"deviceDescription":"car",""" +
                """"deviceId":10000,"deviceName":"car","deviceType":10000,"linkCoreVersion":1,"platformType":1,"platformVersion":1}""").toByteArray(), 0)
        // The startup request goes out as one newline-terminated JSON line.
        Socket("127.0.0.1", MIRROR_CONTROL_PORT).use { socket ->
            socket.getOutputStream().write(("""{"requestID":"startup","mode":1,"decodeType":"h264","parameters":""" +
                """{"videoWidth":800,"videoHeight":480,"bitRate":4000000,"frameRate":30},"wifimac":""}""" + "\n").toByteArray())
            val reader = socket.getInputStream().bufferedReader()
            // Waits until answer bytes are buffered, so readLine is not entered before the answer
            // begins.
            runUntil("startup answer") { reader.ready() }
            println("example: car got ${reader.readLine()}")
            // Checked while the socket is still open, before use closes it.
            runUntil("presentation") { host.get().screen?.isShowing == true }
        }
        // Because of the false == comparison, a null screen or display keeps the loop waiting.
        // Only a display that reports itself invalid ends the wait.
        runUntil("mirrorOff") { false == host.get().screen?.display?.isValid }

        // The activity is destroyed first, so its release runs while the service still exists; the
        // server is stopped last.
        host.pause().stop().destroy()
        service.destroy()
        server.stop()
        println("example: released, state ${EyInitializer.eyInitializer.state}")
    }
}
