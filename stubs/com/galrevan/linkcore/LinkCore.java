/*
 * Stand-in for the native link core (the maker's library that speaks to the car, not served).
 * It computes nothing of its own: it keeps what the library hands it (the registered callbacks,
 * the lifecycle calls, control messages, proxy requests and AOA connections) where a test or the
 * example can read it, and whoever plays the car calls the registered callbacks.
 */
package com.galrevan.linkcore;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinkCore {
    private static final LinkCore INSTANCE = new LinkCore();

    public static LinkCore getInstance() {
        return INSTANCE;
    }

    /** One request to create a sub-app proxy, as handed to JNI_LinkCore_HandleCreateProxyReq. */
    public static class ProxyRequest {
        public final String name;
        public final int port;
        public final int socketType;
        public final int[] devices;

        ProxyRequest(String name, int port, int socketType, int[] devices) {
            this.name = name;
            this.port = port;
            this.socketType = socketType;
            this.devices = devices;
        }
    }

    public volatile InterfaceLinkCoreProcessStateConnected connected;
    public volatile InterfaceLinkCoreProcessStateDisconnect disconnect;
    public volatile InterfaceLinkCoreProcessStateConnectRequest connectRequest;
    public volatile InterfaceLinkCoreProcessSendQueueNum sendQueueNum;
    public volatile InterfaceLinkCoreAoaRecvData aoaRecv;
    public volatile InterfaceLinkCoreAoaSendData aoaSend;

    /** The device JSON of each LifecycleStart. */
    public final List<String> lifecycleStarts = new CopyOnWriteArrayList<>();
    public volatile int lifecycleStops;
    /** Control messages as UTF-8 text, in the order they came. */
    public final List<String> controlMessages = new CopyOnWriteArrayList<>();
    public final List<ProxyRequest> proxyRequests = new CopyOnWriteArrayList<>();
    public volatile int aoaConnections;

    public void JNI_LinkCore_RegisterProcessStateCallback(
            InterfaceLinkCoreProcessStateConnected connected,
            InterfaceLinkCoreProcessStateDisconnect disconnect,
            InterfaceLinkCoreProcessStateConnectRequest connectRequest,
            InterfaceLinkCoreProcessSendQueueNum sendQueueNum) {
        this.connected = connected;
        this.disconnect = disconnect;
        this.connectRequest = connectRequest;
        this.sendQueueNum = sendQueueNum;
    }

    public void JNI_LinkCore_RegisterAoaDataCallback(InterfaceLinkCoreAoaRecvData recv,
                                                     InterfaceLinkCoreAoaSendData send) {
        this.aoaRecv = recv;
        this.aoaSend = send;
    }

    public void JNI_LinkCore_LifecycleStart(String path, int a, int b, int c, String d,
                                            String deviceInfo) {
        lifecycleStarts.add(deviceInfo);
    }

    public void JNI_LinkCore_LifecycleStop() {
        lifecycleStops++;
    }

    public void JNI_LinkCore_TransportControlData(int type, byte[] data, int flag) {
        controlMessages.add(new String(data, StandardCharsets.UTF_8));
    }

    public void JNI_LinkCore_HandleCreateProxyReq(String name, int port, int version, int socketType,
                                                  int[] devices, int requester) {
        proxyRequests.add(new ProxyRequest(name, port, socketType, devices.clone()));
    }

    public void JNI_LinkCore_CreatePhoneaoaConnection() {
        aoaConnections++;
    }
}
