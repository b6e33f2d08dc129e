/*
 * Finds devices over UDP. Send opens a new datagram socket with a one-second receive timeout,
 * sends text to port 6566 on the given host and keeps the socket in a field. recvForIPList then
 * reads replies on that same socket, so it must follow a successful Send. Replies are parsed as
 * JSON into IPInfoJson entries until the timeout ends the read, and then the socket is closed.
 */
package com.garsarel.Hibot_Canvas.socket;

import com.garsarel.Hibot_Canvas.Json.IPInfoJson;
import com.garsarel.Hibot_Canvas.util.FastJsonTools;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

public class SocketIO
{
    private  static final int MAX_DATA_PACKET_LENGTH = 1024;
    private DatagramSocket wifiSocket = null;
    int remotePort = 6566;
    int iTimeOut = 1000;
    private byte[] buffer = new byte[MAX_DATA_PACKET_LENGTH];
    String sRecvData = "";



    public void Send(String host, String dataString)
    {
        try
        {
            wifiSocket = new DatagramSocket();
            wifiSocket.setSoTimeout(iTimeOut);
            DatagramPacket dataPacket = new DatagramPacket(buffer, buffer.length);
            byte[] data = dataString.getBytes();
            dataPacket.setData(data);
            dataPacket.setLength(data.length);
            dataPacket.setPort(remotePort);
            dataPacket.setAddress(InetAddress.getByName(host));
            wifiSocket.send(dataPacket);
        }
        catch (Exception e)
        {
            // On failure the socket is dropped, so a following recvForIPList hits a null socket
            // and returns an empty list.
            if (wifiSocket != null)
            {
                wifiSocket.close();
                wifiSocket = null;
            }
            e.printStackTrace();
        }
    }


    // Collects device replies until the socket times out
    public ArrayList<IPInfoJson> recvForIPList()
    {
        byte[] message = new byte[MAX_DATA_PACKET_LENGTH];
        ArrayList<IPInfoJson> mIpList = new ArrayList<IPInfoJson>();
        try
        {
            DatagramPacket datagramPacket = new DatagramPacket(message, message.length);
            // The loop has no normal exit: it ends when receive throws, usually a timeout after a
            // second without a reply, and everything collected so far is returned.
            while (true) {
                // receive shrinks the packet length to the last datagram, so it is reset each time
                // or a longer reply would be cut short.
                datagramPacket.setLength(message.length);
                wifiSocket.receive(datagramPacket);
                String JsonString = new String(datagramPacket.getData(), 0, datagramPacket.getLength()).trim();
                if (JsonString != null && JsonString.length() > 0){
                    IPInfoJson iPInfoJson = FastJsonTools.createJsonBean(JsonString,IPInfoJson.class);
                    // Replies without an address or name are skipped; a device that answers twice
                    // is added twice.
                    if (iPInfoJson != null && iPInfoJson.IPAddr != null && iPInfoJson.name != null){
                        mIpList.add(iPInfoJson);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (wifiSocket != null)
            {
                wifiSocket.close();
                wifiSocket = null;
            }
        }
        return mIpList;
    }

}
