package com.galrevan.link;

import com.galrevan.link.IConnect;
import com.galrevan.link.IMirror;

interface IEyLinkService {
    void registerConnectCallback(IConnect callback);

    void registerMirrorCallback(IMirror callback);

    void initialized();

    void started();

    void setScanResult(String result);
}
