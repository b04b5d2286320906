/*
 * Exercises SubAppManager's named local server sockets end to end with real client sockets. A text
 * socket exchanges newline-terminated lines and a binary one exchanges length-prefixed frames.
 * Both are then closed, one by name with exit and the rest at once with release.
 */
package com.galrevan.link

import com.galrevan.link.socket.SubAppListener
import com.galrevan.link.socket.SubAppManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataInputStream
import java.io.IOException
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SubAppManagerTest {
    private val manager = SubAppManager.getSubAppManager()
    /**
     * Copy-on-write, so waitUntil can read it while listener callbacks add to it.
     */
    private val events = CopyOnWriteArrayList<Any>()
    private val listener = object : SubAppListener {
        override fun connected() { events.add("connected") }
        // Byte arrays become lists so assertEquals compares contents, not array identity.
        override fun receive(o: Any) { events.add(if (o is ByteArray) o.toList() else o) }
        override fun disconnect(errorMsg: String?) { events.add("disconnect") }
    }

    @Test
    fun textAndBinarySubAppsTalkBothWaysUntilExit() {
        assertTrue(manager.createSocket("text", 10931, listener))
        // A second socket under an existing name is refused.
        assertFalse(manager.createSocket("text", 10931, listener))
        assertTrue(manager.createSocket("binary", 10932, listener, true))

        val text = Socket("127.0.0.1", 10931)
        waitUntil("connected") { "connected" in events }
        text.getOutputStream().write("hello\nworld\n".toByteArray())
        waitUntil("text") { "world" in events }
        assertEquals(listOf("connected", "hello", "world"), events)
        manager.sendMessage("text", "hi")
        assertEquals("hi", text.getInputStream().bufferedReader().readLine())

        events.clear()
        val binary = Socket("127.0.0.1", 10932)
        // Each frame is a four-byte big-endian length, then the payload: length 2 with 7, 8, then
        // length 1 with 9. That gives two receive calls after connected.
        binary.getOutputStream().write(byteArrayOf(0, 0, 0, 2, 7, 8, 0, 0, 0, 1, 9))
        waitUntil("bytes") { events.size == 3 }
        assertEquals(listOf("connected", listOf<Byte>(7, 8), listOf<Byte>(9)), events)
        manager.sendBytes("binary", byteArrayOf(1, 2, 3))
        val head = ByteArray(7).also { DataInputStream(binary.getInputStream()).readFully(it) }
        // sendBytes frames the same way: length 3, then 1, 2, 3.
        assertArrayEquals(byteArrayOf(0, 0, 0, 3, 1, 2, 3), head)

        events.clear()
        text.close()
        waitUntil("disconnect") { "disconnect" in events }
        manager.exit("text")
        assertThrows(IOException::class.java) { Socket("127.0.0.1", 10931) }
        // After exit, the same name and port can be used again.
        assertTrue(manager.createSocket("text", 10931, listener))
        manager.release()
        assertThrows(IOException::class.java) { Socket("127.0.0.1", 10932) }
    }
}
