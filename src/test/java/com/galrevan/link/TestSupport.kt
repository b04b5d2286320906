package com.galrevan.link

import android.os.Looper
import com.galrevan.link.http.okHttpClient
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds, failing after ten seconds. */
fun waitUntil(message: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $message" }
        Thread.sleep(10)
    }
}

const val USER_JSON =
    """{"statusCode":200,"errorMsg":"","data":{"phoneNum":"13800000000","userId":"u1","token":"t","userName":"n","isSubscribeWxpa":0}}"""

/**
 * The account server played by a local server: [answers] maps a path ending to a response. The
 * library's client is pointed at it, its URLs unchanged.
 */
fun accountServer(answers: Map<String, MockResponse>): MockWebServer {
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            answers.entries.firstOrNull { request.path!!.endsWith(it.key) }?.value ?: MockResponse().setResponseCode(404)
    }
    server.start()
    okHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build()
    return server
}

fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

/** A host's Callback that records each call and whether it came on the main thread. */
class RecordingCallback : Callback {
    val calls = java.util.concurrent.CopyOnWriteArrayList<String>()
    val offMain = java.util.concurrent.CopyOnWriteArrayList<String>()
    var display: android.view.Display? = null

    private fun record(call: String) {
        calls.add(call)
        if (Looper.myLooper() != Looper.getMainLooper()) offMain.add(call)
    }

    override fun onConnectSuccess() = record("onConnectSuccess")
    override fun onDisConnect() = record("onDisConnect")
    override fun applyDisplay(display: android.view.Display?, isNewDisplay: Boolean) {
        this.display = display
        record("applyDisplay($isNewDisplay)")
    }

    override fun mirrorOn() = record("mirrorOn")
    override fun mirrorOff() = record("mirrorOff")
    override fun receive(requestID: String?, message: String) {
        calls.add("receive($requestID)")
    }
}

/** The link core's process-state report of a car connection, as bytes. */
fun processState(connectionId: Int, connectionType: Int = 1, deviceId: Int = 7): ByteArray {
    val car = """{\"AppID\":\"a\",\"CarVersion\":\"ABC1234.2026.05\",\"HeadUnitUuid\":\"h\",\"ProductID\":\"p\"}"""
    return ("""{"appInfos":"$car","businessId":102,"connectionId":$connectionId,"connectionType":$connectionType,""" +
        """"deviceDescription":"car","deviceId":$deviceId,"deviceName":"car","deviceType":10000,""" +
        """"linkCoreVersion":1,"platformType":1,"platformVersion":1}""").toByteArray()
}

/** Creates the real link service and hands its binder to Robolectric for the bind, as Android would. */
fun bindRealService(app: android.app.Application): org.robolectric.android.controller.ServiceController<EyLinkService> {
    val intent = android.content.Intent(app, EyLinkService::class.java)
    val service = org.robolectric.Robolectric.buildService(EyLinkService::class.java, intent).create()
    shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
    shadowOf(app).setComponentNameAndServiceForBindService(
        android.content.ComponentName(app, EyLinkService::class.java), service.get().onBind(intent)
    )
    return service
}

/** The next line a peer of a sub-app socket reads, running the main looper meanwhile. */
fun java.io.BufferedReader.nextLine(): String {
    waitUntil("a line") { ready() }
    return readLine()
}

/** Starts the library as a host does, against a local account server, with the real link service bound. */
fun startLinked(
    app: android.app.Application,
    initializer: EyInitializer = EyInitializer(),
    callback: Callback = RecordingCallback()
): org.robolectric.android.controller.ServiceController<EyLinkService> {
    com.galrevan.link.user.clearUser()
    accountServer(mapOf("register" to json(USER_JSON), "config" to json("{}")))
    val service = bindRealService(app)
    initializer.initializer("13800000000", callback)
    waitUntil("BINDED") { initializer.state == EyInitializer.BINDED }
    return service
}
