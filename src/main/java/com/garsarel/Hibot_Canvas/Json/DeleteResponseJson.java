/*
 * Delete reply holding an index and an integer error code.
 */
package com.garsarel.Hibot_Canvas.Json;

import java.io.Serializable;

public class DeleteResponseJson implements Serializable {
    public int index;    // 打印机index (还是printerid)
    public int errorCode;
}
