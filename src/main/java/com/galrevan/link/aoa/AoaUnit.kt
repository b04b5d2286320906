/*
 * Opens an Android Open Accessory connection and serves it to the link core as raw byte streams
 * through RecvData and SendData. checkAndInit starts the flow: initAoa registers detach and
 * permission receivers, then opens the first accessory or requests permission. openAccessory wraps
 * the descriptor in input and output streams; in repeated-use mode a thread sends a 116 message
 * and waits for a 117 reply before notifying the listener. Detach and stream errors lead to
 * release, which nulls the descriptor and streams so later reads and writes return -1.
 */
package com.galrevan.link.aoa

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.ParcelFileDescriptor
import android.os.SystemClock

import com.galrevan.link.constant.Global
import com.galrevan.link.ext.usbManager
import com.galrevan.link.utils.CommonByteUtil
import com.galrevan.link.utils.InonePowerSaveUtil
import com.galrevan.linkcore.InterfaceLinkCoreAoaRecvData
import com.galrevan.linkcore.InterfaceLinkCoreAoaSendData
import com.helper.utils.Utils

import java.io.FileInputStream
import java.io.FileOutputStream

import kotlin.concurrent.thread

import lie.assist.xlog.XLog

import org.json.JSONObject

class AoaUnit : OpenAccessoryReceiver.OpenAccessoryListener, UsbDetachedReceiver.UsbDetachedListener,
    InterfaceLinkCoreAoaRecvData,
    InterfaceLinkCoreAoaSendData {

    private val context: Context = Utils.getApp()
    private var mUsbManager: UsbManager? = null
    private var aoaLinkListener: AoaLinkListener? = null
    private var mUsbDetachedReceiver: UsbDetachedReceiver? = null
    private var mOpenAccessoryReceiver: OpenAccessoryReceiver? = null
    private var mParcelFileDescriptor: ParcelFileDescriptor? = null
    private var mFileInputStream: FileInputStream? = null
    private var mFileOutputStream: FileOutputStream? = null
    /**
     * Selects the handshake path in openAccessory; only checkAndInit sets it, and nothing in this
     * class sets it back to false.
     */
    private var isRepeatedUseAoa = false

    init {
        mUsbManager = context.usbManager
    }

    fun setAoaLinkListener(aoaLinkListener: AoaLinkListener) {
        this.aoaLinkListener = aoaLinkListener
    }

    private fun initAoa() {
        if (mUsbManager == null) return

        mUsbDetachedReceiver = UsbDetachedReceiver(this)
        val usbDetachedIntentFilter =
            IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
        context.registerReceiver(mUsbDetachedReceiver, usbDetachedIntentFilter)

        mOpenAccessoryReceiver = OpenAccessoryReceiver(this)
        // The broadcast action must equal the filter registered below so that the permission
        // result reaches that receiver.
        val usbPendingIntent = PendingIntent.getBroadcast(
            context, 0, Intent(USB_ACTION),
            PendingIntent.FLAG_IMMUTABLE
        )
        val openAccessoryIntentFilter = IntentFilter(USB_ACTION)
        context.registerReceiver(mOpenAccessoryReceiver, openAccessoryIntentFilter)

        // Only the first accessory is used; a null list falls to release, which unregisters the
        // two receivers just registered.
        mUsbManager?.accessoryList?.get(0)?.let { accessory ->
            if (mUsbManager!!.hasPermission(accessory)) {
                openAccessory(accessory)
            } else {
                mUsbManager!!.requestPermission(accessory, usbPendingIntent)
            }
        } ?: release()
    }

    private fun openAccessory(usbAccessory: UsbAccessory) {
        if (mUsbManager == null) return
        mParcelFileDescriptor = mUsbManager!!.openAccessory(usbAccessory)
        // openAccessory returns null when the accessory cannot be opened, so the receivers are
        // dropped at once.
        if (mParcelFileDescriptor == null) {
            release()
        } else {
            val fileDescriptor = mParcelFileDescriptor!!.fileDescriptor
            mFileInputStream = FileInputStream(fileDescriptor)
            mFileOutputStream = FileOutputStream(fileDescriptor)
            if (isRepeatedUseAoa) {
                thread {
                    val sent = send116()
                    if (sent > 0) {
                        var readCount = 0
                        val buf = ByteArray(1024)
                        // The loop ends when release nulls the stream, a read fails, a read is not
                        // positive, or the 117 reply arrives.
                        while (mFileInputStream != null) {
                            try {
                                readCount = mFileInputStream!!.read(buf)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                return@thread
                            }
                            if (readCount > 0) {
                                // Reads no longer than the 32-byte header carry no body, so the
                                // thread waits 50 ms; for example, a 20-byte read sleeps, while a
                                // 60-byte read is decoded and searched.
                                if (readCount > head116.size) {
                                    val data = ByteArray(readCount)
                                    System.arraycopy(
                                        buf, 0, data, 0,
                                        readCount
                                    )
                                    val receiveData = CommonByteUtil.bytes2String(data)
                                    // A plain substring test on the whole read, header bytes
                                    // included, so the reply must use exactly this compact JSON
                                    // with no spaces.
                                    if (receiveData.contains("{\"businessId\":117}")) {
                                        aoaLinkListener?.onAoaConnected()
                                        return@thread
                                    }
                                } else {
                                    SystemClock.sleep(50)
                                }
                            } else {
                                return@thread
                            }
                        }
                    }
                }
            } else {
                // Without repeated-use mode, the link counts as connected as soon as the streams
                // exist.
                aoaLinkListener?.onAoaConnected()
            }
        }
    }

    companion object {
        private val USB_ACTION = "EY_AOA"
        /**
         * A 32-byte header put before the 116 JSON body; its size is also the read loop's
         * threshold for header-only reads.
         */
        private val head116 = byteArrayOf(
            0x00, 0x00, 0x00, 0x32, 0xFF.toByte(), 0xFF.toByte(),
            0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01,
            0x00, 0x00
        )
    }

    override fun openAccessoryModel(usbAccessory: UsbAccessory) {
        XLog.i("openAccessoryModel")
        openAccessory(usbAccessory)
    }

    override fun openAccessoryError() {
        XLog.i("openAccessoryError")
    }

    override fun usbDetached() {
        XLog.i("usbDetached")
        release()
    }

    /**
     * Returns the count read into bytes, or -1 at end of stream, with no open stream, or after an
     * exception, which also releases the link; index is unused.
     */
    override fun RecvData(
        index: Int,
        bytes: ByteArray?,
        size: Int
    ): Int {
        var iRet = -1
        if (mFileInputStream == null) return -1
        try {
            iRet = mFileInputStream!!.read(bytes, 0, size)
        } catch (e: Exception) {
            XLog.d("RecvData IOException: $e")
            release()
        }
        return iRet
    }

    /**
     * Writes the whole array and reports size as sent; returns -1 when no stream is open or a
     * write fails, and a failure also releases.
     */
    override fun SendData(index: Int, bytes: ByteArray?, size: Int): Int {
        var iRet = -1
        if (mFileOutputStream == null) return -1
        try {
            mFileOutputStream!!.write(bytes)
            iRet = size
        } catch (e: Exception) {
            XLog.d("SendData IOException: $e")
            release()
        }
        return iRet
    }

    /**
     * Sends the JSON body with businessId 116 after head116 through SendData, so the result is the
     * total length or -1.
     */
    private fun send116(): Int {
        val message = JSONObject().put("businessId", 116).toString()
        val body = CommonByteUtil.string2Bytes(message)
        val bytes = CommonByteUtil.mergeByteArray(head116, body)
        return SendData(0, bytes, bytes.size)
    }

    fun release() {
        // Unregister errors are swallowed, so calling release again, or before anything was
        // registered, does not throw.
        try {
            context.unregisterReceiver(mOpenAccessoryReceiver)
        } catch (e: Exception) {
        }
        try {
            context.unregisterReceiver(mUsbDetachedReceiver)
        } catch (e: Exception) {
        }
        if (mParcelFileDescriptor != null) {
            try {
                mParcelFileDescriptor!!.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            mParcelFileDescriptor = null
        }
        if (mFileInputStream != null) {
            try {
                mFileInputStream!!.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            mFileInputStream = null
        }
        if (mFileOutputStream != null) {
            try {
                mFileOutputStream!!.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            mFileOutputStream = null
        }
    }

    /**
     * With check true, nothing happens unless the device is charging; an accessory found while
     * Global.isUsbConnect is false then enables handshake mode. With check false, charging is not
     * tested.
     */
    fun checkAndInit(check: Boolean) {
        if (check) {
            if (InonePowerSaveUtil.isCharging(context)) {
                if (hasAccessory()) {
                    isRepeatedUseAoa = true
                    initAoa()
                } else {
                    initAoa()
                }
            }
        } else {
            initAoa()
        }
    }

    private fun hasAccessory(): Boolean {
        // Returns false without querying when Global.isUsbConnect is set; a failed list lookup is
        // logged and counts as no accessory.
        return if (!Global.isUsbConnect) {
            val usbAccessory: UsbAccessory? = try {
                mUsbManager?.accessoryList?.get(0)
            } catch (e: Exception) {
                XLog.e("getAccessoryList Exception: $e")
                null
            }
            usbAccessory != null
        } else {
            false
        }
    }
}
