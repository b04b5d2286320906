/* Stand-in for the native link core's callback interface of the same name (the maker's, not served). */
package com.galrevan.linkcore;

public interface InterfaceLinkCoreProcessStateConnected {
    void processStateConnected(byte[] appInfos, int deviceType);
}
