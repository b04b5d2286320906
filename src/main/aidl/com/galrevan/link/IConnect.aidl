package com.galrevan.link;

interface IConnect {
    void onConnectSuccess();

    void onDisConnect();
}
