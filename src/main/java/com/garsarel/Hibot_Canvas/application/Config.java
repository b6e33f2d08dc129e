package com.garsarel.Hibot_Canvas.application;

/**
 * Switches chosen at build time; the values only need to be distinct from each other.
 */
public class Config {
    public static int UploadTypeHttp = 9001;
    public static int UploadTypeHttps = 9002;

    public static int Scan_NORMAL = 9011;
    public static int Scan_TCP = 9012;

    public static int UploadType = UploadTypeHttps;
    public static int ScanType = Scan_NORMAL;

    /**
     * Subnet of the printer's own hotspot; the printer answers at its ".1" address.
     */
    public static String HotspotSubnet = "192.168.48";

    /**
     * When true, a crash screen replaces the default crash dialog.
     */
    public static boolean isDebug = false; // 调试模式下启用崩溃界面
}
