/*
 * Connects the app to the native LinkCore engine and tracks which devices are currently connected.
 * Construction registers this object for LinkCore's process-state events and aoaUnit for AOA data.
 * After that, start sends phone and app details, sets logging with message 118 and begins polling
 * with 112. The first connection report stops the polling, stores the car info in Global,
 * registers proxies for every entry in subAppSet and notifies the callback. Disconnects remove
 * entries from connectStateSet, and when the last one goes, recycler resets Global, notifies the
 * callback and restarts polling. Both companion sets are shared, and changes to them synchronize
 * on the set itself.
 */
package com.galrevan.link

import android.os.Build
import com.galrevan.link.aoa.AoaLinkListener
import com.galrevan.link.aoa.aoaUnit
import com.galrevan.link.bean.CarInfoBean
import com.galrevan.link.bean.ProcessStateBean
import com.galrevan.link.bean.SubAppPortRequestBean
import com.galrevan.link.constant.Global
import com.galrevan.link.utils.CommonByteUtil
import com.galrevan.linkcore.InterfaceLinkCoreAoaRecvData
import com.galrevan.linkcore.InterfaceLinkCoreAoaSendData
import com.galrevan.linkcore.InterfaceLinkCoreProcessSendQueueNum
import com.galrevan.linkcore.InterfaceLinkCoreProcessStateConnectRequest
import com.galrevan.linkcore.InterfaceLinkCoreProcessStateConnected
import com.galrevan.linkcore.InterfaceLinkCoreProcessStateDisconnect
import com.galrevan.linkcore.LinkCore
import com.helper.utils.AppUtils
import com.helper.utils.GsonUtils
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import lie.assist.xlog.XLog
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class EyLink : InterfaceLinkCoreProcessStateConnected,
    InterfaceLinkCoreProcessStateDisconnect,
    InterfaceLinkCoreProcessStateConnectRequest,
    InterfaceLinkCoreProcessSendQueueNum, AoaLinkListener {

    private val linkCore: LinkCore by lazy {
        LinkCore.getInstance()
    }
    /**
     * Set by start and null before it, so connect and disconnect events that arrive earlier reach
     * no one.
     */
    private var callback: IConnect? = null
    /**
     * Holds the subscription of the current 112 poller, so that a restart or stop can cancel it.
     */
    private var disposable: Disposable? = null
    /**
     * Serializes HandleCreateProxyReq calls, which can come both from the connect callback and
     * from registerProxyLater.
     */
    private val registerProxyLock = Any()
    /**
     * Read on each poller tick: while it is true the poller sends 112. Only processStateConnected
     * clears it.
     */
    private var send112 = false

    /**
     * Registers the callbacks at construction, so events are wired up before start is ever called.
     */
    init {
        linkCore.JNI_LinkCore_RegisterProcessStateCallback(this, this, this, this)
        aoaUnit.setAoaLinkListener(this)
        linkCore.JNI_LinkCore_RegisterAoaDataCallback(aoaUnit, aoaUnit)
        send112 = true
    }

    /**
     * Stores the callback and starts the LinkCore lifecycle with a JSON description of the phone
     * and app. It then sends the 118 log setup and starts the 112 poller, in that order.
     */
    fun start(appId: String = Global.APP_ID, userId: String = Global.USER_ID,
              callback: IConnect
    ) {
        XLog.i("start appId : $appId, userId : $userId, sdkVersion : ${Global.eySdkVersionName}")
        this.callback = callback
        linkCore.JNI_LinkCore_LifecycleStart(
                "",
                0,
                0,
                0,
                "",
                JSONObject().apply {
                    put("manufacturer", Build.MANUFACTURER)
                    put("model", Build.MODEL)
                    put("sdk_release", Build.VERSION.RELEASE)
                    put("sdk_int", Build.VERSION.SDK_INT)
                    put("versionName", Global.eySdkVersionName)
                    put("versionCode", AppUtils.getAppVersionCode())
                    put("pkgName", AppUtils.getAppPackageName())
                    put("mobileAppId", appId)
                    put("userId", userId)
                }.toString()
        )
        send118LogMessage2LinkCore()
        send112Message()
    }

    /**
     * Clearing subAppSet means a later connection registers no proxies until sub-apps are added
     * again. The LinkCore lifecycle is stopped last, after local state is released.
     */
    fun stop() {
        subAppSet.clear()
        aoaUnit.release()
        // Passing false keeps 112 polling from restarting during shutdown; a running poller ends.
        recycler(false)
        disposable?.dispose()
        linkCore.JNI_LinkCore_LifecycleStop()
    }

    /**
     * The payload is JSON for a ProcessStateBean. Its appInfos field is itself a JSON string,
     * which is parsed again into the CarInfoBean stored in Global.
     */
    override fun processStateConnected(appInfos: ByteArray?, deviceType: Int) {
        // Clearing the flag makes the next poller tick send 113 instead of 112, and the stream
        // then completes.
        send112 = false
        val originalDeviceInfoString = CommonByteUtil.bytes2String(appInfos)
        XLog.i(originalDeviceInfoString)
        val processStateBean = GsonUtils.fromJson(
                originalDeviceInfoString,
                ProcessStateBean::class.java
        )
        val deviceInfoBean = GsonUtils.fromJson(
                processStateBean.appInfos,
                CarInfoBean::class.java
        )
        XLog.i(processStateBean.toString())
        XLog.i(deviceInfoBean.toString())
        Global.carInfoBean = deviceInfoBean
        XLog.i("${Global.carInfoBean.getVehicleCode()}, ${Global.carInfoBean.getVehicleDate()}")

        // Checked before the add: only the connection that finds the set empty creates proxies and
        // fires onConnectSuccess. Any later connection only joins the set.
        if (connectStateSet.isEmpty()) {
            // Proxies are requested only toward this device's id. Devices that connect later get
            // none from here.
            createProxy(processStateBean.deviceId)
            callback?.onConnectSuccess()
        }
        synchronized(connectStateSet) {
            connectStateSet.add(processStateBean)
        }
        // Sets the transport flag by connection type. Other types set only isConnect.
        if (processStateBean.connectionType == ProcessStateBean.CONNECTION_TYPE_USB_AOA) {
            Global.isUsbConnect = true
        } else if (processStateBean.connectionType == ProcessStateBean.CONNECTION_TYPE_WIFI_TCP) {
            Global.isWifiConnect = true
        }
        Global.isConnect = true
    }

    override fun processStateDisconnect(appInfos: ByteArray?, deviceType: Int) {
        val disconnectInfoString = CommonByteUtil.bytes2String(appInfos)
        XLog.i(disconnectInfoString)
        val processStateBean = GsonUtils.fromJson(
                disconnectInfoString,
                ProcessStateBean::class.java
        )

        val connectionId = processStateBean.connectionId
        // A connectionId of 0 is treated as losing everything: a full reset that also restarts 112
        // polling.
        if (connectionId == 0) {
            recycler(true)
        } else {
            synchronized(connectStateSet) {
                if (connectStateSet.isNotEmpty()) {
                    val iterator = connectStateSet.iterator()
                    while (iterator.hasNext()) {
                        val next = iterator.next()
                        // Removes only the first entry with a matching id. The break leaves the
                        // loop right after removing through the set rather than the iterator,
                        // before the iterator is used again.
                        if (next.connectionId == connectionId) {
                            connectStateSet.remove(next)
                            break
                        }
                    }
                    // While other connections remain only the transport flag is cleared; the last
                    // one leaving tears everything down.
                    if (connectStateSet.isNotEmpty()) {
                        if (processStateBean.connectionType == ProcessStateBean.CONNECTION_TYPE_USB_AOA) {
                            Global.isUsbConnect = false
                        } else if (processStateBean.connectionType == ProcessStateBean.CONNECTION_TYPE_WIFI_TCP) {
                            Global.isWifiConnect = false
                        }
                    } else {
                        recycler(true)
                    }
                } else {
                    // There was nothing to remove, so the state is reset anyway, which also
                    // restarts polling.
                    recycler(true)
                }
            }
        }
    }

    /**
     * Clears every Global connection flag, the car info and the connection set, then notifies
     * onDisConnect. Only a true argument restarts polling so the next device can connect; stop
     * passes false.
     */
    private fun recycler(isDisconnect: Boolean) {
        Global.isWifiConnect = false
        Global.isUsbConnect = false
        Global.isConnect = false

        synchronized(connectStateSet) {
            Global.carInfoBean = null
            connectStateSet.clear()
        }

        // Fires even when nothing was connected, for example a connectionId 0 report arriving
        // while the set is empty.
        callback?.onDisConnect()
        if (isDisconnect) {
            send112Message()
        }
    }

    override fun processStateConnectRequest(requestInfos: ByteArray?, deviceType: Int) {
        XLog.i("processStateConnectRequest")
    }

    override fun processSendQueueNum(length: ByteArray?, numLen: Int) {
    }

    companion object {
        /**
         * Sub-app services to expose through proxies. createProxy reads it while holding its own
         * monitor.
         */
        @Volatile
        @JvmField
        var subAppSet = HashSet<SubAppPortRequestBean>()

        /**
         * One ProcessStateBean per live connection, changed only while holding this set's monitor.
         */
        @Volatile
        @JvmField
        var connectStateSet = HashSet<ProcessStateBean>()
    }

    /**
     * The control JSON goes to LinkCore as bytes, with 0 for both other arguments.
     */
    private fun sendMessage2LinkCore(message: String) {
        linkCore.JNI_LinkCore_TransportControlData(
                0,
                CommonByteUtil.string2Bytes(message),
                0
        )
    }

    /**
     * For businessId 112 the message is {"businessId":112}.
     */
    fun sendBusinessId2LinkCore(businessId: Int) {
        val message = JSONObject().run {
            put("businessId", businessId)
            this
        }.toString()
        sendMessage2LinkCore(message)
    }

    private fun send118LogMessage2LinkCore() {
        val message = JSONObject().run {
            put("logLevel", 5)
            put("logState", 0)
            put("businessId", 118)
            this
        }.toString()
        sendMessage2LinkCore(message)
    }

    // Sends business id 112 every 100 ms until a connection is reported, then a final 113.
    private fun send112Message() {
        // Disposing first keeps at most one poller running, even when a disconnect restarts it
        // while another is active.
        disposable?.dispose()
        disposable = null

        send112 = true
        // Interval ticks start at once and repeat every 100 ms on RxJava's computation scheduler,
        // so the sends run off the caller's thread.
        Observable.interval(0,100,TimeUnit.MILLISECONDS)
                .takeUntil {
                    !send112
                }
                .subscribe(object : Observer<Long> {
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(t: Long) {
                        if (send112) {
                            sendBusinessId2LinkCore(112)
                        } else {
                            sendBusinessId2LinkCore(113)
                        }
                    }

                    // Errors are ignored, so a failed poller stays stopped until send112Message
                    // runs again.
                    override fun onError(e: Throwable) {
                    }

                    override fun onComplete() {
                    }
                })
    }

    /**
     * Requests one proxy per sub-app, each aimed only at the given device, while holding
     * subAppSet's monitor so it does not change mid-loop.
     */
    private fun createProxy(deviceId: Int) {
        val linkCoreDeviceIdList = intArrayOf(deviceId)
        synchronized(subAppSet) {
            subAppSet.forEach {
                val subAppName = it.serviceName
                val subAppPort = it.port
                registerProxy(
                        subAppName,
                        subAppPort,
                        0,
                        it.socketType,
                        linkCoreDeviceIdList,
                        0
                )
            }
        }
    }

    /**
     * Registers a proxy for a sub-app added after devices connected, targeting every connected
     * device. For example, USB device 3 and Wi-Fi device 5 give [3, 5] in HashSet order. With no
     * connections the array is empty and the request is still sent.
     */
    fun registerProxyLater(bean: SubAppPortRequestBean) {
        val linkCoreDeviceIdList: IntArray
        var index = 0
        synchronized(connectStateSet) {
            // Sizing and filling the array under the same lock keeps its size equal to the number
            // of entries copied.
            linkCoreDeviceIdList = IntArray(connectStateSet.size)
            connectStateSet.forEach {
                linkCoreDeviceIdList[index++] = it.deviceId
            }
        }

        val subAppName = bean.serviceName
        val subAppPort = bean.port
        registerProxy(
            subAppName,
            subAppPort,
            0,
            bean.socketType,
            linkCoreDeviceIdList,
            0
        )
    }

    /**
     * Both callers pass 0 for version and requester. Only the name, port, socket type and device
     * list vary.
     */
    private fun registerProxy(
            proxyAPPName: String,
            proxyAPPPort: Int,
            proxyAPPVersion: Int,
            socketType: Int,
            destinationDevices: IntArray,
            requester: Int
    ) {
        synchronized(registerProxyLock) {
            XLog.i("registerProxy $proxyAPPName, $proxyAPPPort")
            linkCore.JNI_LinkCore_HandleCreateProxyReq(
                    proxyAPPName,
                    proxyAPPPort,
                    proxyAPPVersion,
                    socketType,
                    destinationDevices,
                    requester
            )
        }
    }

    /**
     * Once the AOA link is up, LinkCore is asked to create the phone-side AOA connection.
     */
    override fun onAoaConnected() {
        linkCore.JNI_LinkCore_CreatePhoneaoaConnection()
    }

    /**
     * Passes prepareDisconnect straight to aoaUnit's check and initialization.
     */
    fun initAoa(prepareDisconnect: Boolean) {
        aoaUnit.checkAndInit(prepareDisconnect)
    }
}
