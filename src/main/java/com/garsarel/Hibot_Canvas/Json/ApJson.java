/*
 * Plain record of one access point: name, signal, encryption type, saved flag and index.
 */
package com.garsarel.Hibot_Canvas.Json;

public class ApJson {
    public String SSID;   //路由器连接的名称
    public int signal;    //信号强度
    public String encryption;
    public boolean hasSaved;  // 是否已注册
    public int index;

}
