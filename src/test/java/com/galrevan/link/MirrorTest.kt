/*
 * Drives the mirror control channel from the car's side: a socket to MIRROR_CONTROL_PORT sends
 * newline-separated JSON requests and reads JSON lines back. The first test links through
 * startLinked so the callback sees display, mirror and receive calls. The second uses a bare
 * MirrorUnit for the rotation, changescreen and screen-off replies, and the last checks the
 * settings RotateUnit writes. tearDown releases SubAppManager so the port is free again.
 */
package com.galrevan.link

import android.content.Intent
import android.graphics.Point
import android.provider.Settings
import android.view.Surface
import com.galrevan.link.mirror.MIRROR_CONTROL_PORT
import com.galrevan.link.mirror.MirrorUnit
import com.galrevan.link.rotate.RotateUnit
import com.galrevan.link.socket.SubAppManager
import com.galrevan.link.utils.SystemUtil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class MirrorTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Asks for an 800x480 display, the size later read back from the display passed to
     * applyDisplay.
     */
    private val startup =
        """{"requestID":"startup","mode":1,"decodeType":"h264","parameters":{"videoWidth":800,"videoHeight":480,"bitRate":4000000,"frameRate":30},"wifimac":""}"""

    @After
    fun tearDown() {
        SubAppManager.getSubAppManager().release()
    }

    @Test
    fun carStartsTheMirrorChannelThroughTheLinkService() {
        val callback = RecordingCallback()
        val initializer = EyInitializer()
        val service = startLinked(app, initializer, callback)
        // Drops the calls made while linking, so the counts below cover only mirror traffic.
        callback.calls.clear()

        val car = Socket("127.0.0.1", MIRROR_CONTROL_PORT)
        val reader = car.getInputStream().bufferedReader()
        car.getOutputStream().write("$startup\n".toByteArray())

        val response = JSONObject(reader.nextLine())
        assertEquals("startup", response.getString("requestID"))
        assertEquals(SystemUtil.screenWidth, response.getJSONObject("result").getInt("phoneWidth"))
        // Three calls arrive: applyDisplay(true), mirrorOn and receive(startup). The receive is
        // subtracted before the ordered check because its place among the others is not fixed.
        waitUntil("mirrorOn and receive") { callback.calls.size == 3 }
        assertEquals(listOf("applyDisplay(true)", "mirrorOn"), callback.calls - "receive(startup)")
        val size = Point().also { callback.display!!.getRealSize(it) }
        assertEquals(Point(800, 480), size)

        callback.calls.clear()
        // A repeated startup reuses the display, so applyDisplay reports false; with play added,
        // four calls arrive and are compared as a set.
        car.getOutputStream().write("$startup\n{\"requestID\":\"play\",\"state\":1}\n".toByteArray())
        waitUntil("play") { callback.calls.size == 4 }
        assertEquals(setOf("receive(startup)", "applyDisplay(false)", "mirrorOn", "receive(play)"), callback.calls.toSet())

        callback.calls.clear()
        // started() on the bound initializer applies the display again, still marked as not new.
        initializer.started()
        waitUntil("display applied again") { "applyDisplay(false)" in callback.calls }

        car.close()
        waitUntil("mirrorOff") { "mirrorOff" in callback.calls }
        service.destroy()
    }

    @Test
    fun changeScreenReportsRotationAndLockUntilStopped() {
        MirrorUnit(null)
        val car = Socket("127.0.0.1", MIRROR_CONTROL_PORT)
        val reader = car.getInputStream().bufferedReader()

        car.getOutputStream().write("{\"requestID\":\"changescreen\",\"showScreen\":\"1\"}\n".toByteArray())
        // The string "1" comes back as the number 1 in the result, preceded by a rotation report.
        assertEquals("""{"rotation":0,"requestID":"rotation"}""", reader.nextLine())
        assertEquals("""{"state":0,"showScreen":1,"requestID":"changescreenresult"}""", reader.nextLine())
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        assertEquals("""{"mirrorState":"background","requestID":"mirrorState"}""", reader.nextLine())

        car.getOutputStream().write("{\"requestID\":\"changescreen\",\"showScreen\":\"2\"}\n".toByteArray())
        assertEquals("""{"state":0,"showScreen":2,"requestID":"changescreenresult"}""", reader.nextLine())
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(200)
        // After showScreen 2, the screen-off broadcast yields no mirrorState line, so nothing is
        // ready to read.
        assertFalse(reader.ready())
        car.close()
    }

    @Test
    fun rotateAtRotationZeroAsksForLandscape() {
        RotateUnit().rotate()

        assertEquals(Surface.ROTATION_90, Settings.System.getInt(app.contentResolver, Settings.System.USER_ROTATION))
        // Accelerometer rotation 0 turns automatic rotation off, so the fixed USER_ROTATION of 90
        // degrees applies.
        assertEquals(0, Settings.System.getInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION))
    }
}
