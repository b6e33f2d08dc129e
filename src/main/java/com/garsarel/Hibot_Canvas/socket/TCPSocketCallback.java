/*
 * Callback for TCP link events: incoming bytes, connection made, lost or failed, plus three state
 * codes.
 */
package com.garsarel.Hibot_Canvas.socket;

public interface TCPSocketCallback
{
    int TCP_DISCONNECTED = 0;
    int TCP_CONNECTED = 1;
    int TCP_DATA = 2;

    void tcp_receive(byte[] buffer);

    void tcp_connected();

    void tcp_disconnect();
    
    void tcp_connecterror();
}
