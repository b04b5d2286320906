/* Stand-in for the native link core's callback interface of the same name (the maker's, not served). */
package com.galrevan.linkcore;

public interface InterfaceLinkCoreAoaSendData {
    int SendData(int index, byte[] bytes, int size);
}
