/*
 * Result of a user check, reduced to one integer error code.
 */
package com.garsarel.Hibot_Canvas.Json;

import java.io.Serializable;

public class UserCheckJson implements Serializable {
    public int errorCode;
}
