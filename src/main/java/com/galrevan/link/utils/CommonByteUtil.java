/*
 * Reads and writes big-endian integers and shorts, nibbles, single bits, strings and raw byte runs
 * at given offsets in caller-supplied byte arrays, and formats arrays as hex text. All methods are
 * static and keep no state. Read and write pairs share one layout with the most significant byte
 * at the lowest index, so a value written by writeInt or itob reads back unchanged through
 * readInt. Apart from the range check in subByteArray and the length clamp in bytesToHexWithBlank,
 * offsets are not validated, so going past the array end throws ArrayIndexOutOfBoundsException.
 */
package com.galrevan.link.utils;

import java.io.UnsupportedEncodingException;

public class CommonByteUtil {

    /**
     * Each byte is sign-extended when promoted to int, so every shifted term is masked to its own
     * 8 bits before the OR. Shift binds tighter than &, and & binds tighter than |. For 00 00 01
     * FF the last byte is -1 but masks to 0xFF, giving 511.
     */
    public static int readInt(byte[] bytes, int startPos) {
        return bytes[startPos] << 24 & 0xFF000000 | bytes[startPos + 1] << 16 & 0x00FF0000 | bytes[startPos + 2] << 8 & 0x0000FF00 | bytes[startPos + 3] & 0x000000FF;
    }

    /**
     * Stores the high byte first; each cast keeps the low 8 bits of the shifted value, so 511 is
     * written as 00 00 01 FF.
     */
    public static void writeInt(byte[] bytes, int startPos, int intValue) {
    	bytes[startPos] = (byte) (intValue >> 24);
    	bytes[startPos+1] = (byte) (intValue >> 16);
    	bytes[startPos+2] = (byte) (intValue >> 8);
    	bytes[startPos+3] = (byte) intValue;
    }

    /**
     * For FF FE the masked halves combine to 0xFFFE, which the cast to short turns into -2.
     */
    public static short readShort(byte[] bytes, int startPos) {
        return (short) (bytes[startPos] << 8 & 0xFF00 | bytes[startPos + 1] & 0x00FF);
    }
    
    public static void writeShort(byte[] bytes, int startPos, short shortValue) {
        bytes[startPos] = (byte) (shortValue >> 8 & 0xFF);
        bytes[startPos+1] = (byte) (shortValue & 0xFF);
    }

    /**
     * driver 1 selects the high nibble and 2 the low nibble, and any other value yields 0; for
     * 0xA5 these give 10 and 5.
     */
    public static int read4bit(byte[] bytes, int startPos, int driver) {
        int ret = 0;
        switch (driver) {
            case 1:
                ret = (bytes[startPos] & 0xF0) >> 4;
                break;
            case 2:
                ret = bytes[startPos] & 0x0F;
                break;
        }
        return ret;
    }
    
    /**
     * Packs data_pos1 into the high nibble and data_pos2 into the low one. Neither is masked, so
     * both must lie in 0 to 15 or their bits overlap; 10 and 5 give 0xA5.
     */
    public static void write4bit(byte[] bytes, int startPos, int data_pos1, int data_pos2) {
        bytes[startPos] = (byte) ((data_pos1 << 4) | data_pos2);
    }
    
    /**
     * driver counts from the most significant bit, 1 for bit 7 through 8 for bit 0. The final & 1
     * drops sign-extended bits, so 0x80 with driver 1 gives 1.
     */
    public static int read1bit(byte[] bytes, int startPos, int driver) { 
        return bytes[startPos] >> (8 - driver) & 1;
    }
    
    /**
     * data_pos1 to data_pos4 land in bits 7 down to 4 and data_pos5 in the low nibble. Terms are
     * added, not ORed, so flags must be 0 or 1 and the last value 0 to 15 to avoid carries;
     * 1,0,1,0,3 gives 0xA3.
     */
    public static void write1Byte(byte[] bytes, int startPos, int data_pos1, int data_pos2, int data_pos3, int data_pos4, int data_pos5) {
        bytes[startPos] = (byte) ((data_pos1 << 7) + (data_pos2 << 6) + (data_pos3 << 5) + (data_pos4 << 4) + data_pos5);
    }
    
    /**
     * Masking returns the byte as unsigned 0 to 255 instead of signed -128 to 127.
     */
    public static int readByte(byte[] bytes, int startPos) {
        return bytes[startPos] & 0xFF;
    }

    public static void writeByte(byte[] bytes, int startPos, int byteValue) {
        bytes[startPos] = (byte) byteValue;
    }
    
    /**
     * Copies length bytes from startPos and decodes them with the platform default charset,
     * whereas writeString and string2Bytes encode UTF-8.
     */
    public static String readString(byte[] bytes, int startPos, int length) {
        byte[] strbyte = new byte[length];
        for (int i = 0; i < length; i++) {
            strbyte[i] = bytes[i + startPos];
        }
        return new String(strbyte);
    }
    
