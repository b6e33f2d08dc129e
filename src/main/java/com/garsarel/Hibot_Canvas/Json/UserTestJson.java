/*
 * Holds the printers as one string rather than a list.
 */
package com.garsarel.Hibot_Canvas.Json;

import java.io.Serializable;

public class UserTestJson implements Serializable {

    public String printers;
}
