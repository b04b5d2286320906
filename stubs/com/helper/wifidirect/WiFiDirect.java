/*
 * Stand-in for the Wi-Fi Direct helper (outside code, not served): a small working replacement over
 * Android's WifiManager and WifiP2pManager that tells its one listener what the radio reports.
 */
package com.helper.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.helper.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;

public class WiFiDirect {
    private static volatile WiFiDirect instance;

    private final Context context = Utils.getApp();
    private final WifiP2pManager manager =
            (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
    private final WifiP2pManager.Channel channel =
            manager.initialize(context, Looper.getMainLooper(), null);
    private volatile WiFiDirectListener listener;
    private volatile Collection<WifiP2pDevice> peers = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WiFiDirectListener l = listener;
            if (l == null) return;
            switch (intent.getAction()) {
                case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
                    l.onWiFiP2PEnabled(intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                            == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
                    break;
                case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                    WifiP2pDeviceList list = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
                    if (list != null) {
                        peers = new ArrayList<>(list.getDeviceList());
                        l.onPeersAvailable(peers);
                    }
                    break;
                case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                    WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                    if (info == null || !info.groupFormed) l.onDisconnection();
                    break;
                case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:
                    l.onSelfDeviceAvailable(intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE));
                    break;
            }
        }
    };

    private WiFiDirect() {
        IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
    }

    public static WiFiDirect getInstance() {
        if (instance == null) {
            synchronized (WiFiDirect.class) {
                if (instance == null) instance = new WiFiDirect();
            }
        }
        return instance;
    }

    public void setListener(WiFiDirectListener listener) {
        this.listener = listener;
    }

    /** Turns Wi-Fi on where the system lets the app, and says whether it is on. */
    @SuppressWarnings("deprecation")
    public static boolean openWiFi() {
        WifiManager wifi = (WifiManager) Utils.getApp().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) return false;
        if (!wifi.isWifiEnabled()) wifi.setWifiEnabled(true);
        return wifi.isWifiEnabled();
    }

    public void requestConnectionInfo() {
        manager.requestConnectionInfo(channel, info -> {
            WiFiDirectListener l = listener;
            if (l != null) l.onConnectionInfoAvailable(info);
        });
    }

    public void requestGroupInfo() {
        manager.requestGroupInfo(channel, group -> {
            WiFiDirectListener l = listener;
            if (l != null) l.onGroupInfoAvailable(group);
        });
    }

    /** Connects to the discovered peer of that device name; nothing when none is known. */
    public void connect(String name) {
        for (WifiP2pDevice device : peers) {
            if (device.deviceName != null && device.deviceName.equals(name)) {
                WifiP2pConfig config = new WifiP2pConfig();
                config.deviceAddress = device.deviceAddress;
                manager.connect(channel, config, null);
                return;
            }
        }
    }

    public void removeGroup() {
        manager.removeGroup(channel, null);
    }

    /** The peers found arrive with the system's peers-changed broadcast. */
    public void discoverPeers() {
        manager.discoverPeers(channel, null);
    }
}
