/* Stand-in for the Wi-Fi Direct helper's listener (outside code, not served). */
package com.helper.wifidirect;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;

import java.util.Collection;

public interface WiFiDirectListener {
    void onWiFiP2PEnabled(boolean enabled);

    void onSelfDeviceAvailable(WifiP2pDevice wifiP2pDevice);

    void onPeersAvailable(Collection<WifiP2pDevice> wifiP2pDeviceList);

    void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo);

    void onGroupInfoAvailable(WifiP2pGroup group);

    void onDisconnection();
}
