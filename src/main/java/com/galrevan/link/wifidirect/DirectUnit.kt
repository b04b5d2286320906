/*
 * Drives a Wi-Fi Direct connection to the peer whose device name comes from a scan result's p2p
 * field. start turns Wi-Fi on, waits for P2P to report enabled, then requests connection info
 * every two seconds until the group owner matches that name. Each connection-info callback
 * requests group info; a foreign owner makes it remove the group and rediscover peers, and a
 * missing owner makes it rediscover. A discovered peer with the matching name gets a connect call,
 * and the callbacks share p2pEnabled, groupFormed and isRightOwner with the polling coroutine.
 */
package com.galrevan.link.wifidirect

import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo

import com.galrevan.link.coroutine.Coroutine
import com.helper.wifidirect.WiFiDirect
import com.helper.wifidirect.WiFiDirectListener

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.delay

import lie.assist.xlog.XLog

class DirectUnit : WiFiDirectListener {

    private val wiFiDirect by lazy { WiFiDirect.getInstance() }

    private var deviceName: String? = null

    private var p2pEnabled = false

    private var groupFormed = false

    init {
        wiFiDirect.setListener(this)
    }

    private val isRightOwner: AtomicBoolean by lazy { AtomicBoolean(false) }

    fun start(scanResult: ScanResult) {
        XLog.d(scanResult.toString())
        deviceName = scanResult.p2p
        // A null or empty name leaves nothing to compare peers against, so no connection attempt
        // starts.
        if (deviceName.isNullOrEmpty()) return
        // Cleared so that polling runs again for the new target, even after an earlier match.
        isRightOwner.set(false)
        Coroutine.async {
            if (!WiFiDirect.openWiFi()) return@async
            // Wait until P2P reports enabled, polling at least once
            do {
                delay(100)
            } while (!p2pEnabled)
            wiFiDirect.requestConnectionInfo()
            // Ends once onGroupInfoAvailable finds the target as owner, or when P2P is reported
            // disabled.
            while (p2pEnabled && !isRightOwner.get()) {
                delay(2000)
                wiFiDirect.requestConnectionInfo()
            }
        }
    }

    override fun onWiFiP2PEnabled(enabled: Boolean) {
        XLog.d("onWiFiP2PEnabled $enabled")
        p2pEnabled = enabled
    }

    override fun onSelfDeviceAvailable(wifiP2pDevice: WifiP2pDevice?) = Unit

    override fun onPeersAvailable(wifiP2pDeviceList: Collection<WifiP2pDevice>?) {
        wifiP2pDeviceList?.forEach { device ->
            if (deviceName == device.deviceName) {
                XLog.d("onPeersAvailable connect($deviceName), ${groupFormed && isRightOwner.get()}")
                // A formed group whose owner is already the target needs no new connect.
                if (groupFormed && isRightOwner.get()) return@forEach
                wiFiDirect.connect(deviceName)
            }
        }
    }

    override fun onConnectionInfoAvailable(wifiP2pInfo: WifiP2pInfo?) {
        groupFormed = wifiP2pInfo?.groupFormed ?: false
        XLog.d("onConnectionInfoAvailable groupFormed $groupFormed")
        wiFiDirect.requestGroupInfo()
    }

    override fun onGroupInfoAvailable(group: WifiP2pGroup?) {
        XLog.d("onGroupInfoAvailable $group")
        val ownerDevice = group?.owner?.deviceName
        XLog.d("$deviceName, $ownerDevice")
        if (ownerDevice != null) {
            if (ownerDevice == deviceName)
                isRightOwner.set(true)
            else {
                wiFiDirect.removeGroup()
                wiFiDirect.discoverPeers()
            }
        } else wiFiDirect.discoverPeers()
    }

    override fun onDisconnection() {
        XLog.d("onDisconnection")
    }

}
