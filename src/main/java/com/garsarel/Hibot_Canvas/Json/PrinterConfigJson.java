/*
 * Serializable printer configuration: version, parameters file path, material and color code.
 */
package com.garsarel.Hibot_Canvas.Json;

import java.io.Serializable;

public class PrinterConfigJson implements Serializable{
    public int version;
    public String paramsFilePath;
    public String material;
    public int color;
}
