/*
 * Serves the car's mirror-control channel. Construction opens a socket on port 10920, adds the
 * sub-app to EyLink.subAppSet and asks eyLink to register a proxy for it. Incoming string messages
 * are handled on the main thread: each is given to IMirror with its requestID. "startup" creates
 * or reuses a presentation virtual display of the requested size and replies with the host screen
 * size and app version. "changescreen" forwards the screen index to the rotate unit and replies.
 * Disconnection drops the display and turns mirroring off.
 */
package com.galrevan.link.mirror

import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.Handler
import android.os.Looper
import android.view.Display
import com.galrevan.link.EyLink
import com.galrevan.link.IMirror
import com.galrevan.link.bean.SubAppPortRequestBean
import com.galrevan.link.eyLink
import com.galrevan.link.ext.GSON
import com.galrevan.link.ext.toJson
import com.galrevan.link.mirror.bean.MirrorChangeBean
import com.galrevan.link.mirror.bean.MirrorChangeResultBean
import com.galrevan.link.mirror.bean.MirrorCommonBean
import com.galrevan.link.mirror.bean.MirrorStartupReqBean
import com.galrevan.link.mirror.bean.MirrorStartupRspBean
import com.galrevan.link.mirror.bean.Result
import com.galrevan.link.rotate.RotateUnit
import com.galrevan.link.rotate.rotateUnit
import com.galrevan.link.socket.SubAppListener
import com.galrevan.link.socket.SubAppManager
import com.galrevan.link.utils.SystemUtil
import com.helper.utils.AppUtils
import com.helper.utils.Utils
import lie.assist.xlog.XLog

@Volatile
var mirrorUnit: MirrorUnit? = null

const val MIRROR_CONTROL = "mirrorcontrol"
const val MIRROR_CONTROL_PORT = 10920

/**
 * The mirror channel: the `mirrorcontrol` sub-app through which the car asks for a display and
 * sends its requests. The display is a virtual one on which the host shows its presentations.
 */
class MirrorUnit(private val mirror: IMirror?) : SubAppListener {

    private val context = Utils.getApp()
    /**
     * receive and disconnect post their work here, so message handling and display changes run one
     * at a time on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var virtualDisplay: VirtualDisplay? = null
    private var width = 0
    private var height = 0

    val display: Display?
        get() = virtualDisplay?.display

    init {
        SubAppManager.getSubAppManager().createSocket(MIRROR_CONTROL, MIRROR_CONTROL_PORT, this)
        val bean = SubAppPortRequestBean(MIRROR_CONTROL, MIRROR_CONTROL_PORT, 0)
        synchronized(EyLink.subAppSet) {
            EyLink.subAppSet.add(bean)
        }
        eyLink.registerProxyLater(bean)
    }

    override fun connected() {
        XLog.i("$MIRROR_CONTROL connected")
    }

    override fun receive(o: Any?) {
        // Payloads that are not strings are dropped.
        val message = o as? String ?: return
        handler.post { handle(message) }
    }

    override fun disconnect(errorMsg: String?) {
        XLog.i("$MIRROR_CONTROL disconnect $errorMsg")
        handler.post {
            releaseDisplay()
            mirror?.mirrorOff()
        }
    }

    private fun handle(message: String) {
        // A message that does not parse gives a null requestID; it still reaches the mirror but
        // matches no branch below.
        val requestID = runCatching { GSON.fromJson(message, MirrorCommonBean::class.java)?.requestID }.getOrNull()
        mirror?.receive(requestID, message)
        when (requestID) {
            "startup" -> startup(GSON.fromJson(message, MirrorStartupReqBean::class.java))
            "changescreen" -> changeScreen(GSON.fromJson(message, MirrorChangeBean::class.java))
        }
    }

    private fun startup(request: MirrorStartupReqBean) {
        val parameters = request.parameters
        // Example: a 1280x720 request while a 1280x720 display exists reuses it. A missing display
        // or any size change recreates it.
        val isNewDisplay = virtualDisplay == null || width != parameters.videoWidth || height != parameters.videoHeight
        if (isNewDisplay) {
            // The old display is released before the new size is recorded and a new display
            // created.
            releaseDisplay()
            width = parameters.videoWidth
            height = parameters.videoHeight
            virtualDisplay = context.getSystemService(DisplayManager::class.java).createVirtualDisplay(
                MIRROR_CONTROL, width, height, context.resources.displayMetrics.densityDpi, null,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION
            )
        }
        // The reply reports the host's screen size, not the virtual display size.
        val result = Result(SystemUtil.screenWidth, SystemUtil.screenHeight, AppUtils.getAppVersionCode())
        send(MirrorStartupRspBean(result = result).toJson())
        // The mirror is told whether the display was recreated before mirroring is switched on.
        mirror?.applyDisplay(isNewDisplay)
        mirror?.mirrorOn()
    }

    private fun changeScreen(request: MirrorChangeBean) {
        // A non-numeric showScreen becomes 0, and that value is also echoed in the reply.
        val screen = request.showScreen.toIntOrNull() ?: 0
        (rotateUnit ?: RotateUnit().also { rotateUnit = it }).currentScreen(screen)
        send(MirrorChangeResultBean(state = 0, showScreen = screen).toJson())
    }

    private fun send(message: String) {
        SubAppManager.getSubAppManager().sendMessage(MIRROR_CONTROL, message)
    }

    private fun releaseDisplay() {
        virtualDisplay?.release()
        virtualDisplay = null
    }

    fun release() {
        // Closes the channel, then drops the display; unlike disconnect, this path does not call
        // mirrorOff.
        SubAppManager.getSubAppManager().exit(MIRROR_CONTROL)
        releaseDisplay()
    }
}
