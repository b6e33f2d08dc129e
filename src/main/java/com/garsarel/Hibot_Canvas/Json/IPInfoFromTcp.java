/*
 * Serializable record of network state: access point name, online flag, name and local IP.
 */
package com.garsarel.Hibot_Canvas.Json;

import java.io.Serializable;

public class IPInfoFromTcp implements Serializable{
    public String wifiAPName;   //路由器SSID
    public boolean online;
    public String name;
    public String localIP;      // 打印机ip
}
