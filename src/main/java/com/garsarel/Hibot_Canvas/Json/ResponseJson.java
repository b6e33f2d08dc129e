/*
 * Serializable response carrying only an integer error code, zero by default.
 */
package com.garsarel.Hibot_Canvas.Json;

import java.io.Serializable;

public class ResponseJson implements Serializable {

    public int errorCode;
}
