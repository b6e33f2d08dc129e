/*
 * Serializable printer description: X, Y and Z maxima, center flag, index, remark, SNR and name.
 */
package com.garsarel.Hibot_Canvas.Json;

import java.io.Serializable;

public class PrinterJson implements Serializable {
    public float maxZ;
    public float maxY;
    public boolean center;  //是否绘制内心模型
    public int index;
    public float maxX;
    public String remark;
    public String SNR;
    public String name;
}
