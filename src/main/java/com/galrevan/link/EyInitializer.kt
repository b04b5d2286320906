/*
 * Keeps one shared object that sets up logging, registers a user by phone number, then starts and
 * binds EyLinkService over AIDL and relays the service's connection and mirror events to a host
 * Callback. Control runs from initializer to UserUnit.register, then bindAidlService and
 * onServiceConnected, moving state through IDLE, REGISTERING, REGISTERED, BINDING and BINDED.
 * Binder death, a dropped connection or a RemoteException fall back to REGISTERED, and release
 * returns to IDLE. The state, service proxy and connection are shared by these paths, and started,
 * setScanResult and refreshUser only reach the service or user unit once initializer has created
 * them.
 */
package com.galrevan.link

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.os.RemoteException
import com.galrevan.link.constant.Global
import com.galrevan.link.coroutine.Coroutine
import com.galrevan.link.mirror.mirrorUnit
import com.galrevan.link.mirror.requestIFrameInterval
import com.galrevan.link.user.UserBean
import com.galrevan.link.user.UserUnit
import com.galrevan.link.utils.SystemUtil
import com.helper.utils.AppUtils
import com.helper.utils.Utils
import java.io.File
import kotlin.LazyThreadSafetyMode
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.isActive
import lie.assist.xlog.LogConfiguration
import lie.assist.xlog.XLog
import lie.assist.xlog.flattener.ClassicFlattener
import lie.assist.xlog.printer.AndroidPrinter
import lie.assist.xlog.printer.file.FilePrinter
import lie.assist.xlog.printer.file.backup.NeverBackupStrategy
import lie.assist.xlog.printer.file.clean.FileLastModifiedCleanStrategy
import lie.assist.xlog.printer.file.naming.DateFileNameGenerator
import lie.assist.xlog.printer.file.writer.SimpleWriter

class EyInitializer {

    companion object {

        /**
         * Source-only marker showing that state holds one of the constants below; it adds no
         * runtime check.
         */
        @MustBeDocumented
        @Retention(AnnotationRetention.SOURCE)
        annotation class State

        /**
         * Built on first access under a lock, so the logging setup in init runs once for this
         * shared instance.
         */
        val eyInitializer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            EyInitializer()
        }

        /**
         * Listed in the order a successful start moves through them; failures drop back to
         * REGISTERED and release to IDLE.
         */
        const val IDLE = 0
        const val REGISTERING = 1
        const val REGISTERED = 2
        const val BINDING = 3
        const val BINDED = 4

