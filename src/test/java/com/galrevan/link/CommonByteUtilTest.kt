/*
 * Writes values into a 16-byte buffer at fixed offsets and reads each one back. It then checks the
 * string, array-merge, slice and hex helpers, including the cases where bytes2String and
 * subByteArray return null.
 */
package com.galrevan.link

import com.galrevan.link.utils.CommonByteUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CommonByteUtilTest {

    @Test
    fun writesAndReadsBackBigEndianValues() {
        val bytes = ByteArray(16)
        // 511 is 0x1FF, so bytes 0 to 3 hold 00 00 01 FF, as asserted below.
        CommonByteUtil.writeInt(bytes, 0, 511)
        CommonByteUtil.writeShort(bytes, 4, (-1).toShort())
        // Byte 6 holds two nibbles, 10 and 5. Positions 1 and 2 read them back, and position 3
        // yields 0.
        CommonByteUtil.write4bit(bytes, 6, 10, 5)
        CommonByteUtil.write1Byte(bytes, 7, 1, 0, 1, 0, 3)
        // 200 is above 127 yet reads back as 200, so readByte is unsigned.
        CommonByteUtil.writeByte(bytes, 8, 200)
        // "车" takes 3 UTF-8 bytes and "ok" takes 2, so written is 5.
        val written = CommonByteUtil.writeString(bytes, 9, "车ok")

        assertArrayEquals(byteArrayOf(0, 0, 1, 0xFF.toByte()), bytes.copyOf(4))
        assertEquals(511, CommonByteUtil.readInt(bytes, 0))
        assertEquals((-1).toShort(), CommonByteUtil.readShort(bytes, 4))
        assertEquals(listOf(10, 5), listOf(CommonByteUtil.read4bit(bytes, 6, 1), CommonByteUtil.read4bit(bytes, 6, 2)))
        assertEquals(0, CommonByteUtil.read4bit(bytes, 6, 3))
        assertEquals(listOf(1, 0, 1, 0), (1..4).map { CommonByteUtil.read1bit(bytes, 7, it) })
        assertEquals(200, CommonByteUtil.readByte(bytes, 8))
        assertEquals(5, written)
        assertEquals("车ok", CommonByteUtil.readString(bytes, 9, written))
        // On the same four bytes, getLength gives 515, which is 4 more than the stored 511.
        // getSubPacketLength gives 511 itself.
        assertEquals(515, CommonByteUtil.getLength(bytes, 0))
        assertEquals(511, CommonByteUtil.getSubPacketLength(bytes, 0))
    }

    @Test
    fun convertsStringsArraysAndHex() {
        assertEquals("车", CommonByteUtil.bytes2String(CommonByteUtil.string2Bytes("车")))
        assertNull(CommonByteUtil.bytes2String(null))
        val merged = CommonByteUtil.mergeByteArray(byteArrayOf(1, 2), byteArrayOf(3))
        assertArrayEquals(byteArrayOf(1, 2, 3), merged)
        assertArrayEquals(byteArrayOf(2, 3), CommonByteUtil.subByteArray(merged, 1, 2))
        // Start 2 with length 2 runs past the 3-byte array, so the result is null.
        assertNull(CommonByteUtil.subByteArray(merged, 2, 2))
        assertArrayEquals(byteArrayOf(9, 2, 3), CommonByteUtil.writeByteBody(merged, 0, byteArrayOf(9)))
        assertArrayEquals(byteArrayOf(2, 3), CommonByteUtil.readByteBody(merged, 1, 2))
        // Each int becomes four big-endian bytes, in order.
        assertArrayEquals(byteArrayOf(0, 0, 1, 0xFF.toByte(), 0, 0, 0, 2), CommonByteUtil.itob(intArrayOf(511, 2)))
        // Lower-case hex with a comma after every byte; -1 shows as ff.
        assertEquals("0a,ff,", CommonByteUtil.bytesToHexFun(byteArrayOf(10, -1)))
        // Upper-case hex after a leading "0x", with a blank after every byte.
        assertEquals("0x0A FF ", CommonByteUtil.bytesToHexWithBlank(byteArrayOf(10, -1), 5))
    }
}
