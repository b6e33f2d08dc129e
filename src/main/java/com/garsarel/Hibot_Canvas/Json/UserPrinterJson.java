/*
 * Serializable user-printer link: printer id, index, names, remark and a float z value.
 */
package com.garsarel.Hibot_Canvas.Json;

import java.io.Serializable;

public class UserPrinterJson implements Serializable {
    public int printer_id;
    public int index;
    public String name;
    public String remark;
    public float zvalue;
    public String nickName;

}
