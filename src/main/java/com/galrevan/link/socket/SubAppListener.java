/*
 * Callbacks passed with each socket to report a connection, each received object, and a
 * disconnection with an error message.
 */
package com.galrevan.link.socket;

public interface SubAppListener {
    void connected();

    void receive(Object o);

    void disconnect(String errorMsg);
}
