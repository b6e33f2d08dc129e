/*
 * Serializable status snapshot of name, network, version, device type, temperature, progress, and
 * status and error codes.
 */
package com.garsarel.Hibot_Canvas.Json;

import java.io.Serializable;

public class IPInfoJson implements Serializable{
    public String name;
    public boolean online;
    public String SSID;
    public String IPAddr;
    public int statusCode;
    public int errorCode;
    public String version;
    public int deviceType;
    public int currentTemperature;
    public int printProgress;
}