    /**
     * Returns the number of UTF-8 bytes written, not the character count, so "é" returns 2; the
     * caller must leave that much room after startPos.
     */
    public static int writeString(byte[] bytes, int startPos, String strVal) {
        int strLen = 0;
        byte[] strbyte = new byte[0];
        try {
            strbyte = strVal.getBytes("utf-8");
            strLen = strbyte.length;
            for (int i = 0; i < strLen; i++) {
                bytes[startPos + i] = strbyte[i];
            }
        } catch (UnsupportedEncodingException e) {
           e.printStackTrace();
        }
        return strLen;
    }
    
    /**
     * A null array gives null instead of throwing; decoding uses the platform default charset.
     */
    public static String bytes2String(byte[] byteValue) {
        String ret = null;
        if (byteValue != null) {
            ret = new String(byteValue);
        }
        return ret;
    }
    
    public static byte[] string2Bytes(String strVal) {
        byte[] strbyte = null;
        try {
            strbyte = strVal.getBytes("utf-8");
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return strbyte;
    }

    /**
     * Reads a 4-byte big-endian length at pos and adds the 4 bytes of the field itself, so a field
     * holding 10 gives 14.
     */
    public static int getLength(byte[] byteAttribute, int pos) {
    	return (byteAttribute[pos] << 24 & 0xFF000000 | byteAttribute[pos + 1] << 16 & 0x00FF0000 | byteAttribute[pos + 2] << 8 & 0x0000FF00 | byteAttribute[pos + 3] & 0x000000FF) + 4;
    }

    /**
     * Returns the 4-byte big-endian value at pos without adding the field size, the same result as
     * readInt.
     */
    public static int getSubPacketLength(byte[] byteAttribute, int pos) {
    	return byteAttribute[pos] << 24 & 0xFF000000 | byteAttribute[pos + 1] << 16 & 0x00FF0000 | byteAttribute[pos + 2] << 8 & 0x0000FF00 | byteAttribute[pos + 3] & 0x000000FF;
    }

    public static byte[] mergeByteArray(byte[] byte1, byte[] byte2) {
        byte[] unitByte = new byte[byte1.length + byte2.length];
        System.arraycopy(byte1, 0, unitByte, 0, byte1.length);
        System.arraycopy(byte2, 0, unitByte, byte1.length, byte2.length);
        return unitByte;
    }
    
    /**
     * Returns null when startPos plus length runs past the end or length is negative. From a
     * 4-byte array, start 2 with length 2 copies the last two bytes, while start 3 with length 2
     * gives null.
     */
    public static byte[] subByteArray(byte[] byte1, int startPos, int length) {
        byte[] byte2;
        if (byte1.length >= startPos + length && length >= 0) {
            byte2 = new byte[length];
        } else {
            return null;
        }
        System.arraycopy(byte1, startPos, byte2, 0, length);
        return byte2;
    }
    
    /**
     * Writes byteBody into bytes in place and returns that same array.
     */
    public static byte[] writeByteBody(byte[] bytes, int startPos, byte[] byteBody) {
        for (int i = 0; i < byteBody.length; i++) {
        	bytes[startPos + i] = byteBody[i];
        }
        return bytes;
    }
    
    /**
     * Like subByteArray but with no range check, so an out-of-range request throws instead of
     * returning null.
     */
    public static byte[] readByteBody(byte[] bytes, int startPos, int length) {
        byte[] byteBody = new byte[length];
        for (int i = 0; i < length; i++) {
        	byteBody[i] = bytes[startPos + i];
        }
        return byteBody;
    }

    /**
     * Converts bytes to a comma-separated lowercase hex string
     */
    public static String bytesToHexFun(byte[] bytes) {
        // Each byte is masked to 0 to 255 before formatting and followed by a comma, including the
        // last, so 0A FF gives "0a,ff,".
        StringBuilder buf = new StringBuilder(bytes.length * 2);

        for (byte b : bytes) {
            buf.append(String.format("%02x,", b & 0xff));
        }
        return buf.toString();
    }

    /**
     * len is clamped to the array size. The buffer holds the "0x" prefix plus three characters per
     * byte, so 1F A0 with len 2 gives "0x1F A0 " with a trailing space.
     */
    public static String bytesToHexWithBlank(byte[] bytes, int len) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        if(len > bytes.length)
            len = bytes.length;
        char[] hexChars = new char[len * 3 + 2];
        hexChars[0] = '0';
        hexChars[1] = 'x';
        for (int j = 0; j < len; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3 + 2] = hexArray[v >>> 4];
            hexChars[j * 3 + 1+ 2] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2+ 2] = ' ';
        }
        return new String(hexChars);
    }

    /**
     * Expands each int into four big-endian bytes in the writeInt layout, so {1, 256} gives 00 00
     * 00 01 00 00 01 00.
     */
    public static byte[] itob(int[] intarr) {
        int curint;
        int bytelength = intarr.length * 4;

        byte[] bt = new byte[bytelength];

        for (int j = 0, k = 0; j < intarr.length; j++, k += 4) {
            curint = intarr[j];
            bt[k] = (byte) ((curint >> 24) & 0xFF);
            bt[k + 1] = (byte) ((curint >> 16) & 0xFF);
            bt[k + 2] = (byte) ((curint >> 8) & 0xFF);
            bt[k + 3] = (byte) ((curint >> 0) & 0xFF);
        }
        return bt;
    }

}
