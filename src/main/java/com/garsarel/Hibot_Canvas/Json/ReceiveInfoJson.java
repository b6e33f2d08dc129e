/*
 * Four integer readings: temperature, status, progress and error code; each is zero until set.
 */
package com.garsarel.Hibot_Canvas.Json;

import java.io.Serializable;

public class ReceiveInfoJson implements Serializable {
   //printer receive info json
    public int currentTemperature;
    public int statusCode;
    public int printProgress;
    public int errorCode;
}