        /**
         * Matched only as a leading prefix by setScanResult, which strips it.
         */
        const val QR_COMPAT_SUFFIX = "EYDF01="
    }

    val context: Context = Utils.getApp()

    /**
     * Volatile because it is written from several callbacks, including binderDied on a binder
     * thread, and read by started() on the caller's thread.
     */
    @Volatile
    @State
    var state: Int = IDLE
        private set

    /**
     * Remembers a started() request so onServiceConnected can forward it once the service is bound
     * later.
     */
    @Volatile
    var isStarted = false
    /**
     * Non-null only between a bind and the next unbindService, which clears it first.
     */
    private var serviceConnection: ServiceConnection? = null
    private var iLinkService: IEyLinkService? = null

    /**
     * Scope used to post callback events; initializer replaces it with a new MainScope if it is no
     * longer active.
     */
    var cs: CoroutineScope = MainScope()
    private var userUnit: UserUnit? = null
    private var phoneNum: String? = null

    /**
     * Set by initializer and read each time an event is relayed, so a later initializer call
     * redirects all subsequent events.
     */
    internal var callback: Callback? = null

    init {
        SystemUtil.init(context)

        // The !! throws if the external cache directory is unavailable.
        val absolutePath = File(context.getExternalCacheDir()!!.absolutePath, "log").path
        // Files are named by date and never backed up; the clean age is 3*24*60*60*1000 =
        // 259,200,000 ms.
        val filePrinter = FilePrinter.Builder(absolutePath)
            .fileNameGenerator(DateFileNameGenerator())
            .backupStrategy(NeverBackupStrategy())
            .cleanStrategy(FileLastModifiedCleanStrategy(3 * 24 * 60 * 60 * 1000L)) // 3天之前的清理掉
            .flattener(ClassicFlattener())
            .writer(object : SimpleWriter() {
                // Each new log file starts with a device and app header, so a file read alone
                // still shows where it came from.
                override fun onNewFileCreated(file: File?) {
                    super.onNewFileCreated(file)

                    val header = """

                                         >>>>>>>>>>>>>>>> File Header >>>>>>>>>>>>>>>>
                                         Device Manufacturer: ${Build.MANUFACTURER}
                                         Device Model       : ${Build.MODEL}
                                         Android Version    : ${Build.VERSION.RELEASE}
                                         Android SDK        : ${Build.VERSION.SDK_INT}
                                         App PackageName    : ${AppUtils.getAppPackageName()}
                                         App VersionName    : ${AppUtils.getAppVersionName()}
                                         App VersionCode    : ${AppUtils.getAppVersionCode()}
                                         <<<<<<<<<<<<<<<< File Header <<<<<<<<<<<<<<<<


                                         """.trimIndent()
                    appendLog(header)
                }
            })
            .build()
        // With link logging off, Integer.MAX_VALUE is above every level, so nothing is printed.
        val printerLogLevel = if (Global.isPrintLinkLog) {
            Global.printLogLevel
        } else {
            Integer.MAX_VALUE
        }
        val configuration = LogConfiguration.Builder()
            .tag("EyLink")
            .logLevel(printerLogLevel)
            .build()
        // Every XLog call then goes both to logcat and to the file printer.
        XLog.init(
            configuration,
            AndroidPrinter(),
            filePrinter
        )

        XLog.i("eylink:${Global.eySdkVersionName}")
    }

    /**
     * @param phoneNum 必须登录 手机号
     * @param appId    默认：[Global.APP_ID]
     * @param callback 连接回调
     */
    @JvmOverloads
    fun initializer(phoneNum: String, callback: Callback, appId: String = Global.APP_ID) {
        // Throws IllegalArgumentException before anything is stored when the phone number is
        // empty.
        require(phoneNum.isNotEmpty()) { "phoneNum is null or empty" }
        this.phoneNum = phoneNum
        this.callback = callback
        // Captured before state is overwritten, so the registration callback can tell whether a
        // binding already existed.
        val lastState = state
        XLog.i("lastState == $lastState")
        state =
            REGISTERING
        XLog.i("phoneNum == $phoneNum")
        // A cancelled scope cannot launch new coroutines, so a fresh one is made for the events
        // that follow.
        if (!cs.isActive) {
            cs =
                MainScope()
        }
        // A new UserUnit is created on every call, replacing any earlier one.
        userUnit = UserUnit(appId)
        userUnit?.register(
            phoneNum
        ) { data ->
            state =
                REGISTERED
            XLog.i("${Global.USER_ID}, ${Global.user}")
            // Only a non-null registration result continues; with null data the state stays
            // REGISTERED and nothing is bound.
            data?.also {
                requestIFrameInterval()
                // Re-initializing while bound keeps the existing connection: a second initializer
                // call after BINDED goes REGISTERING, REGISTERED, then straight back to BINDED.
                if (lastState == BINDED) {
                    state =
                        BINDED
                } else {
                    bindAidlService()
                }
            }
        }

    }

    /**
     * ##### 核心绑定远程Service模块
     *
     */
    private fun bindAidlService() {
        // The host is told it is disconnected before each new bind and stays so until
        // onConnectSuccess arrives.
        Coroutine(cs, Dispatchers.Main) {
            callback?.onDisConnect()
        }

        state =
            BINDING
        // When the service process dies, this detaches itself, drops the proxy and the binding,
        // and sets REGISTERED, so a later initializer call binds again.
        val deathRecipient = object : IBinder.DeathRecipient {
            override fun binderDied() {
                XLog.i("binderDied")
                iLinkService?.asBinder()?.unlinkToDeath(this, 0)
                iLinkService = null
                unbindService()
                state =
                    REGISTERED
            }
        }


        val intent = Intent(context, EyLinkService::class.java)
            .putExtra("EXTRA_KEY_APPID", Global.APP_ID)
            .putExtra("EXTRA_KEY_USERID", Global.USER_ID)
        // From Android O a background start needs startForegroundService; the service is started
        // as well as bound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
        // A binding left from a service that disconnected is released before the new one.
        unbindService()
        serviceConnection = object : ServiceConnection {

            override fun onServiceConnected(
                name: ComponentName?,
                iBinder: IBinder //返回服务的IBinder对象
            ) {
                XLog.i("onServiceConnected $name")
                // Any RemoteException during setup leaves the state at REGISTERED instead of
                // BINDED.
                try {
                    iLinkService =
                        IEyLinkService.Stub.asInterface(iBinder)
                    // Connection events are relayed to the host on the main dispatcher through cs.
                    iLinkService?.registerConnectCallback(object : IConnect.Stub() {
                        override fun onConnectSuccess() {
                            XLog.i("onConnectSuccess")
                            Coroutine(cs, Dispatchers.Main) {
                                callback?.onConnectSuccess()
                            }
                        }

                        override fun onDisConnect() {
                            XLog.i("onDisConnect")
                            Coroutine(cs, Dispatchers.Main) {
                                callback?.onDisConnect()
                            }
                        }

                    })

                    iLinkService?.registerMirrorCallback(object : IMirror.Stub() {

                        override fun receive(requestID: String?, message: String) {
                            // Messages go through Coroutine.async rather than the cs
                            // main-dispatcher path the other events use.
                            Coroutine.async {
                                callback?.receive(requestID, message)
                            }
                        }


                        override fun applyDisplay(isNewDisplay: Boolean) {
                            XLog.i("applyDisplay $isNewDisplay")
                            Coroutine(cs, Dispatchers.Main) {
                                // The display passed on is whatever mirrorUnit holds when the
                                // coroutine runs, and may be null.
                                callback?.applyDisplay(mirrorUnit?.display, isNewDisplay)
                            }
                        }

                        override fun mirrorOn() {
                            XLog.i("mirrorOn")
                            Coroutine(cs, Dispatchers.Main) {
                                callback?.mirrorOn()
                            }
                        }

                        override fun mirrorOff() {
                            XLog.i("mirrorOff")
                            Coroutine(cs, Dispatchers.Main) {
                                callback?.mirrorOff()
                            }
                        }

                    })
                    // Death watching and initialized() come only after both callbacks are
                    // registered.
                    iBinder.linkToDeath(deathRecipient, 0)
                    iLinkService?.initialized()
                    state =
                        BINDED
                    // Delivers a started() call that arrived before the binding finished.
                    if (isStarted) iLinkService?.started()
                } catch (e: RemoteException) {
                    e.printStackTrace()
                    state =
                        REGISTERED
                }
            }

            // 连接异常断开，比如服务端异常被KILL掉会触发此方法的执行，正常的unbindService并不会触发此方法的执行
            override fun onServiceDisconnected(name: ComponentName?) {
                XLog.i("onServiceDisconnected $name")
                // serviceConnection is kept, so the system may reconnect and run
                // onServiceConnected again when the service restarts.
                iLinkService = null
                state =
                    REGISTERED
            }
        }
        // BIND_AUTO_CREATE creates the service if it is not already running.
        context.bindService(
            intent,
            serviceConnection!!,
            Context.BIND_AUTO_CREATE
        )


    }

    private fun unbindService() {
        try {
            serviceConnection?.also {
                // Cleared before unbinding, so a second call, such as from binderDied and then a
                // new bind, does nothing instead of unbinding twice.
                serviceConnection = null
                context.unbindService(it)
            }
        } catch (e: Exception) {
            // If unbinding throws, for example for a connection the system does not know, the host
            // is told it is disconnected.
            Coroutine(cs, Dispatchers.Main) {
                callback?.onDisConnect()
            }
        }
    }

    /**
     * 当Activity onStart调用时，调用此接口确保投屏
     *
     */
    fun started() {

        isStarted = true
        // When not yet bound only the flag is set, and onServiceConnected forwards it later.
        if (state == BINDED) {
            iLinkService?.started()
        }

    }

    /**
     * 扫码之后调用此接口，传入扫码结果，会去掉 [QR_COMPAT_SUFFIX] 前缀
     *
     * @param result 扫码结果
     */
    fun setScanResult(
        result: String?
    ) {
        // Null and empty input both become null. Example: "EYDF01=token" becomes "token", "token"
        // passes unchanged, and "" sends null.
        val nonEmptyResult = if (result.isNullOrEmpty()) {
            null
        } else {
            result
        }
        val scanResult = if (nonEmptyResult == null) {
            null
        } else {

            if (nonEmptyResult.startsWith(QR_COMPAT_SUFFIX)) {
                nonEmptyResult.substring(QR_COMPAT_SUFFIX.length)
            } else {
                nonEmptyResult
            }

        }
        // Nothing is sent while the service is not bound.
        iLinkService?.setScanResult(scanResult)

    }

    /**
     * 释放初始化 停止绑定服务
     *
     */
    fun release() {
        XLog.i("release")
        // With the flag cleared, a later bind will not forward started() until the host calls it
        // again.
        isStarted = false
        state = IDLE
        unbindService()
        iLinkService = null
        //destroy
        context.stopService(Intent(context, EyLinkService::class.java))
    }

    /**
     * 主动调用可刷新用户权限
     * @param phoneNum
     * @param block 用户信息回调，未初始化时回调 null
     */
    fun refreshUser(phoneNum: String, block: (UserBean.Data?) -> Unit) {
        // Before the first initializer call there is no UserUnit, so the block gets null at once.
        if (userUnit == null) {
            block.invoke(null)
        } else
            userUnit?.refresh(phoneNum, block)

    }
}
