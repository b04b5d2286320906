package com.galrevan.link;

interface IMirror {
    void receive(String requestID, String message);

    void applyDisplay(boolean isNewDisplay);

    void mirrorOn();

    void mirrorOff();
}
