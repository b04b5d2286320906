/*
 * Drives the Wi-Fi Direct unit through a shadowed WifiP2pManager that records discovery, connect
 * and removeGroup requests. A scan result naming peer "car" is handed to a linked initializer.
 * Once P2P is enabled, the unit discovers peers and connects to the one with that name. If another
 * device owns the group, it leaves the group and discovers again. Once the named device owns the
 * group, it asks nothing more.
 */
package com.galrevan.link

import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

/** Robolectric's P2P shadow, plus the discovery it lacks; it notes what the radio is asked. */
@Implements(WifiP2pManager::class)
class P2pShadow : ShadowWifiP2pManager() {
    /**
     * Static, because Robolectric creates the shadow instance. channel is the one the unit got
     * from initialize and is needed to set connection and group info. asked is a copy-on-write
     * list because it may be appended off the test thread while the test reads it.
     */
    companion object {
        lateinit var channel: WifiP2pManager.Channel
        val asked = java.util.concurrent.CopyOnWriteArrayList<String>()
    }

    @Implementation
    override fun initialize(context: Context?, looper: Looper?, listener: WifiP2pManager.ChannelListener?) =
        super.initialize(context, looper, listener).also { channel = it }

    /**
     * Supplies the discoverPeers that the stock shadow lacks. It only records the request and
     * never answers the listener.
     */
    @Implementation
    fun discoverPeers(channel: WifiP2pManager.Channel?, listener: WifiP2pManager.ActionListener?) {
        asked.add("discover")
    }

    /**
     * Records only, so the listener never hears success or failure; the test steers the unit
     * through group info instead.
     */
    @Implementation
    override fun connect(c: WifiP2pManager.Channel?, config: WifiP2pConfig, l: WifiP2pManager.ActionListener?) {
        asked.add("connect ${config.deviceAddress}")
    }

    @Implementation
    override fun removeGroup(c: WifiP2pManager.Channel?, l: WifiP2pManager.ActionListener?) {
        asked.add("removeGroup")
        // After recording, the stock shadow still handles the request.
        super.removeGroup(c, l)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [P2pShadow::class])
class DirectUnitTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun scanResultConnectsToTheNamedPeerUntilItOwnsTheGroup() {
        val initializer = EyInitializer()
        startLinked(app, initializer)
        // The text after "EYDF01=" is JSON whose p2p field names the peer to find, here "car".
        initializer.setScanResult("""EYDF01={"netname":"n","netpsw":"p","p2p":"car","requestID":"scan","vehicle":"v"}""")
        val p2p = shadowOf(app.getSystemService(WifiP2pManager::class.java))
        // An empty WifiP2pInfo, so the unit sees no formed group yet.
        p2p.setConnectionInfo(P2pShadow.channel, WifiP2pInfo())
        // The P2P-enabled broadcast is what starts discovery.
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED))

        // no group yet: discover, and the named peer found is connected
        waitUntil("discovery") { "discover" in P2pShadow.asked }
        val car = WifiP2pDevice().apply { deviceName = "car"; deviceAddress = "02:00:00:00:00:07" }
        // Two peers with "tv" first; only the one named "car" may be connected, by its address.
        val peers = WifiP2pDeviceList().apply { update(WifiP2pDevice().apply { deviceName = "tv"; deviceAddress = "02:00:00:00:00:01" }); update(car) }
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, peers))
        waitUntil("connect") { "connect 02:00:00:00:00:07" in P2pShadow.asked }
        // Exactly these two requests, in this order, and nothing else was asked of the radio.
        assertEquals(listOf("discover", "connect 02:00:00:00:00:07"), P2pShadow.asked)

        // a group owned by another device is left and peers rediscovered
        P2pShadow.asked.clear()
        p2p.setGroupInfo(P2pShadow.channel, WifiP2pGroup().apply { owner = WifiP2pDevice().apply { deviceName = "tv" } })
        // Waits for exactly two new requests: leaving the group, then discovering again.
        waitUntil("removeGroup") { P2pShadow.asked.size == 2 }
        assertEquals(listOf("removeGroup", "discover"), P2pShadow.asked)

        // the named device owns the group: polling ends
        p2p.setGroupInfo(P2pShadow.channel, WifiP2pGroup().apply { owner = car })
        P2pShadow.asked.clear()
        // Sleeps 4.5 s and then drains the main looper, so any poll due in that time has run. None
        // of them may have asked anything.
        Thread.sleep(4500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), P2pShadow.asked)
    }
}
